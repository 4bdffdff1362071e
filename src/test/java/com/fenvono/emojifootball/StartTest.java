package com.fenvono.emojifootball;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsCoinsAndLeagues() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<LoadActivity> c = Robolectric.buildActivity(LoadActivity.class).setup();
        LoadActivity a = c.get();
        assertEquals("167", ((Button) a.findViewById(R.id.money)).getText().toString());
        LinearLayout leagues = a.findViewById(R.id.leagues);
        assertEquals(6, leagues.getChildCount());
        leagues.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("TYPE", 0));
        LevelActivity level = Robolectric.buildActivity(LevelActivity.class, next).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, level.isFinishing());
    }
}
