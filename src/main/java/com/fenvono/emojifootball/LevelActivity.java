/*
 * Runs one round of an emoji word-guessing game for the league given in the "TYPE" intent extra. A
 * row is picked from the "emoji" table, its pictures are shown, and the player fills answer slots
 * by tapping letter buttons from a shuffled pool. loadGame builds the board through a chain of
 * posted runnables and restores the state that checkAnswer, via saveChars, writes to shared
 * preferences after each move. A correct answer pays coins, advances the stored level, picks the
 * next puzzle and shows the end screen, whose Next button reloads through hideEndGameScreen. Paid
 * hints, a wrong-answer flash, slide-in dialogs, sounds, vibration and ads all work on the same
 * slot and pool buttons.
 */
package com.fenvono.emojifootball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

@SuppressWarnings("deprecation")
public class LevelActivity extends GameSnActivity {  
    private SoundPool soundPool;
    /**
     * Sound IDs returned by soundPool.load and passed to playSound.
     */
    private int SoundDeleteLetter;
    private int SoundClickLetter;
    private int SoundLevelUp;
    private FrameLayout.LayoutParams Flp_center_match;
    private FrameLayout.LayoutParams Flp_center_wrap;
    /**
     * Alphabet used for filler letters; shuffleArray reorders this array in place, so its order
     * changes each time a new pool is built.
     */
    private String[] CHARS= { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private FrameLayout Letters;
    private FrameLayout Answer;
    private FrameLayout Emojis;
    private FrameLayout NextButton;
    private LinearLayout ShareLayout;
    private LinearLayout HintsLayout;
    private Handler HANDLER = new Handler();
    private Runnable HintPulse;
    /**
     * League number from the launching intent; it is appended to every preference key, so each
     * league keeps its own level, letters and hint flags.
     */
    private int TYPE;
    private AnimationSet endGameScreen;
    /**
     * Expected letters of the current puzzle, one per answer slot; slot i is looked up at view ID
     * i+10.
     */
    private String[] answer;
    /**
     * Letter pool shown as buttons; pool button i is looked up at view ID i+50, and a used or
     * hidden letter is marked by empty button text.
     */
    private String[] letters;
    /**
     * IDs already served in this league; they are excluded from random queries and persisted under
     * DeprecatedID.
     */
    private String[] deprecatedID;
    /**
     * Wrong full answers for this puzzle: 0, then 1 after the first, then 2 once the ask-friends
     * dialog has been opened automatically.
     */
    private int WrongAnswer;
    private Emoji brand;
    private View NextBG;

    private Button Hint1;
    private Button Hint2;
    private Button SnApiAsk;
    /**
     * Snapshot of ShareLayout taken on each load and handed to the ask-friends dialog.
     */
    private Bitmap ShareBitmap;
    private Button Money;
    private TextView Level;
    private LinearLayout Dialog;
    private LinearLayout PlusCoins;
    private AlertDialog alertDialog;
    private RelativeLayout mainView;
    /**
     * True from a correct answer until the next load has built its answer slots; while set, taps,
     * dialogs and checkAnswer are ignored.
     */
    private boolean isEndGameScreenShowed;
    private InterstitialAd interstitial;
    private GameDialog dg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHWenable();
      setContentView(R.layout.game);
      initializeViews();

      // A missing extra defaults to 0, which closes the activity before any game state is read.
      TYPE = getIntent().getIntExtra("TYPE",0);
      if(TYPE==0)
      {
        super.finish();
      } else
      {
        // preLoadGame must run first: through createSpoiler it creates the Level and Money views
        // that refreshScreen writes to.
        preLoadGame();
        refreshScreen();
        loadGame(false);
      }
    }
    /**
     * Binds the layout views; the slide-in dialog panel starts hidden, and its visibility is what
     * the input guards test with Dialog.isShown().
     */
    private void initializeViews()
    {
      mainView = (RelativeLayout)findViewById(R.id.mainView2);
      HintsLayout = (LinearLayout)findViewById(R.id.hintsLayout);
      ShareLayout = (LinearLayout)findViewById(R.id.snbitmap);
      Emojis = (FrameLayout)findViewById(R.id.emojis);
      Answer = (FrameLayout)findViewById(R.id.answer);
      Letters = (FrameLayout)findViewById(R.id.letters);
      SnApiAsk = (Button)findViewById(R.id.snapiask);
      Hint1 = (Button)findViewById(R.id.hint1);
      Hint2 = (Button)findViewById(R.id.hint2);
        
      Dialog = (LinearLayout)findViewById(R.id.dialog);
      Dialog.setVisibility(View.GONE);
    }
    /**
     * Builds what lasts across puzzles: the end-screen overlay (gradient view plus inflated Next
     * button), the coin fade animations, the bottom banner when ads are on, the sound pool, shared
     * layout params, the top bar and the repeating hint pulse.
     */
    private void preLoadGame()
    {
      interstitial = new InterstitialAd(this);
      interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
      
      NextBG = new View(this);
      NextBG.setBackgroundResource(R.drawable.gradient_bg);
      NextButton = (FrameLayout)getLayoutInflater().inflate(R.layout.next_but, null);
      PlusCoins = (LinearLayout)NextButton.findViewById(R.id.plus_coins);
      PlusCoins.setVisibility(View.GONE);
      Button nx = (Button)NextButton.findViewById(R.id.nextBut);
      nx.setOnClickListener(new OnClickListener() {
        public void onClick(View v)
        {
          if(!isAnimRunning())
          {
            // checkAnswer has already advanced the level by now; for example, a stored level of 5
            // gives (5+1)%3 == 0, and a loaded interstitial is shown.
            int adCount = (getLevel( TYPE) +1) % 3;
            if(adCount == 0) displayInterstitial();
            hideEndGameScreen();
          }
        }
      });
      
      // coins1 and coins2 run together in one set: the coin label fades in over 1000 ms, fades out
      // over the next 1000 ms because of the start offset, and is hidden when the fade-out ends.
      final Animation coins1 = new AlphaAnimation(0, 1);
      coins1.setInterpolator(new DecelerateInterpolator());
      coins1.setDuration(1000);
      coins1.setAnimationListener(new AnimationListener() {
        public void onAnimationEnd(Animation arg0) {}
        public void onAnimationRepeat(Animation arg0) {}
        public void onAnimationStart(Animation arg0)
        {
          PlusCoins.setVisibility(View.VISIBLE);
        }
      });
      
      final Animation coins2 = new AlphaAnimation(1, 0);
      coins2.setInterpolator(new AccelerateInterpolator());
      coins2.setStartOffset(1000);
      coins2.setDuration(1000);
      coins2.setAnimationListener(new AnimationListener() {
        public void onAnimationEnd(Animation arg0) {
          PlusCoins.setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation arg0) {}
        public void onAnimationStart(Animation arg0) {
        }
      });
      
      // false lets each animation keep its own interpolator instead of sharing one from the set.
      endGameScreen = new AnimationSet(false);
      endGameScreen.addAnimation(coins1);
      endGameScreen.addAnimation(coins2);
      if(isAdsActive())
      {
        AdMobView AdBottom = new AdMobView(getSharedPrefs(), (AdView)findViewById(R.id.adView));
        AdBottom.loadAndShow();
      }
      // Звуки ===============================
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // Up to 10 sounds can play at once on the music stream; the IDs returned by load are what
      // playSound needs.
      soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
      SoundDeleteLetter = soundPool.load(this, R.raw.delete_letter, 1);
      SoundClickLetter = soundPool.load(this, R.raw.login_letter, 1);
      SoundLevelUp = soundPool.load(this, R.raw.win, 1);

      // Shared params: the letter pool fills its frame, while the emoji layout wraps its content
      // and is centred.
      Flp_center_match = new FrameLayout.LayoutParams(
                                              FrameLayout.LayoutParams.MATCH_PARENT,
                                              FrameLayout.LayoutParams.MATCH_PARENT);
      Flp_center_match.gravity = Gravity.CENTER;
      Flp_center_wrap = new FrameLayout.LayoutParams(
                                              FrameLayout.LayoutParams.WRAP_CONTENT,
                                              FrameLayout.LayoutParams.WRAP_CONTENT);
      Flp_center_wrap.gravity = Gravity.CENTER;
      
        createSpoiler();
        
        // Every 10 seconds Hint1 pulses, then Hint2 if enabled, then the ask-friends button; the
        // runnable reposts itself until onDestroy removes it.
        HANDLER.postDelayed(HintPulse = new Runnable() {
            public void run() {
                GameAnimation.hintScale(Hint1, new GameAnimation.AnimCallback()
                {
                    public void onEnd()
                    {
                        if(Hint2.isEnabled())
                          GameAnimation.hintScale(Hint2, new GameAnimation.AnimCallback()
                          {
                              public void onEnd()
                              {
                                GameAnimation.hintScale(SnApiAsk, null, false);
                              }
                          }, false);
                        else 
                          GameAnimation.hintScale(SnApiAsk, null, false);
                    }
                }, false);

                HANDLER.postDelayed(this, 10000 );
            }
        }, 10000);
    }
    /**
     * Plays box_out on the Next button; the overlays are removed and the next puzzle is loaded
     * only when it finishes.
     */
    private void hideEndGameScreen()
    {
      Animation nextAnim = AnimationUtils.loadAnimation(this, R.anim.box_out );
      nextAnim.setAnimationListener(new AnimationListener() {
        public void onAnimationEnd(Animation arg0) {
          // Views are removed in a posted runnable rather than directly inside the animation
          // callback, which runs during drawing.
          HANDLER.post(new Runnable()
          {
            public void run()
            {
              mainView.removeView(NextButton);
              mainView.removeView(NextBG);
            }
          });
          // Alpha 0 keeps the button invisible until showEndGameScreen fades it back in.
          GameConfig.setAlpha(NextButton, 0);
          loadGame(true);
          Animation showHints = AnimationUtils.loadAnimation(LevelActivity.this, R.anim.show_hints );
          HintsLayout.startAnimation(showHints);
        }
        public void onAnimationRepeat(Animation arg0) {}
        public void onAnimationStart(Animation arg0) {}
      });
  
      Button nx = (Button)NextButton.findViewById(R.id.nextBut);
      nx.startAnimation(nextAnim);
    }
    /**
     * Resets the wrong-answer count, reloads the served-ID list and chooses the puzzle: the saved
     * NOW_ID first, otherwise a random one, closing the activity if neither gives a valid Emoji.
     * It then rebuilds the three frames, building the width-dependent layouts inside post() so the
     * frames have been measured.
     */
    private void loadGame(boolean withAnim)
    {
        WrongAnswer=0;
        String depwhere = getSharedPrefs().getString("DeprecatedID"+TYPE, "");
        // Splitting an empty string would yield a one-element array, so an empty preference is
        // turned into an empty list instead.
        if(depwhere.equals("")) deprecatedID = new String[]{};
        else deprecatedID = depwhere.split(", ");
        
        // NOW_ID holds the puzzle in progress or the one already chosen by showEndGameScreen; 0
        // means none, so a random puzzle is drawn.
        if(getNowID(TYPE) != 0)
        {
          brand = new Emoji(getBrand(getNowID(TYPE)));
          if(brand.getError()) {
              brand = new Emoji(getRandomBrand(true, false));
              if(brand.getError()) { super.finish(); return; }
          }
        } else {
          brand = new Emoji(getRandomBrand(true, false));
          if(brand.getError()) { super.finish(); return; }
        }
        // Must run before the posted runnables, which read letters and answer.
        generateLetters();
        Letters.removeAllViews();
        Answer.removeAllViews();
        Emojis.removeAllViews();
        // Posted so that Emojis.getWidth() returns the measured width rather than 0.
        Emojis.post(new Runnable()
        {
          public void run()
          {
            EmojiLayout EmL = new EmojiLayout(LevelActivity.this, brand.getImages());
            Emojis.addView(EmL.createLayout(Emojis.getWidth()), Flp_center_wrap);
          }
        });
        Letters.post(new Runnable()
        {
          public void run()
          {
            // The restore code below looks up pool buttons at IDs i+50, matching the 50 given
            // here; answer slots use 10 the same way.
            ButtonsLayout BT = new ButtonsLayout(LevelActivity.this, Emoji.setStringToHalf(Emoji.getButtonsStringFromArray(letters)), 50, false);
            BT.setButtonStyle(R.layout.layout_bukva);
            BT.recreateLayout( Letters.getWidth() - (Letters.getPaddingLeft() + Letters.getPaddingRight()) );
            Letters.addView(BT, Flp_center_match);
            // Кнопки успешно создались.
            Answer.post(new Runnable()
            {
              public void run()
              {
                // Slots are built only after the pool buttons exist, because the restore steps
                // below need both sets.
                ButtonsLayout BT = new ButtonsLayout(LevelActivity.this, brand.getAnswer(), 10, true);
                BT.setButtonStyle(R.layout.layout_bukva2);
                BT.recreateLayout( Answer.getWidth() );
                Answer.addView(BT);
                
                // The background is set only for the snapshot: once measured, the layout is drawn
                // with it into ShareBitmap, and the background is then cleared again.
                ShareLayout.setBackgroundResource(R.drawable.img_background);
                ShareLayout.post(new Runnable()
                {
                    public void run()
                    {
                      // Sized from the measured layout, which is why this runs inside a post.
                      ShareBitmap = Bitmap.createBitmap(ShareLayout.getWidth(), ShareLayout.getHeight(), Bitmap.Config.ARGB_8888);  
                      Canvas canvas = new Canvas(ShareBitmap);
                      Drawable bgDrawable =ShareLayout.getBackground();
                      if (bgDrawable!=null) {
                        bgDrawable.draw(canvas);   
                      }else{
                        canvas.drawColor(Color.WHITE);
                      }
                      ShareLayout.draw(canvas);
                      ShareLayout.setBackgroundResource(0);
                    // Every pool button shares one SelectAnswer listener; any saved progress is
                    // then replayed onto the buttons.
                    LevelActivity.SelectAnswer sa = new SelectAnswer();
                    String[] ins_letters = Emoji.getSavedArray(getSharedPrefs(), "INS_LETTERS"+TYPE);
                    // A saved pool with more than one entry is treated as a game in progress:
                    // letters saved as " " were already used and are hidden again.
                    if(ins_letters.length > 1)
                        for(int i=0; i<letters.length; i++)
                        {
                          Button but = (Button)findViewById(i+50);
                          if(but!=null)
                          {
                                but.setOnClickListener(sa);
                                if(ins_letters[i].equals(" "))
                                {
                                    setDisabledBut(but);
                                }
                          }
                        }
                    else
                    for(int i=0; i<letters.length; i++)
                    {
                      Button but = (Button)findViewById(i+50);
                      if(but!=null) but.setOnClickListener(sa);
                    }
                    // Hides the non-answer letters again if the second hint was already bought for
                    // this puzzle.
                    delWrongButtons();
                    String[] ins_answer = Emoji.getSavedArray(getSharedPrefs(), "INS_ANSWER"+TYPE);
                    String[] ins_letters1 = Emoji.getSavedArray(getSharedPrefs(), "INS_LETTERS"+TYPE);
                    // Refills the answer slots from INS_ANSWER so that each filled slot can send
                    // its letter back to the pool button it came from.
                    if(ins_answer.length > 1)
                        {
                          // Parallel arrays of the used pool letters and their button IDs, in pool
                          // order.
                          int[] toDisableButsId = {};
                          String[] toDisableButs = {};
                          for(int i=0; i<ins_letters1.length; i++) // Делаем массив кнопок которые нельзя трогать
                          {
                            if(ins_letters1[i].equals(" "))
                            {
                              toDisableButs = addToArray(toDisableButs, letters[i]);
                              toDisableButsId = addToArray(toDisableButsId, i+50);
                            }
                          }
                          for(int i=0; i<answer.length; i++)
                          {
                            Button but = (Button)findViewById(i+10);
                            if(but!=null)
                            {
                                if(!ins_answer[i].equals(" "))  // Если буква не свободна
                                {
                                  int charid = findPos(toDisableButs, ins_answer[i]); // Поиск ид буквы которую небхоимо отключить
                                  // findPos is 1-based and returns 0 for not found, hence
                                  // charid-1. Matched entries are blanked, not removed, so the
                                  // arrays stay aligned and a repeated letter maps to the next
                                  // button: a used pool [A, A] with IDs [50, 52] gives the first A
                                  // slot 50 and the second 52.
                                  if(charid>0) 
                            		{
                                    but.setOnClickListener(new deSelectAnswer(toDisableButsId[charid-1]));
                                    toDisableButs = delFromArray(toDisableButs, toDisableButs[charid-1]);  
                                    toDisableButsId = delFromArray(toDisableButsId, toDisableButsId[charid-1]);  
                                    but.setText(ins_answer[i]);
                            		}
                                }
                            }
                          }
                          // Hinted slots are applied last, so they override the restored text and
                          // lose their remove listener.
                          checkHintLetters();
                        }
                      }
                });
                // Cleared here, before the ShareLayout runnable runs, so taps are accepted as soon
                // as the slots exist.
                isEndGameScreenShowed=false;
              }
            });
          }
        });
        // An interstitial is preloaded for stored levels 2, 5, 8 and so on (0-based), where
        // (level+1)%3 is 0.
        if(( getLevel( TYPE) +1) % 3 == 0)
        {
          AdRequest adRequest = new AdRequest.Builder().build();
          interstitial.loadAd(adRequest);
        }
    }
    /**
     * Reuses the saved pool when there is one; otherwise it builds the answer letters plus
     * distinct filler letters up to an even count, then shuffles and saves them.
     */
    private void generateLetters()
    {
        if(!brand.getError())
        {
            answer = brand.getLetters();
            String[] let = Emoji.getSavedArray(getSharedPrefs(), "Letters"+TYPE);
            if(let.length>2) letters = let;
            else
            {
		int lettersCount = 14; // количество букв по умолчанию.
		// The default pool size is 14; longer answers get the answer length plus 2, rounded up to
		// even: 13 letters gives 15, then 16, and 14 gives 16.
		if(answer.length>12)
		{
			lettersCount = answer.length+2;
			if(lettersCount%2>0) lettersCount++;// Если количество букв не четное.
		} 
                String[] myChars = shuffleArray(CHARS);
                // Starts from the answer, so its repeated letters stay, and only adds fillers not
                // yet in the pool. The loop ends only once the pool is longer than answer, so
                // addToArray has made at least one copy and the shuffle below leaves answer's
                // order intact.
                letters=answer;
                int i=0;
                do
                {
                    if(!find(letters, myChars[i]))
                    {
                        letters = addToArray(letters, myChars[i]);
                    }
                    i++;
                } while (letters.length<lettersCount);
                letters = shuffleArray(letters);
                Emoji.saveArray(getSharedPrefs(), "Letters"+TYPE, letters);
            }
        }
    }
    /**
     * Inflates the top bar into the spoiler frame without its settings view and keeps the level
     * and coin views that refreshScreen updates.
     */
    private void createSpoiler()
    {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      FrameLayout Spoiler = (FrameLayout)findViewById(R.id.spoiler);
      FrameLayout SpoilerInflate = (FrameLayout)inflater.inflate(R.layout.spoiler, null);
      View view = SpoilerInflate.findViewById(R.id.settings);
      ((FrameLayout)view.getParent()).removeView(view);
      Spoiler.addView(SpoilerInflate);

      Level = (TextView)SpoilerInflate.findViewById(R.id.level);
      Money = (Button)SpoilerInflate.findViewById(R.id.money);
    }
    /***
     * Обновляет все статичные View
    **/
    protected void refreshScreen()
    {
      super.refreshScreen();
      // The stored level is 0-based, so the display adds 1 but is capped at the level count: with
      // 50 levels and 50 stored, it shows 50.
      int l = getLevel( TYPE)+1;
      if( l > getLevelCount(TYPE)) l--;
      Level.setText(Integer.toString(l));
      Money.setText(getMoney()+"");
    }
    /**
     * Closes the slide-in dialog if it is showing; otherwise finishes the activity.
     */
    public void finishHim(View v)
    {
      if(this.Dialog.isShown())
      {
        closeDialog();
      } else
      super.finish();
    }
    /**
     * Moves a tapped pool letter into the first empty slot, hides the pool button, gives the slot
     * a deSelectAnswer that points back to it, then checks the answer. Taps are ignored during
     * animations, dialogs or the end screen, and when no slot is free.
     */
    public class SelectAnswer implements View.OnClickListener 
    {
        public void onClick(View v)
        {
          if(!isAnimRunning() && !Dialog.isShown() && !isEndGameScreenShowed)
          {
              int freeId = getFreeBut();
              if(freeId != 0)
              {
                playSound(SoundClickLetter);
                Button but = (Button)findViewById(freeId);
                Button selectedBut = (Button)findViewById(v.getId());
                but.setText(selectedBut.getText());
                but.setTextColor(Color.rgb(44, 43, 43)); 
                setDisabledBut((Button)v);
                but.setTextColor(Color.WHITE);
                but.setOnClickListener( new deSelectAnswer(v.getId()));
                checkAnswer();
              }
            }
        }
    }
    /**
     * Places a pool letter as a hint: the slot is filled and disabled at once and the pool button
     * hidden, while an inflated copy is laid over mainView at the pool button's coordinates and
     * moved to the slot. At the end the slot turns green, which saveChars stores as a hint and
     * setButtonsColor leaves alone.
     */
    private void setHintButton(int butId, final int answerButId)
    {
        final Button but = (Button)findViewById(butId);
        final Button answerBut = (Button)findViewById(answerButId);
        int[] selectedButCoords = GameConfig.getCoords(MainView, but);
        int[] butCoords = GameConfig.getCoords(MainView, answerBut);
        final Button animBut = (Button)getLayoutInflater().inflate(R.layout.layout_bukva, null);
        animBut.setText(but.getText());

        RelativeLayout.LayoutParams mylp = new RelativeLayout.LayoutParams(
                                          but.getWidth(),
                                          but.getHeight());
        mylp.leftMargin = selectedButCoords[0];
        mylp.topMargin = selectedButCoords[1];
        mainView.addView(animBut, mylp);
        
        answerBut.setText(but.getText());
        // Disabled so the hinted letter cannot be tapped back out of the slot.
        answerBut.setEnabled(false);
        answerBut.setTextColor(Color.rgb(44, 43, 43));
        
        setDisabledBut(but);
        // Анимаци и отпиз текста в поле ответа
        GameAnimation butAnim = new GameAnimation(animBut, new AnimationListener() {

          public void onAnimationEnd(Animation anim) {
            setAnim(false);
            answerBut.setTextColor(Color.GREEN);
            checkAnswer();
            if(animBut!=null)
              HANDLER.post(new Runnable() {
                public void run() {
                  mainView.removeView(animBut);
                }
              });
          }
          public void onAnimationRepeat(Animation anim) {}
          public void onAnimationStart(Animation anim)
          {
            setAnim(true);
          }
        });
        butAnim.moveView(selectedButCoords[0], butCoords[0], selectedButCoords[1], butCoords[1], 100);
    }
    /**
     * Costs 60 coins unless it calls itself, then fills one random empty slot with its correct
     * letter. If that letter sits in a wrong slot, it is first sent back to the pool and the move
     * waits 300 ms. With no empty slots, a random wrong slot is cleared and hint1(true) repeats
     * the work without charging again.
     */
    private void hint1(boolean callProgramm)
    {
      if(!callProgramm)
      {
        // With 59 coins, 59-60 < 0 and nothing happens; hintClick makes the same check before
        // showing the dialog.
        if(getMoney()-60 < 0) return;
        setMoney(-60);
        refreshScreen();
      }
      int[] wrongButsId = new int[]{};
      int[] emptyButsId = new int[]{};
      // Collects slot indices, not IDs: empty slots, and filled slots whose letter differs from
      // answer.
      for(int i=0;i<=answer.length;i++)
      {
        Button but = (Button)findViewById(i+10);
        if(but==null) continue;
        if(but.getText().toString().isEmpty())
        {
          emptyButsId = addToArray(emptyButsId, i);
        }
        if(!but.getText().toString().equals(answer[i]) && !but.getText().toString().isEmpty())
        {
          wrongButsId = addToArray(wrongButsId, i);
        }
      }
      if(emptyButsId.length>0)
      {
          final int[] emptyButsIds = shuffleArray(emptyButsId);
          // Example: for answer CAT, with slot 1 empty and an A placed in slot 2, the A in slot 2
          // is clicked back to the pool, then a pool A is moved into slot 1.
          int wrongButId = findWrongBut(answer[emptyButsIds[0]]);
          if(wrongButId!=0)
          {
            Button wrongBut = (Button)findViewById(wrongButId);
            wrongBut.performClick();
            HANDLER.postDelayed(new Runnable() {
              public void run() {
                  int correctButId = findCorrectBut(answer[emptyButsIds[0]]);
                  if(correctButId!=0)
		  {
		      playSound(SoundClickLetter);
                      setHintButton(correctButId, emptyButsIds[0]+10);
		  }
              }
            }, 300);
          } else
          {
              int correctButId = findCorrectBut(answer[emptyButsIds[0]]);
              if(correctButId!=0)
	      {
	      	  playSound(SoundClickLetter);
		  setHintButton(correctButId, emptyButsIds[0]+10);
	      }
          }
      } else if(wrongButsId.length>0)
      {
          // Clearing one wrong slot leaves it empty, so the recursive call takes the empty-slot
          // branch.
          final Button wrongBut = (Button)findViewById(shuffleArray(wrongButsId)[0]+10);
          wrongBut.performClick();
          hint1(true);
      }
    }
    /**
     * Costs 90 coins, once per puzzle: sends every slot letter not in the answer back to the pool,
     * records BlockHint2 and charges. 100 ms later it hides each pool letter not in the answer. A
     * correct answer resets BlockHint2.
     */
    private void hint2()
    {
      if(getMoney()-90 < 0) return;
      if(getSharedPrefs().getBoolean("BlockHint2"+TYPE, false)) return;
      for(int i=0; i< answer.length; i++)
      {
        Button but = (Button)findViewById(i+10);
        if(but!=null)
          if(!find(answer, but.getText().toString()))
          {
            // performClick on a filled slot runs its deSelectAnswer, which returns the letter to
            // the pool.
            but.performClick();
          }
      }
      getSharedPrefs().edit().putBoolean("BlockHint2"+TYPE, true).commit();
      setMoney(-90);
      refreshScreen();
      
      HANDLER.postDelayed(new Runnable() {
              public void run()
              {
                delWrongButtons();
              }
          }, 100);
    }
    /**
     * Replays the saved hint flags: a slot flagged "1" shows its correct letter in green, and its
     * listener is removed so it cannot be undone.
     */
    private void checkHintLetters()
    {
      String[] hint_letters = Emoji.getSavedArray(getSharedPrefs(), "HINT_LETTERS"+TYPE);
      if(hint_letters.length>1)
      for(int i=0; i< answer.length; i++)
      {
        Button but = (Button)findViewById(i+10);
        if(but!=null)
          if(hint_letters[i].equals("1"))
          {
            but.setOnClickListener(null);
            but.setTextColor(Color.GREEN);
            but.setText(answer[i]);
          }
      }
    }
    /**
     * Acts only after the second hint was bought: hides the pool letters missing from answer and
     * disables Hint2. loadGame calls it too, so the effect survives a restart.
     */
    private void delWrongButtons()
    {
      if(getSharedPrefs().getBoolean("BlockHint2"+TYPE, false))
      {
        for(int i=0; i<letters.length; i++)
        {
          Button but = (Button)findViewById(i+50);
          if(but!=null)
            if(!find(answer, but.getText().toString()))
              setDisabledBut(but);
        }
        Hint2.setEnabled(false);
      }
    }
   /*
   ** Метод находит кнопку с неправильным символом.
   ** @param text - строка содержащая символ для поиска
   ** @return id Кнопки
   */
    private int findWrongBut(String text)
    {
        // Slots that already hold their correct letter are skipped, so a right placement is not
        // undone; 0 means no match.
        int id=0;
        for(int i=0; i<answer.length; i++)
        {
          Button but = (Button)findViewById(i+10);
          if(but!=null)
              if( !but.getText().toString().equals(answer[i])
                  && but.getText().toString().equals(text)) 
                {
                 id = but.getId();
                 break;
                }
        }
        return id;
    }
        /**
         * Returns the ID of the first visible pool button showing text, or 0; hidden buttons have
         * empty text and are skipped.
         */
        private int findCorrectBut(String text)
    {
        int id=0;
        for(int i=0; i<=letters.length; i++)
        {
          Button but = (Button)findViewById(i+50);
          if(but!=null)
            if(!but.getText().toString().isEmpty())
              if( but.getText().toString().equals(text)) 
                {
                  id = but.getId();
                  break;
                }
        }
        return id;
    }
        /**
         * Scans slots from ID 10 upward and returns the first empty one, or 0 once the index
         * passes answer.length. When no slot is free it also runs checkAnswer, so a tap on a full
         * board re-checks it.
         */
        private int getFreeBut()
    {
        int butId=0;
        for(int i=0;;i++)
        {

          Button but = (Button)findViewById(i+10);
          if(but!=null)
            if(but.getText().toString().isEmpty())
            {
              butId = but.getId();
              break;
            }
          if(i >= answer.length) checkAnswer();
          if(i >= answer.length) break;
        }
        return butId;
    }
        /**
         * Writes three arrays for the league: slot texts (INS_ANSWER), hint flags for green slot
         * text (HINT_LETTERS) and pool texts (INS_LETTERS). Empty text is saved as " " so the
         * entry is kept; loadGame reads " " back as free or used.
         */
        private void saveChars()
        {
            String[] answerSave = {};
            String[] hintsSave = {};
            for(int i=0; i<answer.length; i++)
              {
              Button but = (Button)findViewById(i+10);
              if(but!=null)
              {
                String s = but.getText().toString();
                if(s.isEmpty()) s=" ";
                answerSave = addToArray(answerSave, s);
                
                ColorStateList mList = but.getTextColors();
                if(mList.getDefaultColor() == Color.GREEN && !s.isEmpty())
                {
                  hintsSave = addToArray(hintsSave, "1");
                } else hintsSave = addToArray(hintsSave, "0");
              }
          }
          Emoji.saveArray(getSharedPrefs(), "INS_ANSWER"+TYPE, answerSave);
          Emoji.saveArray(getSharedPrefs(), "HINT_LETTERS"+TYPE, hintsSave);
          
          String[] letterSave = {};
            for(int i=0; i<letters.length; i++)
            {
              Button but = (Button)findViewById(i+50);
              if(but!=null)
              {
                String s = but.getText().toString();
                if(s.isEmpty()) s=" ";
                letterSave = addToArray(letterSave, s);
              }
          }
          Emoji.saveArray(getSharedPrefs(), "INS_LETTERS"+TYPE, letterSave);
        }
        /**
         * Saves state on every call, then stops while any slot is empty. A full wrong board
         * vibrates and flashes. A correct one pays 10 coins, advances LEVEL and clears every
         * per-puzzle key in one commit before showing the end screen.
         */
        private void checkAnswer()
        {
            if(isEndGameScreenShowed) return;
            saveChars();
            
            for(int i=0; i < answer.length; i++)
            {
                Button but = (Button)findViewById(i+10);
                if(but!=null)
                    if( but.getText().toString().isEmpty()) return;
            }
            boolean wrong = false;
            for(int i=0; i < answer.length; i++)
            {
                Button but = (Button)findViewById(i+10);
                if(but!=null)
                    if( !answer[i].equals( but.getText().toString() )) 
                    {
                        wrong = true;
                        break;
                    }
                
            }
            vibrate(wrong);
            if(wrong) buttonsWrong();
            else
            {
                WrongAnswer=0;
                setMoney(10);
                // NOW_ID is zeroed here and set again by getRandomBrand inside showEndGameScreen,
                // so the next load picks up that already chosen puzzle.
                getSharedPrefs().edit()
                                .putInt("LEVEL"+TYPE, getLevel( TYPE) +1)
                                .putString("Letters"+TYPE, "")
                                .putString( "INS_ANSWER"+TYPE, "")
                                .putString( "INS_LETTERS"+TYPE, "")
                                .putString( "HINT_LETTERS"+TYPE, "")
                                .putInt( "NOW_ID"+TYPE, 0)
                                .putBoolean( "FbSocBonus"+TYPE, false)
                                .putBoolean( "VkSocBonus"+TYPE, false)
                                .putBoolean( "TwiSocBonus"+TYPE, false)
                                .putBoolean( "BlockHint2"+TYPE, false)
                        .commit();
                refreshScreen();
                // Re-enables the second hint, which delWrongButtons may have disabled.
                Hint2.setEnabled(true);
                playSound(SoundLevelUp);
                showEndGameScreen();
            }
        }
        /**
         * Hides a pool button by making it invisible, disabled and empty; the empty text is what
         * findCorrectBut and saveChars use to treat it as used.
         */
        private void setDisabledBut(Button but)
        {
          GameConfig.setAlpha(but, 0.0f);
          but.setEnabled(false);
          but.setText("");
        }
        /**
         * Slot listener that remembers the pool button ID the slot's letter came from. A tap
         * empties the slot, drops the listener, gives the letter back to that pool button and
         * re-saves through checkAnswer.
         */
        public class deSelectAnswer implements OnClickListener
        {
            int butId;
            public deSelectAnswer(int selectedInt)
            {
              butId = selectedInt;
            }
            public void onClick(View v)
            {
                if(!isAnimRunning() && !Dialog.isShown()&& !isEndGameScreenShowed)
                {
                    // v - Кнопокм в которую введена буква
                    // butId - Кнопка с которой буква
                    Button selectedBut = (Button)v;
                    Button but = (Button)findViewById(butId);
                    CharSequence Char = selectedBut.getText();
                    selectedBut.setText("");
                    selectedBut.setOnClickListener(null);
                    if(but!=null)
                    {
                        but.setText(Char);
                        playSound(SoundDeleteLetter);
                        GameConfig.setAlpha(but, 1.0F);
                        but.setEnabled(true);
                        checkAnswer();
                    }
                }
            }
        }
        /**
         * false - это вибро в случае правильного ответа<br>
         * true - Не правильного
         * @param negative
         */
        private void vibrate(boolean negative){
            if(isVibroActive()){
                if(!negative){
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(500);
                }else{
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Starts at once, buzzes 150 ms, pauses 100 ms, buzzes 150 ms; -1 plays the
                    // pattern only once.
                    long pattern[] = {0, 150, 100, 150};
                    v.vibrate(pattern, -1);
                }
            }
        }
        private void playSound(int soundID)
        {
            if(isSoundActive())
            {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Follows the current music volume: 7 of 15 gives about 0.47 for both channels.
                float volume = actualVolume / maxVolume;
                soundPool.play (soundID, volume, volume, 1, 0, 1f);
            }
        }
        /**
         * Recolours each slot except green hinted ones, so hints stay visible during the flash.
         */
        private void setButtonsColor(int color)
        {
          for(int i=0; i<=answer.length; i++)
            {
                Button but = (Button)findViewById(i+10);
                if(but!=null) 
                {
                    ColorStateList mList = but.getTextColors();
                    if(mList.getDefaultColor() != Color.GREEN) 
                    	but.setTextColor(color);
                }
            }
        }
        
