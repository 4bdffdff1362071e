/*
 * Robolectric tests of the ad dialog that appears when the player returns from a level to the
 * start screen, and of the interstitial shown between puzzles. Returning is simulated by clicking
 * a league, discarding the started level and pausing and resuming the start screen. Ad shows and
 * clicks are checked by counting request strings in the text returned by stub("log"), and because
 * loading and reporting happen off the main thread, each check polls with waitFor or mixes looper
 * idling with real sleeps. The interstitial test reads the shown counter on InterstitialAd, taking
 * differences from a baseline since the counter is static.
 */
package com.fenvono.emojifootball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenvono.adsapi.AdsDialog;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends GameTest {

    /** Opens a league and comes back to the start screen. */
    private void backFromLevel() {
        ((ViewGroup) start.findViewById(R.id.leagues)).getChildAt(0).performClick();
        // Pops the level intent from the started-activity queue, so a later getNextStartedActivity
        // sees only what the ad itself starts, such as its link.
        shadowOf(start).getNextStartedActivity();
        // The resume is where the start screen may show an ad.
        startCtl.pause().resume();
    }

    /** Comes back from a level and waits for the ad that shows. */
    private AdsDialog showAd() throws Exception {
        // Captured before returning, so an ad shown earlier cannot satisfy the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        backFromLevel();
        return shownAd(before);
    }

    private static AdsDialog shownAd(final Dialog before) throws Exception {
        // The new dialog must differ from before and be showing; a dialog created but not shown
        // does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // Throws ClassCastException if the newest dialog is anything other than an AdsDialog.
        return (AdsDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search in child order, returning the first view of the type or null, so only the
     * first ImageButton or ImageView in the tree is ever found.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static int count(String text) throws Exception {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts;
        // pieces minus one is the count, as "aXbX" split on X gives three pieces, two matches.
        return stub("log").split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void theAdShowsAsItsSkipAllowsAndNeverPastItsCap() throws Exception {
        // As in play, the ad has arrived by the time the player comes back from a level.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 50 ms looper time plus 50 ms real time, about 1.5 s of each, let
            // the ad load in the background before the first return.
            idle(50);
            Thread.sleep(50);
        }
        // Baseline, since the log spans earlier activity.
        int hits = count("adID=1&hints=1");
        boolean[] shown = new boolean[7];
        for (int i = 0; i < shown.length; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            backFromLevel();
            // Rounds 0, 2 and 4 expect an ad and close it; rounds 1, 3 and 5 fall on a skip, and
            // round 6 is past the cap of three.
            if (i % 2 == 0 && i < 6) {
                AdsDialog ad = shownAd(before);
                // The first ImageButton in the ad is its close control; closing is needed before
                // the next round can show another ad.
                find(ad.getWindow().getDecorView(), ImageButton.class).performClick();
                assertFalse(ad.isShowing());
            } else {
                // No ad is expected, so the round just gives a wrongly shown one 300 ms of real
                // and looper time to appear.
                Thread.sleep(300);
                idle(300);
            }
            shown[i] = ShadowDialog.getLatestDialog() != before;
        }
        // Ad 1 skips one call in two and may be shown three times.
        assertArrayEquals(new boolean[]{true, false, true, false, true, false, false}, shown);
        // Each of the three shows adds one such request to the log.
        waitFor(() -> count("adID=1&hints=1") == hits + 3);
    }

    @Test
    public void tappingTheAdReportsAClickAndOpensItsLink() throws Exception {
        AdsDialog ad = showAd();
        int clicks = count("adID=1&clicks=1");
        // The first ImageView is the ad's picture; tapping it closes the ad and starts the link
        // activity.
        find(ad.getWindow().getDecorView(), ImageView.class).performClick();
        assertFalse(ad.isShowing());
        Intent link = shadowOf(start).getNextStartedActivity();
        // The link opens as an ACTION_VIEW intent to the store page asserted here.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.quiz", link.getDataString());
        // The click report is sent asynchronously, so the count is polled.
        waitFor(() -> count("adID=1&clicks=1") == clicks + 1);
    }

    @Test
    public void rotationShowsTheShownAdAgainAndFetchesAnotherOtherwise() throws Exception {
        AdsDialog portrait = showAd();
        // Baseline of landscape requests, taken while the portrait ad is showing.
        int landscapeAsked = count("ort=1");
        RuntimeEnvironment.setQualifiers("+land");
        startCtl.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // shownAd waits for a dialog other than the portrait one, which must by then be dismissed.
        AdsDialog landscape = shownAd(portrait);
        assertFalse(portrait.isShowing());
        assertTrue(count("ort=1") > landscapeAsked);
        // Closing it leaves no ad showing, so the rotation back asks for a portrait ad without
        // showing a new dialog.
        find(landscape.getWindow().getDecorView(), ImageButton.class).performClick();

        int portraitAsked = count("ort=0");
        RuntimeEnvironment.setQualifiers("+port");
        startCtl.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        waitFor(() -> count("ort=0") > portraitAsked);
        // The latest dialog is still the closed landscape ad, so the portrait fetch showed
        // nothing.
        assertSame(landscape, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theInterstitialShowsEveryThirdLevelOnlyWithAdsOn() {
        // Seeds the level counters of leagues 1 and 2 at 2; with this seed only the third Next of
        // league 1 shows an interstitial.
        start.getSharedPrefs().edit().putInt("LEVEL1", 2).putInt("LEVEL2", 2).commit();
        int before = InterstitialAd.shown;
        LevelActivity level = openLeague(1);
        assertArrayEquals(new int[]{0, 0, 1}, solveThree(level, 1, before));
        assertTrue(level.isFinishing());

        // ADS set to false hides the banner and suppresses every interstitial for league 2.
        start.getSharedPrefs().edit().putBoolean("ADS", false).commit();
        before = InterstitialAd.shown;
        level = openLeague(2);
        assertEquals(View.GONE, level.findViewById(R.id.adView).getVisibility());
        assertArrayEquals(new int[]{0, 0, 0}, solveThree(level, 2, before));
    }

    /** Solves three puzzles in a row; after each Next, how many interstitials were shown. */
    private static int[] solveThree(LevelActivity level, int type, int before) {
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            type(level, answer(level, type));
            // Idles 3 s before Next and 1 s after, as the level tests do, so the screen's delayed
            // steps run.
            idle(3000);
            level.findViewById(R.id.nextBut).performClick();
            idle(1000);
            // Counts are cumulative from before, so {0, 0, 1} means one interstitial, after the
            // third Next.
            seen[i] = InterstitialAd.shown - before;
        }
        return seen;
    }
}
