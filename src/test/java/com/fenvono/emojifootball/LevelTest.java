/*
 * Tests of the level screen as a player meets it: the league list and coin count, how tapped
 * letters fill and leave the slots, how the board and hints survive reopening, the make-up of the
 * letter grid, paying for a right answer, the end of a league, the reaction to wrong answers and
 * the costs of both hints. All coin checks start from 167 unless a test seeds MONEY, and the costs
 * follow from the asserted balances: a right answer pays 10, hint one costs 60 and hint two costs
 * 90.
 */
package com.fenvono.emojifootball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class LevelTest extends GameTest {

    private static String reversed(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    /**
     * Fails unless the newest alert shows exactly the given string resource, so a test never
     * presses buttons on the wrong alert.
     */
    private static AlertDialog alert(int message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(alert.getContext().getString(message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        return alert;
    }

    @Test
    public void startListsTheLeaguesAndTheCoins() {
        // 167 coins is the starting balance with fresh preferences.
        assertEquals("167", button(start, R.id.money).getText().toString());
        LevelActivity level = openLeague(3);
        assertEquals(3, level.getIntent().getIntExtra("TYPE", 0));
        assertFalse(level.isFinishing());
        assertEquals("1", ((TextView) level.findViewById(R.id.level)).getText().toString());

        // Once the level screen is gone, its hint pulse no longer posts itself every 10 seconds.
        levelCtl.pause().stop().destroy();
        idle(20000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void lettersFillTheFirstEmptySlotAndTheBoardIsKept() {
        LevelActivity level = openLeague(1);
        String answer = answer(level, 1);
        String blank = answer.replaceAll(".", " ");
        // Tapping the second letter first shows that a letter goes to the first empty slot: for an
        // answer GOAL the board reads "OG  ".
        tap(level, answer.charAt(1));
        tap(level, answer.charAt(0));
        assertEquals("" + answer.charAt(1) + answer.charAt(0) + blank.substring(2), slots(level));
        // Tapping slot 10 gives its letter back, leaving " G  " in the example.
        button(level, 10).performClick();
        assertEquals(" " + answer.charAt(0) + blank.substring(2), slots(level));
        // The returned letter refills slot 0, the first empty one.
        tap(level, answer.charAt(1));
        assertEquals("" + answer.charAt(1) + answer.charAt(0) + blank.substring(2), slots(level));

        // finishHim(null) closes the level; reopening the league must show the same puzzle and
        // board.
        level.finishHim(null);
        assertTrue(level.isFinishing());
        LevelActivity again = openLeague(1);
        assertEquals(answer, answer(again, 1));
        assertEquals("" + answer.charAt(1) + answer.charAt(0) + blank.substring(2), slots(again));
        // The restored slot still gives its letter back, to a button that shows it again.
        button(again, 11).performClick();
        // Slot 11 held answer[0]; after it is tapped only answer[1] in slot 0 remains.
        assertEquals(answer.charAt(1) + blank.substring(1), slots(again));
        tap(again, answer.charAt(0));
        assertEquals("" + answer.charAt(1) + answer.charAt(0) + blank.substring(2), slots(again));
    }

    @Test
    public void theLetterGridHoldsTheAnswerAndDistinctFillers() {
        // Adds a 13-letter puzzle as row 99 and marks puzzle 1 of league 1 as used; the asserted
        // answer shows the new row is the one loaded.
        start.getDB().execSQL("INSERT INTO emoji VALUES (99, 'ABCDEFGHIJKLM', '⚽', 1, 1)");
        start.getSharedPrefs().edit().putString("DeprecatedID1", "1").commit();
        LevelActivity level = openLeague(1);
        assertEquals("ABCDEFGHIJKLM", answer(level, 1));
        StringBuilder letters = new StringBuilder();
        for (int id = 50; button(level, id) != null; id++) letters.append(button(level, id).getText());
        // 13 letters and two fillers make 15, rounded up to an even 16.
        assertEquals(16, letters.length());
        String rest = letters.toString();
        // Removing one copy of each answer letter leaves the fillers: 16 minus 13 is 3.
        for (char c : "ABCDEFGHIJKLM".toCharArray()) rest = rest.replaceFirst("" + c, "");
        assertEquals(3, rest.length());
        // The three fillers are distinct and all from N to Z, so none repeats an answer letter.
        assertEquals(3, rest.chars().distinct().count());
        assertTrue(rest.matches("[N-Z]+"));

        LevelActivity short1 = openLeague(2);
        int count = 0;
        while (button(short1, 50 + count) != null) count++;
        // League 2's puzzle fills a grid of 14 letter buttons.
        assertEquals(14, count);
    }

    @Test
    public void aRightAnswerPaysLevelsUpAndNextLoadsAnUnusedPuzzle() {
        LevelActivity level = openLeague(1);
        int first = level.getNowID(1);
        assertEquals("a first puzzle comes first", 1, first);
        type(level, answer(level, 1));
        // 167 plus the reward of 10 gives 177, and the league's level moves to 1.
        assertEquals(177, level.getMoney());
        assertEquals(1, level.getLevel(1));
        Button next = (Button) level.findViewById(R.id.nextBut);
        assertTrue(next.isShown());
        // Next appears at once, but the test idles 3 s before tapping it and 1 s after.
        idle(3000);
        next.performClick();
        idle(1000);
        int second = level.getNowID(1);
        assertNotEquals(first, second);
        assertFalse(next.isShown());
        // The board is cleared to as many empty slots as the new answer has letters.
        assertEquals(answer(level, 1).replaceAll(".", " "), slots(level));
        assertEquals("2", ((TextView) level.findViewById(R.id.level)).getText().toString());
    }

    @Test
    public void theLastPuzzleOfALeagueEndsIt() {
        // Puzzles 1 and 3 are marked used, so puzzle 2 is loaded, and solving it ends league 1.
        start.getSharedPrefs().edit().putString("DeprecatedID1", "1, 3").commit();
        LevelActivity level = openLeague(1);
        assertEquals(2, level.getNowID(1));
        type(level, answer(level, 1));
        assertTrue(level.getSharedPrefs().getBoolean("END_GAME1", false));
        idle(3000);
        level.findViewById(R.id.nextBut).performClick();
        idle(1000);
        assertTrue(level.isFinishing());
        startCtl.pause().resume();
        // After returning to the start screen, the ended league's button is disabled.
        assertFalse(((android.view.ViewGroup) start.findViewById(R.id.leagues)).getChildAt(0).isEnabled());
    }

    @Test
    public void aWrongAnswerBlinksAndTheSecondAsksFriends() {
        LevelActivity level = openLeague(1);
        String wrong = reversed(answer(level, 1));
        type(level, wrong);
        idle(100);
        // The slots blink red and are white again within about a second; no coins are taken and no
        // dialog opens.
        assertEquals(Color.RED, button(level, 10).getCurrentTextColor());
        idle(1000);
        assertEquals(Color.WHITE, button(level, 10).getCurrentTextColor());
        assertEquals(167, level.getMoney());
        assertNull(dialog(level));

        // Emptying slot 0 and tapping the same letter back submits the same wrong answer a second
        // time, which opens the friends dialog.
        button(level, 10).performClick();
        tap(level, wrong.charAt(0));
        idle(1000);
        assertTrue(dialog(level) instanceof SnApiDialog);
    }

    @Test
    public void hintOnePlacesAGreenLetterAndIsKept() {
        LevelActivity level = openLeague(1);
        String answer = answer(level, 1);
        level.findViewById(R.id.hint1).performClick();
        alert(R.string.hint_one).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        // Hint one costs 60: 167 minus 60 leaves 107.
        assertEquals(107, level.getMoney());
        String board = slots(level);
        // Exactly one slot must be filled; otherwise placed is -1 and the charAt below throws.
        int placed = board.trim().length() == 1 ? board.indexOf(board.trim()) : -1;
        assertEquals(answer.charAt(placed), board.charAt(placed));
        assertEquals(Color.GREEN, button(level, 10 + placed).getCurrentTextColor());

        level.finishHim(null);
        LevelActivity again = openLeague(1);
        // Reopening restores both the placed letter and its green colour.
        assertEquals(board, slots(again));
        assertEquals(Color.GREEN, button(again, 10 + placed).getCurrentTextColor());
    }

    @Test
    public void hintOneWithoutCoinsOffersTheCoinsDialog() {
        // 59 coins is one short of the 60 that hint one costs.
        start.getSharedPrefs().edit().putInt("MONEY", 59).commit();
        LevelActivity level = openLeague(1);
        level.findViewById(R.id.hint1).performClick();
        AlertDialog noMoney = alert(R.string.no_money);
        // The no-money alert offers only its positive button, which opens the coins dialog and
        // charges nothing.
        assertFalse(noMoney.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        noMoney.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(dialog(level) instanceof MoneyDialog);
        assertEquals(59, level.getMoney());
    }

    @Test
    public void hintTwoClearsWrongLettersOncePerLevel() {
        start.getSharedPrefs().edit().putInt("MONEY", 300).commit();
        LevelActivity level = openLeague(1);
        String answer = answer(level, 1);
        char filler = 0;
        // Keeps the last button letter not in the answer, then taps it into the first slot.
        for (int id = 50; button(level, id) != null; id++) {
            String t = button(level, id).getText().toString();
            if (answer.indexOf(t) < 0) filler = t.charAt(0);
        }
        tap(level, filler);
        level.findViewById(R.id.hint2).performClick();
        alert(R.string.hint_two).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Hint two costs 90: 300 minus 90 leaves 210; it empties the board and disables every
        // filler button.
        assertEquals(210, level.getMoney());
        assertEquals(answer.replaceAll(".", " "), slots(level));
        for (int id = 50; button(level, id) != null; id++) {
            Button b = button(level, id);
            if (b.isEnabled()) assertTrue(answer.contains(b.getText()));
        }
        // The hint button is disabled once used in this level.
        assertFalse(level.findViewById(R.id.hint2).isEnabled());

        // Calling hintClick directly again shows the already-used alert and charges nothing.
        level.hintClick(level.findViewById(R.id.hint2));
        alert(R.string.hint_used).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(210, level.getMoney());
    }
}
