/*
 * Builds a coin dialog with three ways to earn coins: a daily bonus checked by the server and
 * shown with a countdown, five in-app coin packs, and one-time rewards for sharing to Facebook, VK
 * and Twitter. The constructor configures the sharing helper and then runs initialize. That method
 * inflates the layout, wires every button, disables the buttons until a connectivity check reports
 * back, and restores the countdown from the DailyBonusTimer preference. State is shared with the
 * hosting GameSnActivity, which holds the preferences, the coin balance, billing, the progress
 * display and toasts. Network, billing and sharing results arrive in callbacks that write
 * preferences, add coins and call refreshScreen; a connection failure blocks the buttons and shows
 * an alert that closes the dialog.
 */
package com.fenvono.emojifootball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvono.adsapi.InetConnection;
import com.fenvono.adsapi.newCurl;
import com.fenvono.snapinew.SnAPI;
import com.fenvono.util.IabHelper;
import com.fenvono.util.IabResult;
import com.fenvono.util.Purchase;
import com.fenvono.util.SnAPIHelper;

/**
 * Relies on the inherited addToContent, close and refreshMain, and is used as a view through
 * onDetachedFromWindow.
 */
public class MoneyDialog extends GameDialog {

    /**
     * Holds the share text, icons and store links; each share button checks isLoaded before using
     * it.
     */
    private SnAPIHelper SnHelper;
    /**
     * The connectivity check started at the end of initialize; stopInetChecking is the only other
     * place that touches it.
     */
    private InetConnection InetCheck;
    /**
     * The single active countdown; startTimer cancels any previous one first, so two timers never
     * write to Timer at once.
     */
    private CountDownTimer cT;

    private TextView Timer;
    private Button DailyBonus;
    private Button Buy600;
    private Button Buy1500;
    private Button Buy3000;
    private Button Buy6000;
    private Button Buy15000;
    private Button Facebook;
    private Button VK;
    private Button Twitter;

    /**
     * Share rows, hidden once their one-time reward has been claimed.
     */
    private LinearLayout LayoutFB;
    private LinearLayout LayoutVK;
    private LinearLayout LayoutTW;

    /**
     * Root of the inflated layout, handed to addToContent as the last step of initialize.
     */
    private LinearLayout Main;

    private GameSnActivity GameSnActivity;

    public MoneyDialog(Context context, String title, int drawable) {
        super(context, title, drawable);

        // The context must be a GameSnActivity, or this cast throws ClassCastException before
        // anything else is set up.
        GameSnActivity = (GameSnActivity)context;
        SnHelper = new SnAPIHelper(context,"type=1","ExampleStudio SNAPI");
        SnHelper.setDefaultMessageFB(getContext().getResources().getString(R.string.shareMessage));
        SnHelper.setDefaultMessageVK(getContext().getResources().getString(R.string.shareMessage));
        SnHelper.setDefaultMessageTW(getContext().getResources().getString(R.string.shareMessage));
        SnHelper.setDefaultIcon("https://api.studio.example/images/android/com.fenvono.emojifootball/icon.png");
        SnHelper.setDefaultIconVK("206172217_345385411");
        SnHelper.setDefaultItLink("https://itunes.apple.com/us/app/emojifootball/id954252753");
        SnHelper.setDefaultGpLink("https://play.google.com/store/apps/details?id=com.fenvono.emojifootball");

        // Starts loading with no listener, so a later share tap may find the helper already loaded
        // and skip the progress wait.
        SnHelper.load(null);

        // Runs last because initialize reads GameSnActivity and SnHelper, which are set above.
        initialize();
    }

