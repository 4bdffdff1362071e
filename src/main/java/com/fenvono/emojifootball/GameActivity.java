/*
 * Base activity that the game's screens share: its preferences wrapper and the puzzle database are
 * made on first use and kept for the life of the activity instance. Coins and per-league values
 * live in the preferences, with the league number appended to the key, e.g. LEVEL2. MainView is
 * set only when a subclass uses setContentView with a layout id, and AnimRunning is a plain flag
 * that subclasses set and check themselves.
 */
package com.fenvono.emojifootball;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvono.adsapi.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Base of the game's screens: the game's preferences, coins, levels, the puzzle database and the
 * animation flag that blocks input.
 */
public class GameActivity extends Activity {
    /** The content root; GameConfig.getCoords measures from it. */
    protected View MainView;
    private SharedPreferences SharedPrefs;
    private SQLiteDatabase DB;
    private boolean AnimRunning;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The first child of android.R.id.content is the root of the inflated layout;
        // setContentView(View) is not overridden, so it leaves MainView unset.
        MainView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    public SharedPreferences getSharedPrefs() {
        // Made once, so every read and write of this activity goes through the same wrapper over
        // the default preferences.
        if (SharedPrefs == null)
            SharedPrefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
        return SharedPrefs;
    }

    public int getMoney() {
        // 167 coins when nothing has been stored yet.
        return getSharedPrefs().getInt("MONEY", 167);
    }

    /** Adds to the coins; a negative value takes them. */
    public void setMoney(int add) {
        // Read then write; e.g. with 167 stored, setMoney(-20) commits 147.
        getSharedPrefs().edit().putInt("MONEY", getMoney() + add).commit();
    }

    public int getLevel(int type) {
        return getSharedPrefs().getInt("LEVEL" + type, 0);
    }

    public int getNowID(int type) {
        return getSharedPrefs().getInt("NOW_ID" + type, 0);
    }

    public boolean isVibroActive() {
        return getSharedPrefs().getBoolean("VIBRATION", true);
    }

    public boolean isSoundActive() {
        return getSharedPrefs().getBoolean("SOUND", true);
    }

    public boolean isPushActive() {
        return getSharedPrefs().getBoolean("PUSH", true);
    }

    public boolean isAdsActive() {
        return getSharedPrefs().getBoolean("ADS", true);
    }

    public SQLiteDatabase getDB() {
        // Opening the helper runs PuzzleDB.onCreate when emoji.db does not exist yet; the opened
        // database is kept in DB.
        if (DB == null) DB = new PuzzleDB(this).getReadableDatabase();
        return DB;
    }

    /** The number of puzzles in league type. */
    public int getLevelCount(int type) {
        // Counts rows whose liga equals type, passed as a text argument.
        return (int) DatabaseUtils.queryNumEntries(getDB(), "emoji", "liga=?", new String[]{Integer.toString(type)});
    }

    public boolean isAnimRunning() {
        return AnimRunning;
    }

    public void setAnim(boolean running) {
        AnimRunning = running;
    }

    public void getToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void setHWenable() {
        // Mask and flag are the same, so this only switches hardware acceleration on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /** The banner goes once ads are switched off. */
    protected void refreshScreen() {
        View ad = findViewById(R.id.adView);
        // Only ever hides the banner; nothing here shows it again.
        if (ad != null && !isAdsActive()) ad.setVisibility(View.GONE);
    }

    /** The puzzle table emoji(_id, answer, images, liga, first), made from assets/emoji.sql. */
    private static class PuzzleDB extends SQLiteOpenHelper {
        private final Context ctx;

        PuzzleDB(Context context) {
            // onCreate runs only when emoji.db does not exist, and onUpgrade does nothing, so the
            // table is filled once on each device.
            super(context, "emoji.db", null, 1);
            ctx = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getAssets().open("emoji.sql"), "UTF-8"));
                // Each non-blank line is run as one statement, so every statement in emoji.sql
                // must fit on a single line.
                for (String line = in.readLine(); line != null; line = in.readLine())
                    if (!line.trim().isEmpty()) db.execSQL(line);
                in.close();
            } catch (IOException e) {
                // A missing or unreadable asset turns into an unchecked exception, so the database
                // open fails.
                throw new IllegalStateException("assets/emoji.sql", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
