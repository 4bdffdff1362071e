/*
 * Base class for the game's Robolectric tests: before each test it grants the needed permissions
 * and builds the launcher screen through setup. Tests then reach levels by clicking league
 * buttons, and drive the board by view id: answer slots are numbered from 10 and letter buttons
 * from 50, each run read until findViewById returns null. Answers come straight from the game's
 * database, so tests work for whichever puzzle is loaded. Work off the main thread is awaited by
 * idling the paused main looper while sleeping in real time.
 */
package com.fenvono.emojifootball;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the game as the launcher does and plays it through its own screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Kept so tests can pause, resume or reconfigure the start screen after leaving a level.
     */
    protected ActivityController<LoadActivity> startCtl;
    protected LoadActivity start;
    /**
     * Set by openLeague to the controller of the last opened level.
     */
    protected ActivityController<LevelActivity> levelCtl;

    @Before
    public void launch() {
        // Granted before the screen is built, since setup runs its creation at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        startCtl = Robolectric.buildActivity(LoadActivity.class).setup();
        start = startCtl.get();
    }

    /** Taps the button of league type on the start screen and opens the level it starts. */
    protected LevelActivity openLeague(int type) {
        ((ViewGroup) start.findViewById(R.id.leagues)).getChildAt(type - 1).performClick();
        // The league click must start exactly the level activity; getNextStartedActivity pops that
        // intent, which is then built and set up with it.
        levelCtl = Robolectric.buildActivity(LevelActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        LevelActivity level = levelCtl.get();
        // idle(0) runs only the tasks already due.
        idle(0);
        return level;
    }

    protected static void idle(long ms) {
        // Advances the main looper's virtual clock by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main thread until the condition holds, for work on other threads and servers. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of 50 ms virtual plus 50 ms real time, about 10 s of each, stopping as
        // soon as the condition holds; the final check fails the test if it never did.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue("waited in vain", condition.call());
    }

    /** Asks the stand-in server (stubs/StubServer.java) at one of its /stub/ addresses. */
    protected static String stub(String what) throws Exception {
        // Each call opens a new connection to localhost and reads the whole body as UTF-8.
        try (java.io.InputStream in = new java.net.URL("http://localhost/stub/" + what).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    protected static String answer(GameActivity game, int type) {
        // Looks up the answer of the league's current puzzle by its id; the first column of the
        // first row is returned.
        Cursor c = game.getDB().rawQuery("SELECT answer FROM emoji WHERE _id=?", new String[]{"" + game.getNowID(type)});
        c.moveToFirst();
        String answer = c.getString(0);
        c.close();
        return answer;
    }

    protected static Button button(Activity a, int id) {
        return (Button) a.findViewById(id);
    }

    /** Taps the first visible letter button with this letter. */
    protected static void tap(LevelActivity level, char letter) {
        // Letter buttons have consecutive ids from 50; disabled ones are skipped, so a repeated
        // letter takes the next unused copy.
        for (int id = 50; button(level, id) != null; id++) {
            Button b = button(level, id);
            if (b.isEnabled() && b.getText().toString().equals("" + letter)) {
                b.performClick();
                return;
            }
        }
        // Fails when no enabled button carries the letter.
        throw new AssertionError("no letter " + letter);
    }

    protected static void type(LevelActivity level, String word) {
        for (char c : word.toCharArray()) tap(level, c);
    }

    /** The text in the answer slots, " " for an empty one. */
    protected static String slots(LevelActivity level) {
        StringBuilder s = new StringBuilder();
        // Slots have consecutive ids from 10; an empty slot becomes a space, so the string is as
        // long as the answer.
        for (int id = 10; button(level, id) != null; id++) {
            String t = button(level, id).getText().toString();
            s.append(t.isEmpty() ? " " : t);
        }
        return s.toString();
    }

    protected static View dialog(Activity a) {
        ViewGroup d = a.findViewById(R.id.dialog);
        // The first child of the dialog container when it is visible and non-empty, otherwise
        // null; tests check its class to know which dialog is open.
        return d.getVisibility() == View.VISIBLE && d.getChildCount() > 0 ? d.getChildAt(0) : null;
    }
}