    private void initialize()
    {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is attached only later, through addToContent.
        Main = (LinearLayout) inflater.inflate(R.layout.money, null);

        LayoutFB = (LinearLayout) Main.findViewById(R.id.fbBonus);
        LayoutVK = (LinearLayout) Main.findViewById(R.id.vkBonus);
        LayoutTW = (LinearLayout) Main.findViewById(R.id.twBonus);

        Timer = (TextView) Main.findViewById(R.id.timer);
        DailyBonus = (Button) Main.findViewById(R.id.daily_bonus);
        Buy600 = (Button) Main.findViewById(R.id.buy600);
        Buy1500 = (Button) Main.findViewById(R.id.buy1500);
        Buy3000 = (Button) Main.findViewById(R.id.buy3000);
        Buy6000 = (Button) Main.findViewById(R.id.buy6000);
        Buy15000 = (Button) Main.findViewById(R.id.buy15000);
        Facebook = (Button) Main.findViewById(R.id.facebook);
        VK = (Button) Main.findViewById(R.id.vk);
        Twitter = (Button) Main.findViewById(R.id.twitter);

        DailyBonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply is either the literal TRUE, meaning the bonus is granted now, or a
                // number of seconds still to wait.
                InetConnection.postToServer(getContext(), "https://api.studio.example/server/android/daily_bonus.php", new newCurl.CurlListener() {
                    @Override
                    public void onSuccess(String value) {
                        if(!value.equals("TRUE"))
                        {
                            // server answers with the seconds left until the next bonus
                            long dbTime = Integer.parseInt(value) * 1000L;
                            // Stores an absolute end time so the lock survives reopening the
                            // dialog; for example a reply of 3600 stores now plus 3,600,000 ms,
                            // and the timer shows 01:00:00.
                            long currTime = System.currentTimeMillis();
                            GameSnActivity.getSharedPrefs().edit().putLong("DailyBonusTimer", (currTime + dbTime)).commit();
                            startTimer(dbTime);
                        }
                        else
                        {
                            // Grants a random 60 to 90 coins from GameConfig.randInt, then locks
                            // the button for 86,400,000 ms, which is 24 hours.
                            int randCoins = GameConfig.randInt(60,90);
                            GameSnActivity.setMoney(randCoins);
                            GameSnActivity.getToast("+" + randCoins + " " + getResources().getString(R.string.coinsSmall));
                            long currTime = System.currentTimeMillis();
                            GameSnActivity.getSharedPrefs().edit().putLong("DailyBonusTimer", (currTime + 86400000L)).commit();
                            startTimer(86400000L);
                            // Redraws the main content so the new coin total appears.
                            refreshScreen();
                        }
                    }

                    @Override
                    public void onError(String value) {
                        // Any transport error is treated like a lost connection, which blocks the
                        // dialog and then closes it.
                        FailedInetConnection();
                    }
                }, null, "BonusAgent DailyBonus");
            }
        });

        // If the share helper has not finished loading, the progress display stays up while it
        // loads, and the share starts from the load callback; otherwise the share starts at once.
        Facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SnHelper.isLoaded()) {
                    GameSnActivity.showProgress();
                    SnHelper.load(new SnAPIHelper.SnAPIHelperListener() {
                        @Override
                        public void onLoadFinished() {
                            GameSnActivity.hideProgress();
                            startFB();
                        }
                    });
                }
                else
                {
                    startFB();
                }
            }
        });

        // Same load-then-share pattern as the Facebook button, ending in startVK.
        VK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SnHelper.isLoaded()) {
                    GameSnActivity.showProgress();
                    SnHelper.load(new SnAPIHelper.SnAPIHelperListener() {
                        @Override
                        public void onLoadFinished() {
                            GameSnActivity.hideProgress();
                            startVK();
                        }
                    });
                }
                else
                {
                    startVK();
                }
            }
        });

        // Same load-then-share pattern, ending in startTW.
        Twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!SnHelper.isLoaded()) {
                    GameSnActivity.showProgress();
                    SnHelper.load(new SnAPIHelper.SnAPIHelperListener() {
                        @Override
                        public void onLoadFinished() {
                            GameSnActivity.hideProgress();
                            startTW();
                        }
                    });
                }
                else
                {
                    startTW();
                }
            }
        });

        // One listener serves all five pack buttons and maps each button to IabHelper.Purchases
        // indexes 0 to 4, in the order the buttons appear.
        View.OnClickListener BuyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buy = null;
                if(v.getId() == R.id.buy600) {
                    buy = IabHelper.Purchases[0];
                }
                else if(v.getId() == R.id.buy1500) {
                    buy = IabHelper.Purchases[1];
                }
                else if(v.getId() == R.id.buy3000) {
                    buy = IabHelper.Purchases[2];
                }
                else if(v.getId() == R.id.buy6000) {
                    buy = IabHelper.Purchases[3];
                }
                else if(v.getId() == R.id.buy15000) {
                    buy = IabHelper.Purchases[4];
                }
                // The listener is set only on the five buttons below, so buy always holds a
                // product id by this point.
                buyCoins(buy);
            }
        };

        Buy600.setOnClickListener(BuyClickListener);
        Buy1500.setOnClickListener(BuyClickListener);
        Buy3000.setOnClickListener(BuyClickListener);
        Buy6000.setOnClickListener(BuyClickListener);
        Buy15000.setOnClickListener(BuyClickListener);

        // Blocks the buttons and shows progress so nothing can be tapped until the connectivity
        // check reports back.
        BlockButtons();
        GameSnActivity.showProgress();

        // On success the progress display is hidden and the buttons are enabled; on failure the
        // alert from FailedInetConnection closes the dialog.
        InetCheck = new InetConnection(new InetConnection.InternetListener() {
            @Override
            public void onSuccess() {
                GameSnActivity.hideProgress();
                unBlockButtons();
            }

            @Override
            public void onError() {
                GameSnActivity.hideProgress();
                FailedInetConnection();
            }
        }, getContext());
        InetCheck.execute();


        // Restores a pending lock; for example a stored end time 3,723,000 ms ahead restarts the
        // countdown at 01:02:03.
        long DailyBonusTime = GameSnActivity.getSharedPrefs().getLong("DailyBonusTimer", 0);
        long currTime = System.currentTimeMillis();
        if(DailyBonusTime > currTime) {
            long timeToBonus = (DailyBonusTime - currTime);
            startTimer(timeToBonus);
        }
        else
        {
            // When no end time is stored (default 0) or it has passed, the bonus is available and
            // the timer reads zero.
            DailyBonus.setEnabled(true);
            Timer.setText("00:00:00");
        }

        // Billing is set up here so that buyCoins can later check isBillingReady.
        GameSnActivity.initialiseBilling();
        // Hides the share rows whose rewards are already claimed before the layout is shown.
        refreshScreen();
        addToContent(Main);
    }

    /**
     * Reads the activity's helper on every call, so the purchase callback sees its current value,
     * including null.
     */
    private IabHelper getBillingHelper()
    {
        return GameSnActivity.mHelper;
    }

    /**
     * Ticks once per second from the given number of milliseconds down to zero.
     */
    private void startTimer(long timeToCountdown) {
        if(cT != null) {
            cT.cancel();
            cT = null;
        }

        cT = new CountDownTimer(timeToCountdown, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Disables the bonus button on every tick, so the countdown keeps it locked even
                // after unBlockButtons has run.
                DailyBonus.setEnabled(false);
                // Splits the remaining milliseconds into clock fields; for example 3,723,000 ms
                // gives 3723 s, so seconds is 3, minutes is 62 mod 60 = 2 and hours is 1; whole
                // days are dropped by the mod 24.
                int seconds = (int) (millisUntilFinished / 1000) % 60 ;
                int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                int hours   = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
                // Pads each field to two digits, so 1 hour, 2 minutes and 3 seconds reads
                // 01:02:03.
                String Hours = hours + "";
                if(Hours.length()==1)
                    Hours = "0" + Hours;
                String Minutes = minutes + "";
                if(Minutes.length()==1)
                    Minutes = "0" + Minutes;
                String Seconds = seconds + "";
                if(Seconds.length()==1)
                    Seconds = "0" + Seconds;
                Timer.setText(Hours + ":" + Minutes + ":" + Seconds);
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button is enabled again and the display is reset,
                // with no further check against the server.
                DailyBonus.setEnabled(true);
                Timer.setText("00:00:00");
            }
        };
        cT.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown so it does not keep updating views that have left the window.
        if(cT != null) cT.cancel();
    }

    /**
     * Public hook that cancels the connectivity check started in initialize.
     */
    public void stopInetChecking() {
        InetCheck.cancel(false);
    }

    public void FailedInetConnection() {
        // Unlike BlockButtons alone, this also disables the daily bonus even when no lock is
        // pending.
        BlockButtons();
        DailyBonus.setEnabled(false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.internet_connection))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int id) {
                                close();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Both the OK button and any dismissal call close, so the dialog closes however the alert
        // goes away.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                close();
            }
        });
        // Showing a dialog on a finishing activity can fail on its window, so the alert is skipped
        // in that case.
        if(!GameSnActivity.isFinishing())
            alertDialog.show();
    }

    private void BlockButtons() {
        // The bonus button is disabled only while a stored lock is still in the future; otherwise
        // its state is left as it is.
        if(GameSnActivity.getSharedPrefs().getLong("DailyBonusTimer",0)>System.currentTimeMillis())
            DailyBonus.setEnabled(false);
        Buy600.setEnabled(false);
        Buy1500.setEnabled(false);
        Buy3000.setEnabled(false);
        Buy6000.setEnabled(false);
        Buy15000.setEnabled(false);
        Facebook.setEnabled(false);
        VK.setEnabled(false);
        Twitter.setEnabled(false);
    }

    private void unBlockButtons() {
        // Enables the bonus only when the stored end time has passed; the other eight buttons are
        // enabled regardless of share flags.
        if(GameSnActivity.getSharedPrefs().getLong("DailyBonusTimer",0)<System.currentTimeMillis())
            DailyBonus.setEnabled(true);
        Buy600.setEnabled(true);
        Buy1500.setEnabled(true);
        Buy3000.setEnabled(true);
        Buy6000.setEnabled(true);
        Buy15000.setEnabled(true);
        Facebook.setEnabled(true);
        VK.setEnabled(true);
        Twitter.setEnabled(true);
    }

    private void refreshScreen() {
        refreshMain();

        // Each claimed share flag hides its row and disables its button; this is how a claim stays
        // visible across reopenings.
        if(GameSnActivity.getSharedPrefs().getBoolean("FacebookBonus", false)) {
            LayoutFB.setVisibility(LinearLayout.GONE);
            Facebook.setEnabled(false);
        }
        if(GameSnActivity.getSharedPrefs().getBoolean("VKBonus", false)) {
            LayoutVK.setVisibility(LinearLayout.GONE);
            VK.setEnabled(false);
        }
        if(GameSnActivity.getSharedPrefs().getBoolean("TwitterBonus", false)) {
            LayoutTW.setVisibility(LinearLayout.GONE);
            Twitter.setEnabled(false);
        }
    }

    private void buyCoins(String product) {
        // Without billing, the tap only shows a toast and nothing is launched.
        if(!GameSnActivity.isBillingReady()) {
            GameSnActivity.getToast("Purchase requires Google Play Store (billing) on your Android.");
        }
        else
        {
            try {
                // Uses request code 10001; the result comes back through the listener below.
                getBillingHelper().launchPurchaseFlow(GameSnActivity, product, 10001,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                                // Returns without granting anything if the activity no longer has
                                // a billing helper when the result arrives.
                                if (getBillingHelper() == null) return;

                                // User cancellation returns silently; other failures also do
                                // nothing, since only the success branch acts.
                                if(result.getResponse()==IabHelper.IABHELPER_USER_CANCELLED)
                                    return;

                                if (result.isSuccess()) {
                                    // Packs 0 to 4 add 350, 800, 2700, 6500 and 17500 coins; each
                                    // also sets the ADS preference to false.
                                    if(purchase.getSku().equals(IabHelper.Purchases[0])) {
                                        GameSnActivity.setMoney(350);
                                        GameSnActivity.getToast("+350 "+getResources().getString(R.string.coinsSmall));
                                        GameSnActivity.getSharedPrefs().edit().putBoolean("ADS", false).commit();
                                        refreshScreen();
                                    }
                                    else if(purchase.getSku().equals(IabHelper.Purchases[1])) {
                                        GameSnActivity.setMoney(800);
                                        GameSnActivity.getToast("+800 "+getResources().getString(R.string.coinsSmall));
                                        GameSnActivity.getSharedPrefs().edit().putBoolean("ADS", false).commit();
                                        refreshScreen();
                                    }
                                    else if(purchase.getSku().equals(IabHelper.Purchases[2])) {
                                        GameSnActivity.setMoney(2700);
                                        GameSnActivity.getToast("+2700 "+getResources().getString(R.string.coinsSmall));
                                        GameSnActivity.getSharedPrefs().edit().putBoolean("ADS", false).commit();
                                        refreshScreen();
                                    }
                                    else if(purchase.getSku().equals(IabHelper.Purchases[3])) {
                                        GameSnActivity.setMoney(6500);
                                        GameSnActivity.getToast("+6500 "+getResources().getString(R.string.coinsSmall));
                                        GameSnActivity.getSharedPrefs().edit().putBoolean("ADS", false).commit();
                                        refreshScreen();
                                    }
                                    else if(purchase.getSku().equals(IabHelper.Purchases[4])) {
                                        GameSnActivity.setMoney(17500);
                                        GameSnActivity.getToast("+17500 "+getResources().getString(R.string.coinsSmall));
                                        GameSnActivity.getSharedPrefs().edit().putBoolean("ADS", false).commit();
                                        refreshScreen();
                                    }
                                    // Consumes every successful purchase, even one with an
                                    // unmatched SKU, with no listener, so the same pack can be
                                    // bought again.
                                    getBillingHelper().consumeAsync(purchase, null);
                                }
                            }
                        }, "newKey");
            }
            catch(IllegalStateException e){
                // An IllegalStateException from launchPurchaseFlow is reported as a toast asking
                // the user to retry.
                GameSnActivity.getToast("Please retry in a few seconds.");
            }
        }
    }

    private void startFB() {
        // Progress is shown for the whole post and hidden in both callbacks.
        GameSnActivity.showProgress();
        GameSnActivity.getSnAPI().postToWallFB(new SnAPI.SnApiListener() {
            @Override
            public void onSuccess(String result) {
                GameSnActivity.hideProgress();
                // The FacebookBonus flag makes the 100 coins a one-time reward; later successful
                // posts only show a success toast.
                if(!GameSnActivity.getSharedPrefs().getBoolean("FacebookBonus", false)) {
                    LayoutFB.setVisibility(LinearLayout.GONE);
                    Facebook.setEnabled(false);
                    GameSnActivity.getSharedPrefs().edit().putBoolean("FacebookBonus", true).commit();
                    GameSnActivity.setMoney(100);
                    GameSnActivity.getToast("+100 "+getResources().getString(R.string.coinsSmall));
                    refreshScreen();
                }
                else {
                    GameSnActivity.getToast(getResources().getString(R.string.success));
                }
            }

            @Override
            public void onError() {
                GameSnActivity.hideProgress();
                GameSnActivity.getToast(getResources().getString(R.string.snapi_error));
            }
        }, SnHelper.makeMessageFB(true), SnHelper.getGpLink(), SnHelper.getIcon(), null);
    }

    private void startVK() {
        // Mirrors startFB but uses the VK message and icon, the VKBonus flag and one extra true
        // argument.
        GameSnActivity.showProgress();
        GameSnActivity.getSnAPI().postToWallVK(new SnAPI.SnApiListener() {
            @Override
            public void onSuccess(String result) {
                GameSnActivity.hideProgress();
                if(!GameSnActivity.getSharedPrefs().getBoolean("VKBonus", false)) {
                    LayoutVK.setVisibility(LinearLayout.GONE);
                    VK.setEnabled(false);
                    GameSnActivity.getSharedPrefs().edit().putBoolean("VKBonus", true).commit();
                    GameSnActivity.setMoney(100);
                    GameSnActivity.getToast("+100 "+getResources().getString(R.string.coinsSmall));
                    refreshScreen();
                }
                else {
                    GameSnActivity.getToast(getResources().getString(R.string.success));
                }
            }

            @Override
            public void onError() {
                GameSnActivity.hideProgress();
                GameSnActivity.getToast(getResources().getString(R.string.snapi_error));
            }
        }, SnHelper.makeMessageVK(true), SnHelper.getGpLink(), SnHelper.getIconVK(), null, true);
    }

    private void startTW() {
        // Mirrors startFB with the Twitter message and TwitterBonus flag, but shows no progress
        // display around the share.
        GameSnActivity.getSnAPI().shareTW(new SnAPI.SnApiListener() {
            @Override
            public void onSuccess(String result) {
                if(!GameSnActivity.getSharedPrefs().getBoolean("TwitterBonus", false)) {
                    LayoutTW.setVisibility(LinearLayout.GONE);
                    Twitter.setEnabled(false);
                    GameSnActivity.getSharedPrefs().edit().putBoolean("TwitterBonus", true).commit();
                    GameSnActivity.setMoney(100);
                    GameSnActivity.getToast("+100 "+getResources().getString(R.string.coinsSmall));
                    refreshScreen();
                }
                else {
                    GameSnActivity.getToast(getResources().getString(R.string.success));
                }
            }

            @Override
            public void onError() {
                GameSnActivity.getToast(getResources().getString(R.string.snapi_error));
            }
        }, SnHelper.makeMessageTW(true), SnHelper.getGpLink(), SnHelper.getIcon());

    }
}
