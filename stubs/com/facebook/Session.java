/*
 * Stand-in for the Facebook SDK 3 Session: only what SnAPI calls. Sign-in succeeds at once, as
 * if the player accepted: opening for read grants the asked read permissions, a request for new
 * publish permissions grants them; the status callback is called on the main thread, as the SDK
 * does after its login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps session state without any server or token: asked permissions are appended to one list, and
 * only the request's own callback hears of the change.
 */
public class Session {
    /** The id of the player signed in through the stand-in. */
    static final String USER_ID = "100000000000001";
    private static Session active;
    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void openForRead(OpenRequest request) {
        permissions.addAll(request.permissions);
        change(SessionState.OPENED, request.callback);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        permissions.addAll(request.permissions);
        change(SessionState.OPENED_TOKEN_UPDATED, request.callback);
    }

    /**
     * Unlike the SDK, closing notifies no status callback.
     */
    public void closeAndClearTokenInformation() {
        permissions.clear();
        state = SessionState.CLOSED;
    }

    public void close() {
        state = SessionState.CLOSED;
    }

    private void change(final SessionState newState, final StatusCallback callback) {
        state = newState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null) callback.call(Session.this, newState, null);
            }
        });
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The id is ignored here; every value builds the same session.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
