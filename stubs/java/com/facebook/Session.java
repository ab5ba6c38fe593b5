// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Facebook login session. Facebook sign-in is not available here: opening a session fails, and
 * the callback is told CLOSED_LOGIN_FAILED, so a session is never opened and has no token.
 */
public class Session {

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private final Date mExpirationDate = new Date(0);

    private Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static final class OpenRequest {
        private StatusCallback mCallback;
        private List<String> mPermissions = new ArrayList<String>();
        private SessionDefaultAudience mDefaultAudience;
        private SessionLoginBehavior mLoginBehavior;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            mDefaultAudience = defaultAudience;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            mLoginBehavior = loginBehavior;
            return this;
        }
    }

    public void openForRead(final OpenRequest openRequest) {
        mState = SessionState.CLOSED_LOGIN_FAILED;
        if (openRequest != null && openRequest.mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    openRequest.mCallback.call(Session.this, mState, new FacebookException("Facebook login is not available."));
                }
            });
        }
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    /**
     * Null: a session is never opened, so it never gets a token.
     */
    public String getAccessToken() {
        return null;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void close() {
        if (mState != SessionState.CLOSED_LOGIN_FAILED) {
            mState = SessionState.CLOSED;
        }
    }

    public void closeAndClearTokenInformation() {
        close();
    }
}
