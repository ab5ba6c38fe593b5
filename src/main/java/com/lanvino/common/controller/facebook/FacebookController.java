/*
 * Manages the app's Facebook login session and supplies friend data (profile pictures and status
 * messages) plus a share dialog to observers registered through RCtrlBase. Each request method
 * starts asynchronous network work (an AsyncTask for pictures, SDK Request.executeAsync for FQL
 * status queries) whose callback fills one of three in-memory maps keyed by user name and then
 * fires an observer event. The matching getters only read those maps, so callers must request
 * first and read after the event. Every getter and request is gated by isLoggedIn, which needs
 * both the FeatureFacebook setting and an open session, and doLogin/doLogout replace both the
 * session field and the SDK's active session.
 */
package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookController extends RCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> implements IFacebookCtrlActions, IFacebookCtrlObserver {

    private final String LOG_TAG = "FacebookController";

    // Outcome of the publish (feed) dialog
    public enum FacebookPublishState {
        SUCCESS, CANCELLED, CLOSED, ERROR
    }

    /**
     * Upper bound used by getFriendProfilePicture: once the picture map holds this many entries it
     * is emptied in one go rather than evicted one by one.
     */
    private final int IMAGE_CACHE_SIZE = 10;

    /**
     * Checked in order by isFacebookAppInstalledReal; finding either one is enough to choose
     * native single sign-on at login.
     */
    private final String[] PACKAGE_NAMES = { "com.facebook.android", "com.facebook.katana" };

    /**
     * Read permissions requested in doLogin; the FQL status queries depend on the status-related
     * ones being granted.
     */
    private final String[] READ_PERMISSIONS = { "user_about_me", "user_status", "friends_about_me", "friends_status", "friends_online_presence",
            "read_stream" };

    /**
     * Null until doLogin builds one and again after logout; isLoggedIn also requires it to be
     * opened.
     */
    private Session session;

    /**
     * Latest non-blank status per user name, written by requestLastFriendStatus; may hold null for
     * a user whose query found nothing or failed.
     */
    private Map<String, FacebookStatus> friendStatus;

    /**
     * Downloaded picture per user name, written on the UI thread by requestFriendProfilePicture; a
     * failed download stores null.
     */
    private Map<String, Bitmap> friendPicture;

    /**
     * Status lists per user name from requestFriendsStatuses; only replaced when a query returns
     * at least one non-blank message.
     */
    private Map<String, List<FacebookStatus>> statusesById;

    private IController controller;

    private ISettingsCtrlActions settingsController;

    private String packageName;

    /**
     * Resolves the settings controller once here, so isLoggedIn can read the FeatureFacebook flag
     * on each call.
     */
    public FacebookController(IController controller) {
        this.controller = controller;
        settingsController = controller.getSettingsCtrl().getEvents();
        friendStatus = new HashMap<String, FacebookStatus>();
        friendPicture = new HashMap<String, Bitmap>();
        statusesById = new HashMap<String, List<FacebookStatus>>();
        packageName = controller.getContext().getPackageName();
    }

    private void fireOnFacebookFriendPictureChanged() {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookFriendPictureChanged();
            }
        });
    }

    private void fireOnFacebookFriendStatusChanged() {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookFriendStatusChanged();
            }
        });
    }

    private void fireOnFacebookFriendStatusesDelivered() {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookFriendStatusesDelivered();
            }
        });
    }

    private void fireOnFacebookLoginStateChanged() {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookLoginStateChanged();
            }
        });
    }

    private void fireOnFacebookPublishCompleted(final FacebookPublishState state) {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookPublishCompleted(state);
            }
        });
    }

    /**
     * Probes each known package through PackageManager; NameNotFoundException just means that
     * package is absent, and the loop stops at the first hit.
     */
    private boolean isFacebookAppInstalledReal(Context context) {
        boolean isFacebookInstalled = false;
        for (String packageName : this.PACKAGE_NAMES) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                isFacebookInstalled = true;
                break;
            } catch (PackageManager.NameNotFoundException e) {}
        }
        return isFacebookInstalled;
    }

    @Override
    public void clearMemory() {
        friendPicture.clear();
    }

    @Override
    public void createPublishDialog(Activity activity) {
        Bundle postParams = new Bundle();

        String link;
        if (BillingUtils.getBillingType() == EBillingType.Amazon) {
            link = Utils.getResourceString("tAmazonStoreUrl");
        } else {
            link = Utils.getResourceString("tGooglePlayUrl") + Utils.getPackageName();
        }

        postParams.putString("description", Utils.getResourceString("tSocialMediaShareFacebookText"));
        postParams.putString("link", link);

        final WebDialog.FeedDialogBuilder publishBuilder = new WebDialog.FeedDialogBuilder(activity, getSession(), postParams);

        publishBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle postedValues, FacebookException error) {
                // Outcome mapping: no error with a post_id is SUCCESS, no error without post_id is
                // CANCELLED, an SDK cancel exception is CLOSED, any other error is ERROR; exactly
                // one event fires per completion.
                FacebookPublishState state = FacebookPublishState.SUCCESS;
                if (error == null) {
                    final String postId = postedValues.getString("post_id");
                    if (postId != null) {
                        state = FacebookPublishState.SUCCESS;
                        fireOnFacebookPublishCompleted(state);
                    } else {
                        state = FacebookPublishState.CANCELLED;
                        fireOnFacebookPublishCompleted(state);
                    }
                } else if (error instanceof FacebookOperationCanceledException) {
                    state = FacebookPublishState.CLOSED;
                    fireOnFacebookPublishCompleted(state);
                } else {
                    state = FacebookPublishState.ERROR;
                    fireOnFacebookPublishCompleted(state);
                }
            }
        });

        publishBuilder.build().show();

    }

    @Override
    public void doLogin(Activity activity) {
        if (!isLoggedIn()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(activity);

            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);

                // Native app present means SSO_ONLY (login through that app); otherwise SSO is
                // suppressed and the SDK falls back to its web login.
                if (isFacebookAppInstalledReal(activity)) {
                    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
                } else {
                    openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                }

                openRequest.setPermissions(Arrays.asList(READ_PERMISSIONS));

                Session.StatusCallback completionHandler = new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState status, Exception error) {
                        // The callback can run for several state changes; only an opened session
                        // is stored and announced, while errors are just logged and leave the
                        // earlier field value in place.
                        if (session.isOpened()) {
                            FacebookController.this.session = session;
                            Session.setActiveSession(session);
                            fireOnFacebookLoginStateChanged();
                        } else if (error != null) {
                            Log.e(LOG_TAG, LOG_TAG, error);
                        }
                    }

                };

                openRequest.setCallback(completionHandler);

                // The session is stored and made active before openForRead so the SDK and this
                // class refer to the same instance while the login is in progress.
                session = new Session.Builder(activity).build();
                Session.setActiveSession(session);
                session.openForRead(openRequest);
            }
        }
    }

    @Override
    public void doLogout() {
        doLogoutWithoutFiringEvent();
        fireOnFacebookLoginStateChanged();
    }

    /**
     * Makes this session active so token clearing and closing act on it, then resets the SDK's
     * active session to null; the field is nulled even when no session existed.
     */
    public void doLogoutWithoutFiringEvent() {
        if (session != null) {
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
            session.close();
            Session.setActiveSession(null);

        }
        session = null;
    }

    @Override
    public IFacebookCtrlActions getEvents() {
        return this;
    }

    @Override
    public Bitmap getFriendProfilePicture(String userName) {
        Bitmap bitmap = null;

        if (isLoggedIn()) {

            if (userName != null) {
                bitmap = friendPicture.get(userName);
            }

            // Very simple cache mechanism
            if (friendPicture.size() >= IMAGE_CACHE_SIZE) {
                friendPicture.clear();
            }

            if (userName != null && bitmap != null) {
                friendPicture.put(userName, bitmap);
            }
        }

        return bitmap;
    }

    @Override
    public List<FacebookStatus> getFriendsStatuses(String userName) {
        List<FacebookStatus> statuses = null;
        if (isLoggedIn() && userName != null) {
            statuses = statusesById.get(userName);
        }
        return statuses;
    }

    @Override
    public FacebookStatus getLastFriendStatus(String userName) {
        FacebookStatus facebookStatus = null;

        if (isLoggedIn() && userName != null) {
            facebookStatus = friendStatus.get(userName);

        }

        return facebookStatus;
    }

    /**
     * Reads the whole response into a string, then takes picture.data.url from the JSON. Returns
     * an empty string when reading fails, the body is blank, any of the three keys is missing, or
     * the URL is blank.
     */
    public String getPhotoUrlFromJsonUrl(URL jsonUrl) {
        BufferedReader reader = null;
        String jsonString = null;
        String imageUrl = "";

        try {
            reader = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));

            StringBuilder builder = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }

            jsonString = builder.toString();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Facebook: getPhotoUrlFromJsonUrl() ", e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {

            }
        }

        if (jsonString != null && !jsonString.trim().isEmpty()) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONObject pictureObject = jsonObject.getJSONObject("picture");
                JSONObject dataObject = pictureObject.getJSONObject("data");
                imageUrl = dataObject.getString("url");

                if (imageUrl == null || imageUrl.trim().isEmpty()) {
                    throw new Exception("The picture URL was empty.");
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error parsing JSON ", e);
                imageUrl = "";
            }
        }

        return imageUrl;
    }

    @Override
    public Session getSession() {
        // Hidden whenever isLoggedIn is false, including when the session is open but the Facebook
        // setting is turned off.
        return isLoggedIn() ? session : null;
    }

    @Override
    public boolean isFacebookAppInstalled(Context context) {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        // Turning off FeatureFacebook makes every getter return null and every request a no-op
        // even with an open session.
        return settingsController.getBool(ESetting.FeatureFacebook) && session != null && session.isOpened();

    }

    @Override
    public void onFacebookFriendPictureChanged() {
        Log.d(LOG_TAG, "Facebook Controller friend picture changed");
    }

    @Override
    public void onFacebookFriendStatusChanged() {
        Log.d(LOG_TAG, "Facebook Controller friend status changed");
    }

    @Override
    public void onFacebookFriendStatusesDelivered() {
        Log.d(LOG_TAG, "Facebook Controller friend's statuses delivered");
    }

    @Override
    public void onFacebookLoginStateChanged() {
        Log.d(LOG_TAG, "Facebook Controller login state changed");
    }

    @Override
    public void onFacebookPublishCompleted(FacebookPublishState state) {
        Log.d(LOG_TAG, "Facebook Controller Facebook Publish completed");
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> real) {
    }

    @Override
    public void requestFriendProfilePicture(final String userName) {

        if (isLoggedIn()) {
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {

                    Bitmap bitmap = null;

                    try {
                        // Checked again because the user may log out between scheduling and
                        // running the task.
                        if (isLoggedIn()) {
                            final String accessToken = getSession().getAccessToken();
                            URL url = new URL("https://graph.facebook.com/" + userName
                                    + "/?fields=picture.type(large).width(500).height(500)&access_token=" + accessToken);
                            // An empty URL from getPhotoUrlFromJsonUrl makes the URL constructor
                            // throw, which lands in the catch blocks and leaves bitmap null.
                            InputStream in = new URL(getPhotoUrlFromJsonUrl(url)).openConnection().getInputStream();
                            try {
                                bitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                        }
                    } catch (MalformedURLException e) {

                    } catch (IOException e) {

                    } catch (Exception e) {

                    }

                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Runs on the UI thread, so the map is changed there; a null result is stored
                    // too and the event still fires.
                    friendPicture.put(userName, bitmap);
                    fireOnFacebookFriendPictureChanged();
                }

            }.execute();
        }
    }

    @Override
    public void requestFriendsStatuses(final String userName, int numberOfStatuses) {
        if (isLoggedIn()) {
            // Caps the query at 15 rows: asking for 20 gives LIMIT 15, asking for 5 gives LIMIT 5.
            final int statusesLimit = numberOfStatuses > 15 ? 15 : numberOfStatuses;
            String statusQuery = "SELECT message, time FROM status WHERE uid = " + userName + " LIMIT " + statusesLimit;
            Bundle params = new Bundle();
            params.putString("q", statusQuery);

            Request request = new com.facebook.Request(session, "/fql", params, HttpMethod.GET,
                    new com.facebook.Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            // Blank messages are skipped and kept ones are trimmed, so the list
                            // can be shorter than the LIMIT.
                            List<FacebookStatus> statuses = new ArrayList<FacebookStatus>();
                            try {
                                JSONArray arr = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json_obj = arr.getJSONObject(i);

                                    String message = json_obj.getString("message");
                                    String time = json_obj.getString("time");

                                    if (message != null && message.trim().length() != 0) {
                                        FacebookStatus facebookStatus = new FacebookStatus(message.trim(), time);
                                        statuses.add(facebookStatus);
                                    }
                                }

                            } catch (Exception e) {
                                if (e != null) {
                                    Log.e(LOG_TAG, e.getMessage(), e);
                                }
                            }

                            // An empty or failed result keeps the previously stored list, yet the
                            // delivered event below fires in every case.
                            if (statuses.size() > 0) {
                                statusesById.put(userName, statuses);
                            }

                            fireOnFacebookFriendStatusesDelivered();
                        }
                    });

            // Initiate API call
            request.executeAsync();
        }
    }

    @Override
    public void requestLastFriendStatus(final String userName) {
        if (isLoggedIn()) {
            // Fetches up to 10 rows so blank messages can be skipped; the first non-blank one
            // wins.
            String statusQuery = "SELECT message, time FROM status WHERE uid = " + userName + " LIMIT 10";
            Bundle params = new Bundle();
            params.putString("q", statusQuery);

            Request request = new com.facebook.Request(session, "/fql", params, HttpMethod.GET,
                    new com.facebook.Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            FacebookStatus facebookStatus = null;
                            try {
                                JSONArray arr = response.getGraphObject().getInnerJSONObject().getJSONArray("data");

                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject json_obj = arr.getJSONObject(i);

                                    String message = json_obj.getString("message");
                                    String time = json_obj.getString("time");

                                    if (message != null && message.trim().length() != 0) {
                                        facebookStatus = new FacebookStatus(message.trim(), time);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                if (e != null) {
                                    Log.e(LOG_TAG, e.getMessage(), e);
                                }
                            }
                            // Always written, so a query with no usable message overwrites an
                            // earlier status with null before the event fires.
                            friendStatus.put(userName, facebookStatus);
                            fireOnFacebookFriendStatusChanged();
                        }
                    });

            // Initiate API call
            request.executeAsync();

        }

    }

    @Override
    public void shutDown() throws Throwable {

    }

}
