/*
 * Mirrors the app's active call onto a Cast receiver. When the FeatureChromecast setting is on,
 * construction attaches this object as an observer of the phone, IM and social controllers and
 * starts route discovery. Selecting a route connects a GoogleApiClient, launches the receiver app
 * and registers a message channel; once the launch succeeds, the current call, video, messages,
 * statistics and social data are gathered into mAppState and mCastData and pushed through
 * mMessageStream. Later observer callbacks re-run those updates, video frames are served by
 * mVideoFrameStreamer at this device's IPv4 address on mPort, and unselecting a route, a failure
 * or shutDown release everything again.
 */
package com.lanvino.common.controller.cast;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.cast.video.VideoFrameStreamer;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Serves as its own ICastCtrlActions (getEvents returns this). Its observer callbacks, the Cast
 * callbacks and the Handler runnables all read and write the same unsynchronized fields, so they
 * rely on being delivered on one thread.
 */
public class CastCtrl extends RCtrlBase<ICastCtrlObserver, ICastCtrlActions> 
	implements ICastCtrlActions, 
			   IPhoneCtrlObserver,
			   VideoFrameStreamer.IVideoStreamReadyObserver, 
			   IFacebookCtrlObserver, 
			   IImCtrlObserver {	
	
	private static final String TAG = "CastCtrl";
	
	/**
	 * These three, mMediaRouteSelector and mMediaRouterCallback, are assigned only when the
	 * feature is enabled and stay null otherwise.
	 */
	private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    /**
     * Set from the route's extras when a route is selected; cleared by route unselection and by
     * teardown.
     */
    private CastDevice mSelectedDevice;
    /**
     * Non-null from launchReceiver until teardown; several methods treat null as "no Cast
     * session".
     */
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    private HelloWorldChannel mHelloWorldChannel;
    /**
     * Becomes true only after launchApplication reports success, and gates the phone callbacks
     * that push updates.
     */
    private boolean mApplicationStarted;
    /**
     * Set by onConnectionSuspended so that the next onConnected re-registers the channel instead
     * of launching the receiver again.
     */
    private boolean mWaitingForReconnect;
    
    /**
     * Used for both the streamer's listening port and the stream URL sent to the receiver.
     */
    private final int mPort = 8080;
    private String mIpAddress;
    /**
     * Remains null when the feature is disabled, which is why the public getters check the setting
     * first.
     */
    private VideoFrameStreamer mVideoFrameStreamer = null;
    private CastMessageStream mMessageStream;
    
    /**
     * Holds the last values sent to the receiver; the code does follow-up work only when one of
     * its setters returns true.
     */
    private final CastAppState mAppState = new CastAppState();
    private final CastData mCastData = new CastData();
    /**
     * Bound to the Looper of the thread that constructs this object, and used only for the
     * statistics poll.
     */
    private final Handler mHandler = new Handler();
    
    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private IPhoneCtrlEvents mPhoneCtrl;
    private IImCtrlEvents mImCtrl;
    private IFacebookCtrlActions mFacebookCtrl;

    /**
     * Fetches the sibling controllers' event interfaces unconditionally, but performs observer
     * registration, streamer creation and route discovery only when FeatureChromecast is on.
     */
    public CastCtrl(IController controller) {
    	mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mPhoneCtrl = mController.getPhoneCtrl().getEvents();
        mImCtrl = mController.getImCtrl().getEvents();
        mFacebookCtrl = mController.getFacebookCtrl().getEvents();
        
        if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
        	Log.i(TAG, "Chromecast feature not enabled.");
        } else {
            mController.getPhoneCtrl().getObservable().attachObserver(this);
            mController.getImCtrl().getObservable().attachObserver(this);
            mController.getFacebookCtrl().getObservable().attachObserver(this);
            
            // The second argument is passed through as given.
            mVideoFrameStreamer = new VideoFrameStreamer(mPort, 50);
            // The message stream receives this controller and a namespace string; all receiver
            // updates go through it.
            mMessageStream = new CastMessageStream(this, "com.cp.chromecast_test");

            // The selector and callback built below feed the addCallback call at the end; the
            // active-scan flag starts discovery at once.
            mMediaRouter = MediaRouter.getInstance(mController.getContext());
            // Build a MediaRouteSelector using the APP_ID. This will be used to filter out Media Routes that do not support our application.
            mMediaRouteSelector = new MediaRouteSelector.Builder()
            		                                    .addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID")).build();
            // Define a MediaRouter.Callback object.
            mMediaRouterCallback = new CustomMediaRouterCallback();
            
            // Also get the IP address used by this device on the network (typically the WiFi network). 
			mIpAddress = getInternalIpAddress();

            // Add the callback to start device discovery.
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
 	}
    
    private String getInternalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						// Upper-casing only changes the hex letters of IPv6 text; it does not
						// affect the IPv4 test.
						String ipAddress = inetAddress.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(ipAddress); // IPv4
						if (isIPv4)
							return ipAddress;
					}
				}
			}
		} catch (Exception ex) { }
		// Reached when no IPv4 address exists or enumeration throws; the stream URL then has an
		// empty host part.
		return "";
	}
    
    /**
     * Only selection and unselection change state; the add, change and remove hooks just log.
     */
    private class CustomMediaRouterCallback extends MediaRouter.Callback {
        
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router, info);
            Log.d(TAG, "onRouteAdded: info=" + info);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteChanged(router, info);
            Log.d(TAG, "onRouteChanged: info=" + info);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteRemoved(router, info);
            Log.d(TAG, "onRouteRemoved: info=" + info);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteSelected(router, info);
            Log.d(TAG, "onRouteSelected");
            // Handle route selection.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());

            launchReceiver();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteUnselected(router, info);
            Log.d(TAG, "onRouteUnselected: info=" + info);

            // State is reset first so the frame streamer stops before teardown disconnects the
            // client and clears mSelectedDevice.
            resetAppState();
            teardown();
            mSelectedDevice = null;
        }
    }

    /**
     * Connecting is asynchronous: the result arrives later in ConnectionCallbacks.onConnected or
     * in ConnectionFailedListener. Exceptions thrown while building the client are logged and
     * leave no connection attempt running.
     */
    private void launchReceiver() {
        try {
            mCastListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int errorCode) {
                    // The receiver app stopped, so the client and channel are released; mAppState
                    // and mCastData keep their values until resetAppState runs.
                    Log.d(TAG, "application has stopped");
                    teardown();
                }
                @Override
                public void onApplicationStatusChanged() {
            		super.onApplicationStatusChanged();
                    Log.d(TAG, "onApplicationStatusChanged");
                }
            };
            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
                    .builder(mSelectedDevice, mCastListener);

            // Creates a new client on every route selection; the previous one has already been
            // nulled by teardown if unselection happened first.
            mApiClient = new GoogleApiClient.Builder(mController.getContext())
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();

            mApiClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "Failed launchReceiver", e);
        }
    }
    
    /**
     * Clears every tracked value back to null. The streamer is stopped only when
     * setVideoActive(false) returns true, meaning video was marked active.
     */
    private void resetAppState() {
		mAppState.setActiveCall(null);
		mCastData.setCallData(null);
		if (mAppState.setVideoActive(false)) {
			mVideoFrameStreamer.stop();
		}
		mCastData.setVideoData(null);
		mAppState.setCallStatsStr(null);
		mCastData.setCallStatsData(null);
		mAppState.setActiveImSession(null);
		mCastData.setMessagingData(null);
    }
    
    /**
     * Handles both the first connection and reconnects after a suspension, telling them apart with
     * mWaitingForReconnect.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected");

            // teardown may have nulled the client before this callback arrived.
            if (mApiClient == null) {
                return;
            }

            try {
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;

                    // Check if the receiver app is still running.
                    if ((connectionHint != null) && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        // The connection hint reports that the receiver app has stopped, so the
                        // session is released instead of resumed.
                        Log.d(TAG, "App  is no longer running");
                        teardown();
                    } else {
                        // Re-create the custom message channel
                        if (mHelloWorldChannel == null) {
                            // The channel can be null here if an earlier teardown removed it; its
                            // callbacks are registered again on the new connection.
                            mHelloWorldChannel = new HelloWorldChannel();
                        }
                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while creating channel", e);
                        }
                    }
                } else {
                    // Launch the receiver app
                    Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
                            .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                                // Runs asynchronously after the launch request. On success it
                                // marks the app as started, registers the channel and pushes the
                                // full state; on failure it tears down.
                                @Override
                                public void onResult(Cast.ApplicationConnectionResult result) {
                                    Status status = result.getStatus();
                                    Log.d(TAG, "ApplicationConnectionResultCallback.onResult: statusCode" + status.getStatusCode());
                                    
        						if (status.isSuccess()) {
        						    ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
        						    String sessionId = result.getSessionId();
        						    String applicationStatus = result.getApplicationStatus();
        						    boolean wasLaunched = result.getWasLaunched();
        						    Log.d(TAG, "application name: " + applicationMetadata.getName()
        						    		+ ", status: " + applicationStatus
        						    		+ ", sessionId: " + sessionId
        						    		+ ", wasLaunched: " + wasLaunched);
        						    // Set before the update so that phone callbacks arriving
        						    // afterwards pass their gate.
        						    mApplicationStarted = true;

        						    // Create the custom message channel
        						    mHelloWorldChannel = new HelloWorldChannel();
        						    try {
        						        Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
        						    } catch (IOException e) {
        						        Log.e(TAG, "Exception while creating channel", e);
        						    }
        						    updateAppState();
        						} else {
        						    Log.e(TAG, "application could not launch");
        						    teardown();
        						}
                                }
                            });
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch application", e);
            }
            
            // Runs on every reconnect once the receiver app has started; the first run follows
            // the launch result.
            if (mApplicationStarted) {
                // On the first connection the launch result usually has not arrived yet, so the
                // push happens inside onResult instead.
                updateAppState();
            }
        }

        /**
         * Only records the suspension; the client's own reconnect leads back to onConnected.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended, cause: " + cause);
            mWaitingForReconnect = true;
        }
    }
    
	/**
	 * Messages arriving on this namespace are only logged; outgoing text uses it through
	 * sendMessage.
	 */
	class HelloWorldChannel implements Cast.MessageReceivedCallback {
	 	public String getNamespace() {
	        	return "urn:x-cast:com.google.cast.sample.helloworld";
	    	}
	    	@Override
	    	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
	    		Log.d(TAG, "onMessageReceived: " + message);
	    	}
	}
	
	/**
	 * Any connection failure releases the session through teardown.
	 */
	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
	    @Override
	    public void onConnectionFailed(ConnectionResult result) {
		    Log.e(TAG, "onConnectionFailed ");
		    teardown();
		}
	}
	
    /**
     * Order matters: channel callbacks are removed and the app is stopped while the client is
     * still connected, and only then is it disconnected and dropped. A second call with a null
     * client only clears mSelectedDevice and the reconnect flag. mAppState and mCastData are left
     * untouched.
     */
    private void teardown() {
    	if (mApiClient != null) {
		    if (mApplicationStarted) {
			if (mHelloWorldChannel != null) {
			    try {
                                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mHelloWorldChannel.getNamespace());
                                // Cleared only when removal did not throw, although
                                // mApplicationStarted is reset either way.
                                mHelloWorldChannel = null;
			    } catch (IOException e) {
			        Log.e(TAG, "Exception while removing channel", e);
			    }

                        }
                        mApplicationStarted = false;
		    }
		    if (mApiClient.isConnected()) {
                         Cast.CastApi.stopApplication(mApiClient);
		        mApiClient.disconnect();
		    }
		    mApiClient = null;
		}
        mSelectedDevice = null;
        mWaitingForReconnect = false;
    }

    /**
     * Sends only while connected with a channel registered; a non-success status is logged
     * asynchronously, and otherwise the current client and channel are logged.
     */
    public void sendMessage(String message) {
    	if (mApiClient != null && mApiClient.isConnected() && mHelloWorldChannel != null) {
    		try {
    			Cast.CastApi.sendMessage(mApiClient, mHelloWorldChannel.getNamespace(), message)
    	        		.setResultCallback(new ResultCallback<Status>() {
    		            	@Override
    		            	public void onResult(Status result) {
    		                	if (!result.isSuccess()) {
    		                		Log.e(TAG, "Sending message failed");
    		                	}
    		            	}
    		        	});
    		} catch (Exception e) {
    			Log.e(TAG, "Exception while sending message", e);
    		}
    	} else {
    		Log.e(TAG, "mApiClient: " + mApiClient + ", mHelloWorldChannel: " + mHelloWorldChannel);
    	}
        }
    
    /**
     * Call state goes first because updateVideoState reads the active call that updateCallState
     * stores.
     */
    private void updateAppState() {
    	updateCallState();
    	updateVideoState();
    }
    
	/**
	 * Picks the last call in list order that is confirmed, held by neither side and not in a
	 * conference. For example, with A confirmed but on hold and B confirmed, B wins; if A and B
	 * both qualify, B still wins because it comes later.
	 */
	private void updateCallState() {
		CallData activeCall = null;
		for (CallData callData : mPhoneCtrl.getCallListCopy()) {
			if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED 
					&& !callData.getOnHold() 
					&& !callData.getRemoteHold() 
					&& !callData.getInConference()) {
				activeCall = callData;
			}
		}
    	// A full call payload is built and sent only when setActiveCall returns true; otherwise
    	// nothing is resent.
    	if (mAppState.setActiveCall(activeCall)) {
    		if (activeCall != null) {
    			CastData.CastCallData castCallData = new CastData.CastCallData();
    			// Falls back to the formatted remote user when the display name formats to null or
    			// "".
    			castCallData.contactName = mPhoneCtrl.getFormattedNumber(activeCall.getRemoteDisplayName(), false);
    			if (castCallData.contactName == null || castCallData.contactName.equals("")) {
    				castCallData.contactName = mPhoneCtrl.getFormattedNumber(activeCall.getRemoteUser(), false);
    			}
    			Bitmap callerPhoto = null;
    			// The photo is read only when a remote photo id exists; otherwise the avatar stays
    			// null.
    			if (activeCall.getRemotePhotoId() != null) {
	    			callerPhoto = activeCall.getPhoto();
    			}
    			if (callerPhoto != null) {
    		        ByteArrayOutputStream out = new ByteArrayOutputStream();
    		        // JPEG at quality 100, then Base64 with DEFAULT flags, which inserts line
    		        // breaks into the output.
    		        callerPhoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
    		        byte[] bytes = out.toByteArray();
    		        castCallData.contactAvatarBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
    			} else {
    				castCallData.contactAvatarBase64 = null;
    			}
    			// Rounds elapsed time to the nearest second, treating getCallTimer as a start time
    			// on the uptimeMillis clock: with 100000 and 87400, (12600 + 500) / 1000 gives 13.
    			castCallData.callTime = (int) (SystemClock.uptimeMillis() - activeCall.getCallTimer() + 500) / 1000;
    			// Fixed defaults that the ChromecastLoacalIp and ChromecastRemoteIp settings
    			// replace when they are non-empty.
    			castCallData.localIp = "203.0.113.10";
    			castCallData.remoteIp = "203.0.113.20";
    			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ChromecastLoacalIp))) {
    				castCallData.localIp = mSettingsCtrl.getStr(ESetting.ChromecastLoacalIp);
    			}
    			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ChromecastRemoteIp))) {
    				castCallData.remoteIp = mSettingsCtrl.getStr(ESetting.ChromecastRemoteIp);
    			}
    			// The call is started on the stream before messages, statistics and social data
    			// follow, so the receiver has the call first.
    			mCastData.setCallData(castCallData);
    			mMessageStream.startCall(castCallData);
    			
    			updateMessages();
    			updateCallStatistics();
    			updateSocialData();
    		} else {
    			// With no qualifying call the receiver is told the call stopped; the statistics
    			// poll ends on its own because it checks getActiveCall.
    			mCastData.setCallData(null);
    			mMessageStream.stopCall();
    		}
    	}
	}

	/**
	 * Sends the current statistics string and reschedules itself every 2000 ms while an active
	 * call exists.
	 */
	private void updateCallStatistics() {
		CallData activeCall = mAppState.getActiveCall();
		if (activeCall != null) {
			String statisticsStr = CallManager.getInstance().getCallStatistics(activeCall.getCallId());
			mAppState.setCallStatsStr(statisticsStr);
			mCastData.setCallStatsData(statisticsStr);
			mMessageStream.sendCallStats(statisticsStr);
			// Removing all pending callbacks first keeps at most one poll queued, so repeated
			// calls restart the 2 s timer instead of stacking polls.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateCallStatistics();
				}
			}, 2000);
		}
	}

	/**
	 * Chooses the IM session whose remote address equals the call's remote URI exactly, or else
	 * the first session in collection order, and sends messaging data only when setActiveImSession
	 * returns true.
	 */
	private void updateMessages() {
		CallData activeCall = mAppState.getActiveCall();
		if (activeCall != null) {
			String remoteUri = activeCall.getRemoteUri();
			ImSession activeImSession = null;
			Collection<ImSession> imSessions = mImCtrl.getAllSessions();
			for (ImSession session : imSessions) {
				if (session.getRemoteAddress().equals(remoteUri)) {
					activeImSession = session;
					break;
				}
			}
			// in case there area no messages to a particular remote party, choose the top one or null if no ims at all
			if (activeImSession == null && !imSessions.isEmpty())
				activeImSession = imSessions.toArray(new ImSession[imSessions.size()])[0];
			// An empty messaging payload is still sent when the session changes to null.
			if (mAppState.setActiveImSession(activeImSession)) {
				if (activeImSession != null) {
					List<InstantMessage> imsForInfo = activeImSession.getReadOnlyList();
					// The loop runs from the newest message backwards and adds items newest first.
					// With 20 messages it visits indexes 19 down to 11; with 4 it visits 3 down to
					// 0. Messages of other types are skipped, so fewer than nine items can result.
					CastData.CastMessagingData messagingData = new CastData.CastMessagingData();
					// look at the last nine ims and keep the incoming and outgoing ones
					for (int i = imsForInfo.size()-1; i > imsForInfo.size()-10  && i >= 0; i--) {
						InstantMessage im = imsForInfo.get(i);
	    	        	if (im.getMessageType() == InstantMessage.EInstantMessageType.Incoming
	    	        			|| im.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
	    	        		CastData.CastMessagingItem messageInfo = new CastData.CastMessagingItem();
	    	        		messageInfo.text = im.getMessage();
	    	        		// Direction is the enum constant's name in lower case, so incoming and
	    	        		// outgoing map to "incoming" and "outgoing".
	    	        		messageInfo.direction = im.getMessageType().toString().toLowerCase();
	    	        		messageInfo.time = im.getDeliveredDateString();
	    	        		messagingData.messages.add(messageInfo);
	    	        	}
	    			}
    				mCastData.setMessagingData(messagingData);
    	        } else {
    	        	CastData.CastMessagingData messagingData = new CastData.CastMessagingData();
    	        	mCastData.setMessagingData(messagingData);
    	        }
				mMessageStream.sendMessages(mCastData.getMessagingData());
			}
		}
	}

	/**
	 * Only issues a request for the caller's statuses; the result arrives later through
	 * onFacebookFriendStatusesDelivered.
	 */
	private void updateSocialData() {
		if (mAppState.getActiveCall() != null) {
			final String fbUid = mAppState.getActiveCall().getRemoteUserFacebookUid();
			if (!TextUtils.isEmpty(fbUid)) {
				// get last five statuses
				mFacebookCtrl.requestFriendsStatuses(fbUid, 5);
			}
		}
	}

	/**
	 * Video counts as active only when it has started and remote video is being received. Without
	 * an active call, video is marked inactive.
	 */
	private void updateVideoState() {
		// Both branches act only when setVideoActive returns true, so repeated calls with an
		// unchanged state do nothing.
		CallData activeCall = mAppState.getActiveCall();
		if (activeCall != null) {
			final boolean videoActive = activeCall.getVideoData().getState() == CallData.EVideoState.Started
					&& activeCall.getVideoData().getReceivingVideo();
			if (mAppState.setVideoActive(videoActive)) {
				if (videoActive) {
					CastData.CastVideoData castVideoData = new CastData.CastVideoData();
					castVideoData.streamUrl = "http://" + mIpAddress + ":" + mPort;
					// Rotation is flagged only for a remote rotation of Ninety.
					castVideoData.rotate = activeCall.getVideoData().getRemoteRotation() == CallData.ERotation.Ninety;
					castVideoData.height = activeCall.getVideoData().getRenderHeight();
					castVideoData.width = activeCall.getVideoData().getRenderWidth();
					mCastData.setVideoData(castVideoData);
					// The receiver is told to start video only later, in onVideoStreamReady, which
					// reads the video data stored just above.
					mVideoFrameStreamer.start(this);
				} else {
					mCastData.setVideoData(null);
					mMessageStream.stopVideo();
					mVideoFrameStreamer.stop();
				}
			}
        } else if (mAppState.setVideoActive(false)) {
			// There is no active call but video was marked active, so the receiver and streamer
			// are stopped.
			mCastData.setVideoData(null);
			mMessageStream.stopVideo();
			mVideoFrameStreamer.stop();
        }
    }
	
	@Override
	public ICastCtrlActions getEvents() {
		return this;
	}

    /**
     * Returns null when the feature is disabled, since the streamer is never created in that case.
     */
    @Override
    public VideoFrameBuffer getVideoFrameBuffer() {
        if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
            Log.e(TAG, "Chromecast feature not enabled.");
            return null;
        }

        return mVideoFrameStreamer.getVideoFrameBuffer();
    }

    /**
     * Returns null when the feature is disabled; otherwise returns the selector built in the
     * constructor.
     */
    @Override
    public MediaRouteSelector getMediaRouteSelector() {
        if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
            Log.e(TAG, "Chromecast feature not enabled.");
            return null;
        }

        return mMediaRouteSelector;
    }

    /**
     * Detaches the observers first so no callback starts new work, then cancels the statistics
     * poll, stops the streamer, releases the Cast session and ends route discovery.
     */
    @Override
    public void shutDown() throws Throwable {  
    	if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
    		Log.i(TAG, "Chromecast feature not enabled.");
    	} else {
     		mController.getPhoneCtrl().getObservable().detachObserver(this);
    		mController.getImCtrl().getObservable().detachObserver(this);
    		mController.getFacebookCtrl().getObservable().detachObserver(this);
    		mHandler.removeCallbacksAndMessages(null);
    		if (mVideoFrameStreamer != null) {
    			mVideoFrameStreamer.stop();
    		}
    		teardown();
    		mMediaRouter.removeCallback(mMediaRouterCallback);
    	}
    }

  ////////////////////////////////////// IPhoneCtrlObserver  /////////////////////////////////////////

	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
		// Ignores phone changes unless the client is connected and the receiver app has started.
		if (mApiClient != null && mApiClient.isConnected() && mApplicationStarted) {
			updateCallState();
    		updateVideoState();
		}
	}

	/**
	 * Refreshes only the video state, under the same connection gate as OnPhoneStateChanged.
	 */
	@Override
	public void OnCallVideoStateChanged(CallData callData) {
		if (mApiClient != null && mApiClient.isConnected() && mApplicationStarted) {
    		updateVideoState();
		}
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) { }

	// not used
	@Override
	public void OnBringGuiToForegroundDueToIncomingCall() { }
	@Override
	public void OnDisplayMessage(String message) { }
	@Override
	public void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint hint) { }
	@Override
	public void OnCallDataUpdated(CallData callData) { }
	@Override
	public void OnMissedCall() { }
	@Override
	public void OnNativeCallTerminated() { }
	@Override
	public void OnNewCommLog(ICommLog commLog) { }
	@Override
	public void OnPoorNetworkQuality(boolean isWarn) { }

	@Override
	public void OnManualHandoff(boolean initiator) { }
	@Override
	public void OnKeyguardDisable() { }
	@Override
	public void OnKeyguardEnable() { }
	@Override
	public void OnPowerManagerActivate() { }
	@Override
	public void OnPowerManagerDeactivate() { }
	@Override
	public void OnWiredHeadsetStateChanged(boolean bConnect) { }
	@Override
	public void OnVQmonAlert(int alert, int type, int quality, String message) { }
	@Override
	public void OnVQmonServerPostFinished(boolean bSuccess, Exception exception) { }
	@Override
	public void OnGoodQualityProven() { }
	@Override
	public void OnPktLossInfo(int lastMinuteLoss) { }

	/**
	 * Called by the streamer once it can serve frames; it forwards the video data stored in
	 * updateVideoState.
	 */
	@Override
	public void onVideoStreamReady() {
		mMessageStream.startVideo(mCastData.getVideoData());
	}

	@Override
	public void onPresenceUpdate(Presence presence) { }
	@Override
	public void onFacebookFriendPictureChanged() { }
	/**
	 * Rebuilds the social payload for the active caller's uid. A null status list still produces
	 * and sends an empty payload, and the payload is sent on every delivery.
	 */
	@Override
	public void onFacebookFriendStatusesDelivered() {
		if (mAppState.getActiveCall() != null) {
			final String fbUid = mAppState.getActiveCall().getRemoteUserFacebookUid();
			if (!TextUtils.isEmpty(fbUid)) {
				List<FacebookStatus> statuses = mFacebookCtrl.getFriendsStatuses(fbUid);
				CastData.CastSocialData socialData = new CastData.CastSocialData();
				if (statuses != null) {
					for (FacebookStatus status : statuses) {
		        		CastData.CastTextItem textItem = new CastData.CastTextItem();
		        		textItem.text = status.getMessage();
		        		textItem.time = status.getFuzzyTime();
		        		socialData.items.add(textItem);
					}
				}
				mCastData.setSocialData(socialData);
				mMessageStream.sendSocialData(socialData);
			}
        }
	}
	@Override
	public void onFacebookFriendStatusChanged() { }
	@Override
	public void onFacebookLoginStateChanged() { }
	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) { }
	@Override
	public void onMicrophoneMuteChanged() { }
	
  ////////////////////////////////////// IImCtrlObserver  /////////////////////////////////////////
	
	// not used
	@Override
	public void onImSessionDeleted(ImSession session) { }
	@Override
	public void onImSessionRead(ImSession session) { }
	@Override
	public void onMessageDeleted(InstantMessage im) { }
	@Override
	public void onMessageDeliveryFailed(InstantMessage im) { }
	@Override
	public void onMessageRead(InstantMessage im) { }
	@Override
	public void onMessageSend(InstantMessage im) { }
	@Override
	public void onMessagesAddedToSession() { }
	@Override
	public void onUnreadMessageNumberUpdated(int unreadNumber, ImSession.ESessionType sessionType) { }
	@Override
	public void onUserTyping(ImSession session) { }
	@Override
	public void onError(IImManager.EImErrorType error, BriaError errorData, Object data) { }
	@Override
	public void onAudioStreamChanged(int messageId) { }
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) { }
	@Override
	public void onRemotePartyPresenceUpdate(Presence presence) { }
	
	///////////////////// IImCtrlObserver callbacks that refresh the messages //////////////////////////
	
	@Override
	public void onMessageQueued(InstantMessage im, String interrupterId) {
		// The IM callbacks are not gated on the Cast connection; updateMessages does nothing while
		// no active call is stored.
		updateMessages();
	}
	/**
	 * A received message triggers the same session check as a queued one.
	 */
	@Override
	public void onMessageReceived(InstantMessage im) {
		updateMessages();
	}
	/**
	 * A changed session list can change which session matches the caller, so the messages are
	 * re-evaluated.
	 */
	@Override
	public void onImSessionListChanged() {
		updateMessages();
	}
}
