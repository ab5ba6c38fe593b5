// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * A Graph API request. Without an open session nothing can be asked, so the callback gets a
 * response with an error and no graph object.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(new Response(null,
                            new FacebookException("No open Facebook session for " + mGraphPath + ".")));
                }
            }
        });
    }
}