        private void buttonsWrong() // Мигание кнопок
        {
            // The anim flag stays set for the whole sequence so input is ignored; the chain
            // switches between red and white six times in 100 ms steps.
            setAnim(true);
            HANDLER.postDelayed(new Runnable() {
            public void run() {
                setButtonsColor(Color.RED);
                HANDLER.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    setButtonsColor(Color.WHITE);

                    HANDLER.postDelayed(new Runnable()
                    {
                      public void run()
                      {
                        setButtonsColor(Color.RED);
                        HANDLER.postDelayed(new Runnable()
                        {
                          public void run()
                          {
                            setButtonsColor(Color.WHITE);

                            HANDLER.postDelayed(new Runnable()
                            {
                            public void run()
                            {
                              setButtonsColor(Color.RED);
                              HANDLER.postDelayed(new Runnable()
                              {
                              public void run()
                              {
                                setButtonsColor(Color.WHITE);
                                setAnim(false);
                                // The flag is cleared before SnApiAsk.performClick because
                                // dialogClick ignores clicks while an animation runs. The second
                                // wrong full answer opens ask-friends once; later ones only flash.
                                if(WrongAnswer==1)
                                {
                                  SnApiAsk.performClick();
                                  WrongAnswer=2;
                                } else if(WrongAnswer==0) WrongAnswer++;
                              }
                            }, 100);
                          } 
                        }, 100);
                  } 
                }, 100);
            } 
                }, 100);
            } 
            }, 100 );
            } 
            }, 100 );
        }
        
        /**
         * Locks input, chooses and persists the next puzzle, replaces the letter pool with the
         * gradient and Next button laid over the pool's position and width, hides the hint bar and
         * sets the answer letters moving.
         */
        private void showEndGameScreen()
        {
          isEndGameScreenShowed=true;
          // The return value is not used here; the call stores NOW_ID and the served-ID list,
          // which loadGame reads.
          getRandomBrand(true, false);
          
          GameConfig.setAlpha(NextButton, 0.0f);
          Letters.removeAllViews();
          int[] selectedButCoords = GameConfig.getCoords(MainView, Letters);
          RelativeLayout.LayoutParams mylp = new RelativeLayout.LayoutParams(
                                          Letters.getWidth(),
                                          RelativeLayout.LayoutParams.MATCH_PARENT);
          mylp.leftMargin = selectedButCoords[0];
          mylp.topMargin = selectedButCoords[1];
          
          mainView.addView(NextBG, mylp);
          mainView.addView(NextButton, mylp);
          
          Animation hideHints = AnimationUtils.loadAnimation(this, R.anim.hide_hints );
          HintsLayout.startAnimation(hideHints);
          
          Animation nextAnim = AnimationUtils.loadAnimation(this, R.anim.box_in);
          nextAnim.setAnimationListener(new AnimationListener() {
          public void onAnimationEnd(Animation arg0) {
            
            PlusCoins.startAnimation(endGameScreen);
          }

          public void onAnimationRepeat(Animation arg0) {}
          public void onAnimationStart(Animation arg0)
          {
            GameConfig.setAlpha(NextButton, 1.0f);
            PlusCoins.setVisibility(View.GONE);
          }
        });
          NextButton.startAnimation(nextAnim);
          
          Animation letAnim = AnimationUtils.loadAnimation(this, R.anim.anim_let);
          // The infinite reverse repeat keeps the letters moving until loadGame clears Answer
          // after Next is pressed.
          letAnim.setRepeatMode(Animation.REVERSE);
          letAnim.setRepeatCount(Animation.INFINITE);

          Animation letAnim2 = AnimationUtils.loadAnimation(this, R.anim.anim_let2);
          letAnim2.setRepeatMode(Animation.REVERSE);
          letAnim2.setRepeatCount(Animation.INFINITE);
          
          // Slots are nested as rows inside the ButtonsLayout; odd and even positions get
          // different animations, so neighbours move out of step.
          ButtonsLayout bt1 = (ButtonsLayout)Answer.getChildAt(0);
          for(int i=0; i<bt1.getChildCount(); i++)
          {
            LinearLayout l = (LinearLayout)bt1.getChildAt(i);
            for(int j=0; j<l.getChildCount(); j++)
            {
              View v = l.getChildAt(j);
              if(j%2 >0)
              {
                v.startAnimation(letAnim);
              } else v.startAnimation(letAnim2);
            }
          }
        }
        
        /**
         * Returns [id, answer, images] for a random unserved puzzle in this league, or null. With
         * first set, only rows flagged `first` are tried, and if none remain the query is repeated
         * without that filter. When nothing is left, the league is marked END_GAME.
         */
        private String[] getRandomBrand(boolean first, boolean recursion)
        {
            String[] brand = new String [3];
            String first_query="";
            
            String where = GameConfig.getWhere(deprecatedID);
            if(first) first_query= "AND "
                    + "`first`='1' ";
            
            Cursor queryCursor = getDB().query(
                        false,
                        "emoji",
                        new String[] { "_id", "answer", "images"},
                        "liga='"+TYPE+"' AND "
                + "_id not in ("+ where+") " + first_query
                +  "Order BY RANDOM()" + " LIMIT 1", 
                        null, null, null, null, null);
            for (queryCursor.moveToFirst(); !queryCursor.isAfterLast(); queryCursor.moveToNext()) {
              brand[0] = queryCursor.getString( 0 );
              brand[1] = queryCursor.getString( 1 );
              brand[2] = queryCursor.getString( 2 );
            }
            queryCursor.close();
            
            // On success the ID joins the served list, and both that list and NOW_ID are committed
            // for the next load.
            if(brand[0]!= null) {
            deprecatedID = addToArray(deprecatedID, brand[0]);
            String[] sv = {""};
            Emoji.saveArray(getSharedPrefs(), "Letters"+TYPE, sv); // чтобы не использовать старые буквы
            getSharedPrefs().edit().putString("DeprecatedID"+TYPE, GameConfig.getWhere(deprecatedID)).commit();
            getSharedPrefs().edit().putInt("NOW_ID"+TYPE, Integer.parseInt(brand[0])).commit();
            }
            else if(first || recursion)
            {
              brand = getRandomBrand(false, recursion);
            } else
            {
              getSharedPrefs().edit().putBoolean("END_GAME"+TYPE, true).commit();
              brand = null;
            }
            
            return brand;
        }
        
        /**
         * Loads one puzzle by ID as [id, answer, images], or null when no row matches; loadGame
         * falls back to a random puzzle when the resulting Emoji reports an error.
         */
        private String[] getBrand(int ID)
        {
            String[] brand = new String [3];
            Cursor queryCursor = getDB().query(
                        false,
                        "emoji",
                        new String[] { "_id", "answer", "images"},
                        "_id='"+ID+"'" + " LIMIT 1", 
                        null, null, null, null, null);
            for (queryCursor.moveToFirst(); !queryCursor.isAfterLast(); queryCursor.moveToNext()) {
              brand[0] = queryCursor.getString( 0 );
              brand[1] = queryCursor.getString( 1 );
              brand[2] = queryCursor.getString( 2 );
            }
            queryCursor.close();
            if(brand[0]== null) brand = null;
            return brand;
        }
        /**
         * Builds an AlertDialog to confirm a hint purchase or to give a notice. For "no_money" and
         * "hint_used" the cancel button is left out by blanking its label, and OK runs the
         * matching hint or opens the coin dialog.
         */
        private void showDialog(final String what)
        {
          if(!isAnimRunning() && !isEndGameScreenShowed)
          {
            String message = "";
            String positiveButton = getResources().getString(R.string.ok);
            String negativeButton = getResources().getString(R.string.cancel);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LevelActivity.this);

                if ("hint1".equals(what)) {
    
                    message = getResources().getString(R.string.hint_one);
    
                } else if ("hint2".equals(what)) {
    
                    message = getResources().getString(R.string.hint_two);
    
                } else if ("no_money".equals(what)) {
    
                    message = getResources().getString(R.string.no_money);
                    negativeButton = "";
    
                } else if ("hint_used".equals(what)) {
    
                    message = getResources().getString(R.string.hint_used);
                    negativeButton = "";
    
                }
    
                alertDialogBuilder.setMessage(message);
    
                if (!"".equals(positiveButton)) {

                    alertDialogBuilder.setPositiveButton(positiveButton,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    if ("hint1".equals(what)) {

                                        hint1(false);

                                    } else if ("hint2".equals(what)) {

                                        hint2();

                                    } else if ("no_money".equals(what)) {

                                        Money.performClick();

                                    }

                                }
                            });

                }

                if (!"".equals(negativeButton)) {

                    alertDialogBuilder.setNegativeButton(negativeButton,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                }

                alertDialog = alertDialogBuilder.create();
                // Not shown while the activity is finishing or while the slide-in panel is open.
                if(!LevelActivity.this.isFinishing() && !Dialog.isShown())
                    alertDialog.show();
          }

        }
        /**
         * Checks the balance first, so a player below 60 or 90 coins sees the no-money notice; the
         * second hint also reports when it was already used for this puzzle.
         */
        public void hintClick(View v) {
            if(!isAnimRunning() && !isEndGameScreenShowed)
            {
                if (v.getId() == R.id.hint1) {
                    if(getMoney()-60 < 0) {
                        showDialog("no_money");
                    } else showDialog("hint1");
                } else if(v.getId() == R.id.hint2) {
                    if(getMoney()-90 < 0) {
                        showDialog("no_money");
                    } else if (getSharedPrefs().getBoolean("BlockHint2"+TYPE, false)) {
                        showDialog("hint_used");
                    } else showDialog("hint2");
                }
            }
        }

        /**
         * Toggles the slide-in panel for the coin button, the ask-friends button, or a dialog's
         * close callback; any open AlertDialog is dismissed first.
         */
        public void dialogClick(final View v)
        {
          if(!isAnimRunning() && !isEndGameScreenShowed)
          {
            if(!LevelActivity.this.isFinishing() && alertDialog!=null)
              alertDialog.dismiss();
            if(dg!=null && dg.getClass().isInstance(SettingsDialog.class) && v.getId() != R.id.snapiask)
            {
            } else 
            {
              // With the panel open, tapping coins while another dialog type is shown, or
              // ask-friends while a non-SnApiDialog is shown, does nothing; other taps close it.
              if(Dialog.isShown())
              {
                if(v.getId() == R.id.money && !dg.getClass().getSimpleName().equals("MoneyDialog")
                   || v.getId() == R.id.snapiask && !dg.getClass().getSimpleName().equals("SnApiDialog")) {}
                   else
                  closeDialog();
              } else if(!Dialog.isShown())
              {
                  // To open the panel, it is cleared, made visible and animated in while the anim
                  // flag blocks other input.
                  Dialog.removeAllViews();
                Dialog.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.dialog_in);
                  anim.setAnimationListener(new AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                      setAnim(false);
                    }
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationStart(Animation animation) {
                      setAnim(true);
                    }
                  });
                  Dialog.startAnimation(anim);
                  
                if(v.getId() == R.id.money) dg = new MoneyDialog(this, getResources().getString(R.string.coins), R.drawable.img_buy4x);
                else if(v.getId() == R.id.snapiask)
                {
                  Bitmap bmp = Bitmap.createBitmap(ShareBitmap);
            dg = new SnApiDialog (LevelActivity.this, getResources().getString(R.string.ask_friends), bmp, TYPE);
                }
                  // onClose calls dialogClick with the same view; the panel is open and its type
                  // matches, so it closes, then the top bar is refreshed.
                  dg.setCallback(new GameDialog.DialogCallback() {
                  public void onClose() {
                    dialogClick(v);
                    refreshScreen();
                  }
                  public void onRefreshMain()
                  {
                    refreshScreen();
                  }
                });
                Dialog.addView(dg);
              }
            }
          }
        }
        /**
         * Animates the panel out; only when that ends is it cleared, hidden and the dialog
         * reference dropped, with the anim flag blocking input meanwhile.
         */
        private void closeDialog()
        {
          Animation anim = AnimationUtils.loadAnimation(this, R.anim.dialog_out);
        anim.setAnimationListener(new AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            setAnim(false);
            Dialog.removeAllViews();
            Dialog.setVisibility(View.GONE);
            dg = null;
          }
          public void onAnimationRepeat(Animation animation) {}
          public void onAnimationStart(Animation animation) {
            setAnim(true);
          }
        });
        Dialog.startAnimation(anim);
        }
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        // A held key's repeats are ignored. Back closes the panel when it is open and idle and
        // consumes the key; otherwise back falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
          if(Dialog.isShown() && !isAnimRunning())closeDialog();
          else return super.onKeyDown(keyCode, event);
          return true;
        }
          else return super.onKeyDown(keyCode, event);
      }
      /**
       * Refreshes the level and coin text so that values changed while paused are shown.
       */
      public void onResume()
      {
        refreshScreen();
        super.onResume();
      }
      @Override
      protected void onDestroy()
      {
        // Stops the hint pulse so it no longer reposts itself, and frees the sound pool.
        HANDLER.removeCallbacks(HintPulse);
        soundPool.release();
        super.onDestroy();
      }
    /**
     * Sizes the bitmap from the view's layout params, so they must hold exact positive sizes;
     * MATCH_PARENT and WRAP_CONTENT are negative, and createBitmap rejects them.
     */
    private static Bitmap loadBitmapFromView(View v) 
    {
    Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    v.draw(c);
    return b;
    }
    /**
     * Returns a new array one element longer with add at the end, so callers must reassign the
     * result.
     */
    private String[] addToArray(String[] array, String add) {  
        String[] return_array = new String[array.length+1];
        for (int i=0; i<array.length; i++)
            return_array[i] = array[i];
            return_array[array.length] = add;
            return return_array;
    }
    private int[] addToArray(int[] array, int add) {  
        int[] return_array = new int[array.length+1];
        for (int i=0; i<array.length; i++)
            return_array[i] = array[i];
            return_array[array.length] = add;
            return return_array;
    }
    /**
     * Replaces the first match with " " in place instead of removing it, which keeps its index
     * aligned with a parallel array.
     */
    private String[] delFromArray(String[] array, String deleteMe) {
        for (int i=0; i<array.length; i++)
            if(array[i].equals(deleteMe)) {array[i]=" "; break;}
        return array;
    }
    /**
     * Same for ints, with 0 as the blank; the restore loop in loadGame blanks both arrays at the
     * same index.
     */
    private int[] delFromArray(int[] array, int deleteMe) {
        for (int i=0; i<array.length; i++)
            if(array[i]==deleteMe) {array[i]=0; break;}
        return array;
    }
    /**
     * Linear search with equals, used for duplicate checks and answer membership.
     */
    private boolean find(String[] array, String value) {
	boolean returns=false;
	for(int i=0; i<array.length; i++) 
            if(array[i].equals(value)){ returns=true; break;}
	return returns;
    }
     /**
      * Fisher–Yates shuffle in place; the returned array is the argument itself, so shuffling
      * CHARS reorders the field.
      */
     private String[] shuffleArray(String[] ar)
 	{
		Random rnd = new Random(); 
		for (int i = ar.length - 1; i >= 0; i--)
		{
		  int index = rnd.nextInt(i + 1);
		  String a = ar[index];
		  ar[index] = ar[i];
		  ar[i] = a;
		}
	  return ar;
	}
     /**
      * Same shuffle for int indices, which hint1 uses to pick a random slot.
      */
     private int[] shuffleArray(int[] ar)
 	{
		Random rnd = new Random(); 
		for (int i = ar.length - 1; i >= 0; i--)
		{
		  int index = rnd.nextInt(i + 1);
		  int a = ar[index];
		  ar[index] = ar[i];
		  ar[i] = a;
		}
	  return ar;
	}
      /**
       * Returns the 1-based position of the first match, so 0 can mean not found.
       */
      private int findPos(String[] array, String value) {
	int pos=0;
	for(int i=0; i<array.length; i++) 
            if(array[i].equals(value)){ pos=i+1; break;}
	return pos;
    }
      
      /**
       * Shows the ad only if it has loaded; loadGame requests one on every third level.
       */
      private void displayInterstitial() {
      if (interstitial.isLoaded() && isAdsActive()) {
        interstitial.show();}
      }
      
}
