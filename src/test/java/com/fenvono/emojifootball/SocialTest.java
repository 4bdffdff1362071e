package com.fenvono.emojifootball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.fenvono.snapinew.SnAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class SocialTest extends GameTest {

    /** Signs in on the Twitter page the game shows, following it to the game's callback as a browser would. */
    private static void acceptTwitter() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null
                && ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
        Dialog login = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection auth = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        auth.setInstanceFollowRedirects(false);
        String callback = auth.getHeaderField("Location");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
    }

    private static void share(final GameActivity screen, final View dialog, int network, final int coins) throws Exception {
        dialog.findViewById(network).performClick();
        if (network == R.id.twitter) acceptTwitter();
        waitFor(() -> screen.getMoney() == coins);
        assertEquals("+" + (coins - 167) + " coins", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        dialog.findViewById(network).performClick();
        waitFor(() -> screen.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(coins, screen.getMoney());
    }

    private static MoneyDialog coins(GameActivity screen) throws Exception {
        screen.findViewById(R.id.money).performClick();
        final MoneyDialog coins = (MoneyDialog) dialog(screen);
        waitFor(() -> coins.findViewById(R.id.facebook).isEnabled());
        return coins;
    }

    private static SnApiDialog askFriends(LevelActivity level) {
        level.findViewById(R.id.snapiask).performClick();
        idle(500);
        return (SnApiDialog) dialog(level);
    }

    @Test
    public void facebookShareFromTheCoinsDialogPaysOnce() throws Exception {
        MoneyDialog coins = coins(start);
        share(start, coins, R.id.facebook, 267);
        assertEquals(View.GONE, coins.findViewById(R.id.fbBonus).getVisibility());
    }

    @Test
    public void vkShareFromTheCoinsDialogPaysOnce() throws Exception {
        share(start, coins(start), R.id.vk, 267);
        assertTrue(start.getSharedPrefs().getBoolean("VKBonus", false));
        // A later new token (as after expiry) posts nothing again.
        ShadowToast.reset();
        com.vk.sdk.VKSdk.authorize();
        idle(500);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void twitterShareFromTheCoinsDialogPaysOnceAndKeepsTheToken() throws Exception {
        MoneyDialog coins = coins(start);
        share(start, coins, R.id.twitter, 267);
        Dialog login = ShadowDialog.getLatestDialog();
        // The second tweet went out with the stored token, with no sign-in page.
        assertSame(login, ShadowDialog.getLatestDialog());
        assertTrue(stub("log").contains("api.twitter.com /1.1/statuses/"));
    }

    @Test
    public void facebookAskFriendsPaysOncePerLeague() throws Exception {
        share(openLeague(1), askFriends(openLeague(1)), R.id.facebook, 170);
        LevelActivity level2 = openLeague(2);
        SnApiDialog ask = askFriends(level2);
        ask.findViewById(R.id.facebook).performClick();
        waitFor(() -> level2.getMoney() == 173);
        assertEquals(View.GONE, ask.findViewById(R.id.fbBonus).getVisibility());
    }

    @Test
    public void vkAskFriendsPaysOnce() throws Exception {
        LevelActivity level = openLeague(1);
        share(level, askFriends(level), R.id.vk, 170);
        assertTrue(level.getSharedPrefs().getBoolean("VkSocBonus1", false));
    }

    @Test
    public void twitterAskFriendsPaysOnce() throws Exception {
        LevelActivity level = openLeague(1);
        share(level, askFriends(level), R.id.twitter, 170);
        assertTrue(stub("log").contains("(multipart)"));
    }

    @Test
    public void askFriendsOfflineShowsTheAlert() throws Exception {
        LevelActivity level = openLeague(1);
        SnApiDialog ask = askFriends(level);
        stub("offline");
        try {
            ask.findViewById(R.id.vk).performClick();
            waitFor(() -> level.getString(R.string.internet_connection).equals(
                    ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
        } finally {
            stub("online");
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(dialog(level));
        assertEquals(167, level.getMoney());
    }

    @Test
    public void readsAnswerTheSignedInPlayerAndTheAskedUser() throws Exception {
        SnAPI api = start.getSnAPI();
        final String[] vk = new String[3];
        // Asked before sign-in, a VK read waits for the token; only the last one asked is kept.
        api.getFriendsVK(listener(vk, 0));
        api.getUserVK(listener(vk, 1), "55");
        waitFor(() -> vk[1] != null);
        assertNull(vk[0]);
        assertTrue(vk[1], vk[1].contains("\"id\":55"));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(start).getString("VK_ACCESS_TOKEN", null));
        api.getMeVK(listener(vk, 2));
        api.getFriendsVK(listener(vk, 0));
        waitFor(() -> vk[0] != null && vk[2] != null);
        assertTrue(vk[2], vk[2].contains("\"id\":1000001"));
        assertEquals("{\"count\":0,\"items\":[]}", vk[0]);

        final Object[] fb = new Object[3];
        // A session whose token is no longer valid (error 190) signs in again and retries.
        Session.setActiveSession(new Session.Builder(start).build());
        api.getMeFB(fbListener(fb, 0));
        waitFor(() -> fb[0] != null);
        assertEquals("100000000000001", ((GraphObject) fb[0]).getProperty("id"));
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        api.getUserFB(fbListener(fb, 1), "77");
        api.getFriendsFB(fbListener(fb, 2));
        waitFor(() -> fb[1] != null && fb[2] != null);
        assertEquals("77", ((GraphObject) fb[1]).getProperty("id"));
        assertEquals(0, ((org.json.JSONArray) ((GraphObject) fb[2]).getProperty("data")).length());
    }

    private static SnAPI.SnApiListener listener(final String[] into, final int i) {
        return new SnAPI.SnApiListener() {
            public void onSuccess(String result) {
                into[i] = result;
            }

            public void onError() {
                into[i] = "error";
            }
        };
    }

    private static SnAPI.SnApiFBListener fbListener(final Object[] into, final int i) {
        return new SnAPI.SnApiFBListener() {
            public void onSuccess(GraphObject result) {
                into[i] = result;
            }

            public void onError() {
                into[i] = "error";
            }
        };
    }
}
