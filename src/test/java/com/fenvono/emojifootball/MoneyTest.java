/*
 * Tests of the coins dialog and what it pays for: its buttons unlock once the server check
 * answers, an offline check closes it through an alert, the daily bonus pays once and then counts
 * down, the store sells coins only when paid, and share texts come from the server or from set
 * defaults. Network state is switched with stub("offline") and stub("online"), always restored in
 * a finally block so later tests run online. Billing is simulated by registering a
 * StubBillingStore binder for the store's bind intent before a level opens, so the level's billing
 * setup finds a service.
 */
package com.fenvono.emojifootball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StubBillingStore;
import com.fenvono.util.IabHelper;
import com.fenvono.util.SnAPIHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoneyTest extends GameTest {

    /**
     * Opens the dialog through the money button and waits for buy600 to be enabled, which happens
     * once the online check has answered.
     */
    private static MoneyDialog openCoins(GameActivity screen) throws Exception {
        screen.findViewById(R.id.money).performClick();
        idle(500);
        final MoneyDialog coins = (MoneyDialog) dialog(screen);
        waitFor(() -> coins.findViewById(R.id.buy600).isEnabled());
        return coins;
    }

    /**
     * The ResolveInfo makes IabHelper's queryIntentServices find a service; the second shadow call
     * hands the store's binder to bindService for the same intent.
     */
    private static StubBillingStore installStore() {
        Application app = RuntimeEnvironment.getApplication();
        StubBillingStore store = new StubBillingStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    @Test
    public void onlineTheButtonsUnlockAndTheCheckReportsTheBaseFields() throws Exception {
        MoneyDialog coins = openCoins(start);
        for (int id : new int[]{R.id.daily_bonus, R.id.buy15000, R.id.facebook, R.id.vk, R.id.twitter})
            assertTrue(coins.findViewById(id).isEnabled());
        // Waits for the check request in the log, then the (?s) regex keeps only the query text
        // after the request path, up to the end of its line.
        waitFor(() -> stub("log").contains("api.gamelikeapps.com /server/android/main.php"));
        String report = stub("log").replaceAll("(?s).*api.gamelikeapps.com /server/android/main.php ([^\\n]*).*", "$1");
        // The query must carry a language, this package, version 1 and a 36-character device id of
        // hex digits and hyphens.
        assertTrue(report, report.matches("lang=[a-z]+&package=com\\.fenvono\\.emojifootball&version=1&deviceID=[-0-9a-f]{36}"));
    }

    @Test
    public void offlineTheAlertClosesTheDialog() throws Exception {
        // Switched offline before the click, so the check fails from its first request.
        stub("offline");
        try {
            start.findViewById(R.id.money).performClick();
            assertTrue(dialog(start) instanceof MoneyDialog);
            waitFor(() -> start.getString(R.string.internet_connection).equals(
                    ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // The buy buttons stay disabled while offline.
            assertFalse(dialog(start).findViewById(R.id.buy600).isEnabled());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the alert also closes the coins dialog.
            idle(0);
            assertNull(dialog(start));
        } finally {
            stub("online");
        }
    }

    @Test
    public void theDailyBonusPaysOnceThenCountsDown() throws Exception {
        // A failed request is told once, on the screen's thread, and pays nothing.
        MoneyDialog coins = openCoins(start);
        final String noInternet = start.getString(R.string.internet_connection);
        stub("offline");
        try {
            coins.findViewById(R.id.daily_bonus).performClick();
            waitFor(() -> noInternet.equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
            idle(1000);
        } finally {
            stub("online");
        }
        // Exactly one alert with that message was ever shown, so the failure was reported once.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
                && noInternet.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())).count());
        assertEquals(167, start.getMoney());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(dialog(start));

        LevelActivity level = openLeague(1);
        coins = openCoins(level);
        coins.findViewById(R.id.daily_bonus).performClick();
        // The bonus arrives asynchronously and must lie between 60 and 90 coins.
        waitFor(() -> level.getMoney() != 167);
        int bonus = level.getMoney() - 167;
        assertTrue("bonus " + bonus, bonus >= 60 && bonus <= 90);
        assertEquals("+" + bonus + " coins", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.toString(level.getMoney()), button(level, R.id.money).getText().toString());
        idle(2000);
        assertFalse(coins.findViewById(R.id.daily_bonus).isEnabled());
        // A 24-hour countdown that started about 2 s ago reads 23:59:5x.
        assertTrue(((TextView) coins.findViewById(R.id.timer)).getText().toString().startsWith("23:59:5"));

        // Reopened, the dialog keeps counting from the stored end.
        coins.close();
        idle(1000);
        coins = openCoins(level);
        idle(1000);
        assertFalse(coins.findViewById(R.id.daily_bonus).isEnabled());
        assertTrue(((TextView) coins.findViewById(R.id.timer)).getText().toString().startsWith("23:59:5"));

        // Without the stored end the server still knows: its seconds left start the countdown.
        coins.close();
        idle(1000);
        // With the stored end removed, the button is enabled again and the end comes from the
        // server's reply.
        level.getSharedPrefs().edit().remove("DailyBonusTimer").commit();
        final MoneyDialog again = openCoins(level);
        assertTrue(again.findViewById(R.id.daily_bonus).isEnabled());
        again.findViewById(R.id.daily_bonus).performClick();
        waitFor(() -> !again.findViewById(R.id.daily_bonus).isEnabled());
        idle(1000);
        // The balance is unchanged from the first claim, so the second click paid nothing.
        assertEquals(167 + bonus, level.getMoney());
        assertTrue(((TextView) again.findViewById(R.id.timer)).getText().toString().startsWith("23:59:5"));
        // The new stored end lies more than 86,300,000 ms ahead, within 100 s of a full day of
        // 86,400,000 ms.
        assertTrue(level.getSharedPrefs().getLong("DailyBonusTimer", 0) > System.currentTimeMillis() + 86300000L);
    }

    @Test
    public void theCountdownShowsHoursMinutesAndSeconds() throws Exception {
        // 3,723,500 ms is 1 h 2 min 3.5 s, shown as 01:02:03..., whose first seven characters are
        // 01:02:0.
        start.getSharedPrefs().edit().putLong("DailyBonusTimer", System.currentTimeMillis() + 3723500L).commit();
        MoneyDialog coins = openCoins(start);
        assertEquals("01:02:0", ((TextView) coins.findViewById(R.id.timer)).getText().toString().substring(0, 7));
        assertFalse(coins.findViewById(R.id.daily_bonus).isEnabled());
    }

    @Test
    public void withoutAStoreBuyingSaysSo() throws Exception {
        MoneyDialog coins = openCoins(start);
        coins.findViewById(R.id.buy600).performClick();
        // No store service is registered here, so billing setup fails and buying only shows this
        // toast.
        assertEquals("Purchase requires Google Play Store (billing) on your Android.", ShadowToast.getTextOfLatestToast());
        assertEquals(167, start.getMoney());
    }

    @Test
    public void theStoreSellsOnlyWhenPaid() throws Exception {
        StubBillingStore store = installStore();
        LevelActivity level = openLeague(1);
        View banner = level.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        MoneyDialog coins = openCoins(level);
        idle(0);
        // Setup completed through the registered binder once the looper ran.
        assertTrue(level.isBillingReady());

        coins.findViewById(R.id.buy1500).performClick();
        // Before store.pay() the result credits nothing and ads stay on.
        level.onActivityResult(10001, store.resultCode(), store.resultData());
        assertEquals(167, level.getMoney());
        assertTrue(level.isAdsActive());

        store.pay();
        coins.findViewById(R.id.buy1500).performClick();
        level.onActivityResult(10001, store.resultCode(), store.resultData());
        // After paying, 167 plus 800 gives 967, ads are switched off and the banner is hidden.
        assertEquals(967, level.getMoney());
        assertEquals("+800 coins", ShadowToast.getTextOfLatestToast());
        assertFalse(level.isAdsActive());
        assertEquals(View.GONE, banner.getVisibility());
        // Consuming runs on a worker thread, so the test polls until the store no longer owns the
        // product.
        waitFor(() -> !store.owns(IabHelper.Purchases[1]));

        // Another result code, or one for another request, credits nothing.
        coins.findViewById(R.id.buy15000).performClick();
        // A result code that is neither OK nor canceled, and a result for a different request
        // code, both leave the balance at 967.
        level.onActivityResult(10001, 5, new Intent());
        level.onActivityResult(10002, store.resultCode(), store.resultData());
        assertEquals(967, level.getMoney());
    }

    @Test
    public void shareTextsComeFromTheServerOrTheDefaults() throws Exception {
        // Defaults are set before load so the offline run has something to fall back on.
        final SnAPIHelper helper = new SnAPIHelper(start, "type=1", "test");
        helper.setDefaultMessageFB("Play!");
        helper.setDefaultIcon("default-icon");
        helper.setDefaultGpLink("default-link");
        final boolean[] done = new boolean[1];
        // load reports completion through the callback, which the test polls.
        helper.load(() -> done[0] = true);
        waitFor(() -> done[0]);
        assertTrue(helper.isLoaded());
        assertEquals("https://api.studio.example/images/android/com.fenvono.emojifootball/icon.png", helper.getIcon());
        // Online, the message joins the default text, the store link from the server and a
        // hashtag.
        assertEquals("Play!\n\nGoogle Play: https://play.google.com/store/apps/details?id=com.fenvono.emojifootball\n#football",
                helper.makeMessageFB(true));

        stub("offline");
        try {
            done[0] = false;
            helper.load(() -> done[0] = true);
            waitFor(() -> done[0]);
        } finally {
            stub("online");
        }
        // A failed load leaves isLoaded false, and both the icon and the message fall back to the
        // defaults.
        assertFalse(helper.isLoaded());
        assertEquals("default-icon", helper.getIcon());
        assertEquals("Play!\n\nGoogle Play: default-link", helper.makeMessageFB(true));
    }
}
