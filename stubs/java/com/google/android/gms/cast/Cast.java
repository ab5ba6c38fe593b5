// Plain stand-in for Google Play services cast (not served by any registry): no cast devices here, called members only.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Entry points of the cast API. A GoogleApiClient never connects on this stand-in, so every call
 * that needs a connection fails.
 */
public final class Cast {

    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    /** Status code of calls made without a connected client. */
    private static final int STATUS_NOT_CONNECTED = 7;

    public static final CastApi CastApi = new CastApi() {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                boolean relaunchIfRunning) {
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return new Status(STATUS_NOT_CONNECTED);
                }

                @Override
                public ApplicationMetadata getApplicationMetadata() {
                    return null;
                }

                @Override
                public String getSessionId() {
                    return null;
                }

                @Override
                public String getApplicationStatus() {
                    return null;
                }

                @Override
                public boolean getWasLaunched() {
                    return false;
                }
            });
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException {
            throw new IOException("not connected to a cast device");
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            throw new IOException("not connected to a cast device");
        }

        @Override
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<Status>(new Status(STATUS_NOT_CONNECTED));
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return new PendingResult<Status>(new Status(STATUS_NOT_CONNECTED));
        }
    };

    private Cast() {
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId,
                boolean relaunchIfRunning);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

        PendingResult<Status> stopApplication(GoogleApiClient client);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();

        String getSessionId();

        String getApplicationStatus();

        boolean getWasLaunched();
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /**
     * Told about the receiver application's state.
     */
    public static abstract class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationStatusChanged() {
        }
    }

    /**
     * Options of the cast API: the device to use and its listener.
     */
    public static final class CastOptions {
        private final CastDevice mCastDevice;
        private final Listener mListener;

        private CastOptions(CastDevice castDevice, Listener listener) {
            mCastDevice = castDevice;
            mListener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice mCastDevice;
            private final Listener mListener;

            private Builder(CastDevice castDevice, Listener listener) {
                mCastDevice = castDevice;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(mCastDevice, mListener);
            }
        }
    }
}
