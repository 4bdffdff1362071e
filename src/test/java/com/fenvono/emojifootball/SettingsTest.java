package com.fenvono.emojifootball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends GameTest {

    @Test
    public void togglesAreStoredAndResetClearsProgress() {
        start.getSharedPrefs().edit().putInt("MONEY", 900).putInt("LEVEL2", 2).putInt("NOW_ID2", 5)
                .putString("DeprecatedID2", "4, 5").putBoolean("END_GAME2", true).putBoolean("VKBonus", true).commit();
        start.findViewById(R.id.settings).performClick();
        View settings = dialog(start);
        assertTrue(settings instanceof SettingsDialog);
        for (int id : new int[]{R.id.vibration, R.id.sound, R.id.push}) settings.findViewById(id).performClick();
        assertFalse(start.isVibroActive());
        assertFalse(start.isSoundActive());
        assertFalse(start.isPushActive());
        settings.findViewById(R.id.push).performClick();
        assertTrue(start.isPushActive());

        settings.findViewById(R.id.reset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(dialog(start));
        assertEquals(167, start.getMoney());
        assertEquals(0, start.getLevel(2));
        assertEquals(0, start.getNowID(2));
        assertEquals("", start.getSharedPrefs().getString("DeprecatedID2", null));
        assertFalse(start.getSharedPrefs().getBoolean("VKBonus", true));
        assertEquals("167", button(start, R.id.money).getText().toString());
        assertTrue(((android.view.ViewGroup) start.findViewById(R.id.leagues)).getChildAt(1).isEnabled());
        assertFalse("the toggles stay", start.isSoundActive());
    }

    @Test
    public void preferencesAreObscuredAndReadBack() {
        start.getSharedPrefs().edit().putInt("MONEY", 1234).putBoolean("SOUND", false).putLong("DailyBonusTimer", 5000000000L)
                .putString("Letters1", "A,B, ").commit();
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(start);
        assertFalse(plain.getString("MONEY", "").contains("1234"));
        assertFalse(plain.getString("Letters1", "").contains("A,B"));
        GameActivity other = org.robolectric.Robolectric.buildActivity(LevelActivity.class).get();
        assertEquals(1234, other.getMoney());
        assertFalse(other.isSoundActive());
        assertEquals(5000000000L, other.getSharedPrefs().getLong("DailyBonusTimer", 0));
        assertEquals("A,B, ", other.getSharedPrefs().getString("Letters1", null));
        assertEquals(7, other.getSharedPrefs().getInt("absent", 7));
    }
}
