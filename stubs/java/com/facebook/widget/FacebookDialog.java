// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * A dialog of the Facebook application. The application is not available here, so no share
 * dialog can be presented.
 */
public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    /**
     * A presented dialog whose result is still to come.
     */
    public static class PendingCall {
        private PendingCall() {
        }
    }

    private FacebookDialog() {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public PendingCall present() {
        return new PendingCall();
    }

    public static class ShareDialogBuilder {
        private String mLink;
        private String mDescription;

        public ShareDialogBuilder(Activity activity) {
        }

        public ShareDialogBuilder setLink(String link) {
            mLink = link;
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
