/*
 * onCreate inflates the start screen, puts the shared header into its frame, creates the ads
 * object when ads are on, then handles the launch intent. onResume rebuilds the coin count and the
 * league buttons each time and calls ads.show() after returning from a league. The dialog
 * container holds at most one GameDialog, and closing it refreshes the screen.
 */
package com.fenvono.emojifootball;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvono.adsapi.Ads;
import com.fenvono.adsapi.InetConnection;

/**
 * The start screen: coins, settings and one button per league. Opened from a notification it
 * credits a coins push, opens the coins dialog for a daily bonus push and reports the opening.
 */
public class LoadActivity extends GameSnActivity {
    private LinearLayout Dialog;
    private LinearLayout Leagues;
    private Button Money;
    private Ads ads;
    private boolean LevelOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load);
        Dialog = (LinearLayout) findViewById(R.id.dialog);
        // Hidden until dialogClick puts a dialog in it.
        Dialog.setVisibility(View.GONE);
        Leagues = (LinearLayout) findViewById(R.id.leagues);
        View spoiler = getLayoutInflater().inflate(R.layout.spoiler, null);
        ((FrameLayout) findViewById(R.id.spoiler)).addView(spoiler);
        // The coins button in the header; onPush may tap it in code.
        Money = (Button) spoiler.findViewById(R.id.money);
        ((TextView) spoiler.findViewById(R.id.level)).setText(R.string.app_name);

        // Made only when ads are on at creation; onResume checks the flag again before showing.
        if (isAdsActive()) ads = new Ads(this);
        onPush(getIntent());
    }

    private void onPush(Intent intent) {
        // A nonzero PID means the screen was opened from a push, and the opening is reported to
        // the push server with the SALT extra.
        int pid = intent.getIntExtra("PID", 0);
        if (pid != 0)
            InetConnection.postToServer(this, "https://api.push-service.example/server/android/push_handler.php", null, "type=6&pid=" + pid + "&salt=" + intent.getStringExtra("SALT"), "Example PUSH API");
        // The pending bonus is zeroed before crediting, so each bonus counts once; e.g. CoinsBonus
        // 50 with 167 coins gives 217 and a "+50" toast.
        int coins = getSharedPrefs().getInt("CoinsBonus", 0);
        if (intent.getBooleanExtra("CoinsBonus", false) && coins > 0) {
            getSharedPrefs().edit().putInt("CoinsBonus", 0).commit();
            setMoney(coins);
            getToast("+" + coins + " " + getString(R.string.coinsSmall));
        }
        // Taps the coins button in code, which runs its click handler.
        if (intent.getBooleanExtra("ShowDailyBonus", false)) Money.performClick();
    }

    @Override
    protected void refreshScreen() {
        super.refreshScreen();
        // Also runs when a dialog's onRefreshMain fires, so coins bought there show at once.
        Money.setText(Integer.toString(getMoney()));
        Leagues.removeAllViews();
        // Distinct liga values in ascending order, giving one button for each league.
        Cursor leagues = getDB().query(true, "emoji", new String[]{"liga"}, null, null, null, null, "liga", null);
        for (leagues.moveToFirst(); !leagues.isAfterLast(); leagues.moveToNext()) {
            final int type = leagues.getInt(0);
            Button league = new Button(this);
            // Example: league 2 at level 5 of 30 puzzles shows the league string then "  5/30".
            league.setText(getString(R.string.league, type) + "  " + getLevel(type) + "/" + getLevelCount(type));
            // A league with no puzzle left is over.
            league.setEnabled(!getSharedPrefs().getBoolean("END_GAME" + type, false));
            league.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Marks that a league screen was opened so onResume can show ads on return.
                    LevelOpened = true;
                    startActivity(new Intent(LoadActivity.this, LevelActivity.class).putExtra("TYPE", type));
                }
            });
            Leagues.addView(league);
        }
        leagues.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshScreen();
        // The flag is cleared on every resume, so ads show only after a visit to a league.
        if (LevelOpened && ads != null && isAdsActive()) ads.show();
        LevelOpened = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ads != null) ads.onChangeOrientation();
    }

    /** The coins and settings buttons open their dialog, or close the open one. */
    public void dialogClick(View v) {
        // While a dialog is showing, either button closes it instead of opening another.
        if (Dialog.isShown()) {
            closeDialog();
            return;
        }
        GameDialog dg;
        // The settings button gets SettingsDialog; any other view gets the coins dialog.
        if (v.getId() == R.id.settings)
            dg = new SettingsDialog(this, getString(R.string.settings), 0);
        else
            dg = new MoneyDialog(this, getString(R.string.coins), R.drawable.img_buy4x);
        dg.setCallback(new GameDialog.DialogCallback() {
            public void onClose() {
                closeDialog();
            }

            public void onRefreshMain() {
                refreshScreen();
            }
        });
        Dialog.addView(dg);
        Dialog.setVisibility(View.VISIBLE);
    }

    private void closeDialog() {
        // Removing the views drops the dialog; the refresh picks up any changed coins.
        Dialog.removeAllViews();
        Dialog.setVisibility(View.GONE);
        refreshScreen();
    }
}
