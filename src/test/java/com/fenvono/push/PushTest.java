package com.fenvono.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fenvono.emojifootball.GameTest;
import com.fenvono.emojifootball.LoadActivity;
import com.fenvono.emojifootball.MoneyDialog;
import com.fenvono.emojifootball.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends GameTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a GCM message as Google Play services does and runs the service it reaches. */
    private Notification push(String id, String... extras) throws Exception {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("package", app.getPackageName()).putExtra("ID", id).putExtra("PID", "7" + id).putExtra("SALT", "salt" + id);
        for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(gcm);
        idle(0);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Integer.parseInt(id));
    }

    private static Intent target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void eachKindPostsItsNotificationAndReportsReceipt() throws Exception {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.quiz")), store);
        Notification ad = push("1", "ads", "1", "url", "com.example.quiz", "title", "New game", "message", "Try it");
        assertEquals("market://details?id=com.example.quiz", target(ad).getDataString());
        assertEquals("New game", shadowOf(ad).getContentTitle().toString());
        assertEquals(R.drawable.gamelike, ad.getSmallIcon().getResId());
        assertEquals("https://example.com/page", target(push("2", "ads", "1", "url", "https://example.com/page", "gp_link", "false")).getDataString());

        Intent coins = target(push("3", "action", "1", "coins", "25"));
        assertEquals(LoadActivity.class.getName(), coins.getComponent().getClassName());
        assertTrue(coins.getBooleanExtra("CoinsBonus", false));
        assertEquals(73, coins.getIntExtra("PID", 0));
        assertEquals("salt3", coins.getStringExtra("SALT"));
        assertEquals(app.getString(R.string.app_name), shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3)).getContentTitle().toString());

        assertTrue(target(push("4", "action", "2", "level", "1")).getBooleanExtra("LetterBonus", false));
        assertNull("not the player's level", push("5", "action", "2", "level", "9"));
        assertTrue(target(push("6", "action", "3")).getBooleanExtra("ShowDailyBonus", false));
        assertNull("no coins", push("7", "action", "1", "coins", "0"));
        waitFor(() -> stub("log").contains("type=5&pid=76&salt=salt6"));
    }

    @Test
    public void noNotificationWhenPushIsOffOrForAnotherApp() throws Exception {
        start.getSharedPrefs().edit().putBoolean("PUSH", false).commit();
        assertNull(push("1", "action", "3"));
        start.getSharedPrefs().edit().putBoolean("PUSH", true).commit();
        assertNull(push("2", "action", "3", "package", "com.example.other"));
        assertTrue(push("3", "action", "3") != null);
    }

    @Test
    public void dismissingReportsAndTappingACoinsPushCreditsOnce() throws Exception {
        Notification coins = push("8", "action", "1", "coins", "25");
        coins.deleteIntent.send();
        idle(0);
        waitFor(() -> stub("log").contains("type=7&pid=78&salt=salt8"));

        LoadActivity opened = Robolectric.buildActivity(LoadActivity.class, target(coins)).setup().get();
        assertEquals(192, opened.getMoney());
        waitFor(() -> stub("log").contains("type=6&pid=78&salt=salt8"));
        LoadActivity again = Robolectric.buildActivity(LoadActivity.class, target(coins)).setup().get();
        assertEquals(192, again.getMoney());

        LoadActivity bonus = Robolectric.buildActivity(LoadActivity.class, target(push("9", "action", "3"))).setup().get();
        idle(500);
        assertTrue(bonus.findViewById(R.id.dialog).isShown());
        assertTrue(((android.view.ViewGroup) bonus.findViewById(R.id.dialog)).getChildAt(0) instanceof MoneyDialog);
    }
}
