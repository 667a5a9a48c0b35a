// Stand-in for the Facebook Android SDK 3 Session (sign-in service, not rebuilt): a session starts CREATED and is
// opened only when a caller opens it; opening grants a new access token (60 days) with the permissions asked for,
// and nothing is cached.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    private static final String TAG = "FacebookSession";

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private String accessToken;
    private Date expirationDate;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** No session is ever saved, so there is none to restore. */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public void openForRead(OpenRequest request) {
        changeState(SessionState.OPENED, request.permissions);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        changeState(SessionState.OPENED_TOKEN_UPDATED, request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        changeState(SessionState.OPENED_TOKEN_UPDATED, request.permissions);
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        accessToken = null;
        expirationDate = null;
        changeState(SessionState.CLOSED, null);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** Like the SDK, state changes reach the callbacks later on the main thread. */
    private void changeState(final SessionState newState, final List<String> granted) {
        if (newState == SessionState.CLOSED)
            state = newState;
        handler.post(new Runnable() {
            public void run() {
                if (state.isClosed() && newState != SessionState.CLOSED)
                    return;
                if (granted != null)
                    for (String p : granted)
                        if (!permissions.contains(p))
                            permissions.add(p);
                state = newState;
                if (newState != SessionState.CLOSED && accessToken == null) {
                    accessToken = "EAA" + UUID.randomUUID().toString().replace("-", "");
                    expirationDate = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
                }
                EdoLog.d(TAG, "state " + state + " permissions " + permissions);
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
                    callback.call(Session.this, state, null);
            }
        });
    }
}
