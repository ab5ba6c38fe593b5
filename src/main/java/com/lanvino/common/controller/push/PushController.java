/*
 * Registers the device's push-enabled SIP accounts with a push server over HTTP and switches those
 * accounts between locally enabled and disabled depending on whether the app is in the background.
 * An idle phone state while the app is in the background or the screen is off starts a timer. The
 * timer's task calls activatePush, which calls registerToPushServer. That method builds one JSON
 * request per account that has no calls and hands it to doRegistration, which posts it on a worker
 * thread with retries and applies the result on the main thread. The counters numOfAccounts and
 * numOfRegisteredAccounts and the doShutdown flag are shared by prepareAppShutdown,
 * registerToPushServer and each registration's completion, so observers hear
 * onPushInitiatedShutdown once the pending count reaches zero. A non-empty registration token,
 * loaded in the constructor or stored by saveGcmRegistrationId, is needed before any request is
 * sent.
 */
package com.lanvino.common.controller.push;

import android.os.AsyncTask;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the push controller and its own action interface, and observes the phone controller
 * for state changes.
 */
public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions> implements IPhoneCtrlObserver, IPushCtrlActions
{
    //#region Private properties
    private Timer pushTimer;
    /**
     * Overwritten by registerToPushServer and enableAccounts with whichever list each fetched
     * last.
     */
    private List<Account> accounts;

    /**
     * Sent as the request token; when null or empty, every registration attempt returns false
     * without contacting the server.
     */
    private String gcmRegistrationId;
    private int gcmRegisteredVersion;

    private Controller mController;
    private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Sent as applicationId in each registration request.
     */
    private String ApiKey = "";
    /**
     * Starts true, so a timer that fires before any setIsBackground call still registers.
     */
    private boolean isBackground = true;

    /**
     * Count of accounts still pending during shutdown; each account is decremented once, either
     * when it is skipped for calls or when its registration completes.
     */
    private int numOfAccounts;
    /**
     * Compared in disableAccount against the number of enabled push accounts to decide whether the
     * stack can be stopped.
     */
    private int numOfRegisteredAccounts;
    /**
     * The shown code only ever sets this to true, in prepareAppShutdown.
     */
    private boolean doShutdown = false;

    /**
     * Shared source of jitter for the retry backoff, so that concurrent registrations do not retry
     * in lockstep.
     */
    private final static Random random = new Random();
    //#endregion

    public PushController(Controller controller)
    {
        mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mAccountsCtrl = mController.getAccountsCtrl().getEvents();

        gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        accounts = new ArrayList<Account>();
        ApiKey = mSettingsCtrl.getStr(ESetting.PushGcmApiKey);

        // Attaching here is what lets OnPhoneStateChanged start the push timer; shutDown detaches
        // it again.
        mController.getPhoneCtrl().getObservable().attachObserver(this);
    }

    //#region Private Methods

    private void activatePush()
    {
        // The flag is read when the timer fires, not when it starts, so a switch to the foreground
        // in the meantime suppresses registration.
        if (isBackground)
        {
            registerToPushServer(true);
        }
    }

    private String buildJsonRegistrationObject(String sipUser, boolean subscribe)
    {
        String deviceId = Utils.getDeviceId();

        UUID uuid;
        try
        {
            // A name-based UUID from the device id gives the same sip.instance on every run for
            // this device.
            uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
        }
        catch (UnsupportedEncodingException e)
        {
            Log.d("PushController", "Error - using random uuid");
            // A random UUID differs on every call, so the instance id is not stable on this path.
            uuid = UUID.randomUUID();
        }
        final String sip_instance = "<urn:uuid:" + uuid.toString() + ">";

        JSONObject pushObj = new JSONObject();
        JSONObject reqObj = null;
        try
        {
            reqObj = new JSONObject();
            pushObj.put("pushRequest", reqObj);

            reqObj.put("type", "gcm");
            reqObj.put("applicationId", ApiKey);
            reqObj.put("token", gcmRegistrationId);
            reqObj.put("sipUser", sipUser);
            reqObj.put("sip.instance", sip_instance);
            reqObj.put("subscribe", subscribe);
        }
        catch (JSONException e)
        {
           // The object is still serialized after an error, so whatever fields were put before the
           // failure are sent.
           Log.e("PushController", "Error parsing JSON request: " + e.getMessage());
        }

        // Produces
        // {"pushRequest":{"type":"gcm","applicationId":…,"token":…,"sipUser":…,"sip.instance":"<urn:uuid:…>","subscribe":true|false}}.
        return pushObj.toString();
    }

    private void doRegistration(final String nickname, final String serializedCredentials, final String pushJsonObj, final boolean subscribe)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // Read on the worker thread at execution time, so a token saved after this task
                // was queued is still used.
                if (gcmRegistrationId == null || gcmRegistrationId.isEmpty())
                {
                    Log.i("PushController", "Register to backend failed, regId is NULL.");
                    return false;
                }

                Log.d("PushController", "Push " + (subscribe ? "registering" : "un-registering") + " device");

                String pushUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
                final int MAX_ATTEMPTS = 5;
                // Example: if nextInt returns 500, the base is 2500 ms and failures sleep 2500,
                // 5000, 10000 and 20000 ms between the five attempts, at most 37.5 s in total.
                final long BACKOFF_MILLI_SECONDS = 2000 + random.nextInt(1000);

                // Retry with exponential back off
                int attempt = 1;
                long backoff = BACKOFF_MILLI_SECONDS;
                while (attempt <= MAX_ATTEMPTS)
                {
                    Log.d("PushController", "Attempt #" + attempt + " to register account: " + nickname);

                    boolean success = false;
                    Exception exception = null;

                    try
                    {
                        post(pushUrl, serializedCredentials, pushJsonObj);
                        success = true;
                    }
                    catch (Exception e)
                    {
                        success = false;
                        exception = e;
                    }

                    if (!success)
                    {
                        Log.i("PushController", "Failed to register account: " + nickname + " , on attempt " + attempt,
                                    exception);

                        // No sleep after the fifth failure; the loop breaks and false is returned.
                        if (attempt != MAX_ATTEMPTS)
                        {
                            try
                            {
                                Thread.sleep(backoff);
                            }
                            catch (InterruptedException e1)
                            {
                                // Restores the interrupt flag and gives up, so the result is
                                // false.
                                Thread.currentThread().interrupt();
                                break;
                            }

                            backoff *= 2;
                            attempt++;
                            continue;
                        }
                        break;
                    }
                    // The first successful post ends the task with true.
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                // AsyncTask runs this on the main thread, and the background flag is read at
                // completion time rather than at start.
                boolean isBkg = getIsBackground();
                if (success)
                {
                    Log.i("PushController", "Registered to push server: " + subscribe + ",  account: " + nickname);

                    // A single setting shared by all accounts, so it reflects whichever account's
                    // successful request finished last.
                    mSettingsCtrl.set(ESetting.PushRegistered, Boolean.valueOf(subscribe));

                    if (subscribe)
                    {
                        numOfRegisteredAccounts++;

                        // A subscribed account is disabled locally only while the app is still in
                        // the background or shutting down; otherwise it stays enabled.
                        if (isBkg || doShutdown)
                        {
                            if (isBkg)
                            {
                                Log.i("PushController", "App still in background, disabling account");
                            }
                            else
                            {
                                Log.i("PushController", "App not in background anymore but being shutdown, disabling account");
                            }
                            disableAccount(nickname);
                        }
                        else
                        {
                            Log.i("PushController", "App not in background anymore, leaving the account in enabled state");
                        }

                    }
                    else if (numOfRegisteredAccounts > 0)
                    {
                        numOfRegisteredAccounts--;
                    }
                }
                else
                {
                    Log.e("PushController", "Registration to push server failed.");
                }

                // Runs whether or not this request succeeded, re-enabling every account still
                // marked with active push once the app is in the foreground.
                if (!isBkg && !doShutdown)
                {
                    enableAccounts(null);
                }

                // Example: prepareAppShutdown sets the count to 2, one account is skipped for a
                // call (count 1), and the other completes here (count 0), which fires the shutdown
                // notification.
                numOfAccounts--;
                if (doShutdown && numOfAccounts == 0)
                {
                    fireOnPushInitiatedShutdown();
                }
            }
        }.execute(null, null, null);
    }

    private void fireOnPushInitiatedShutdown()
    {
        // Delivers the callback through the base class to every attached push observer.
        notifyObserver(new INotificationAction<IPushCtrlObserver>()
        {
            @Override
            public void execute(IPushCtrlObserver observer)
            {
                observer.onPushInitiatedShutdown();
            }
        });
    }

    /**
     * True only when both the UseTsm and FeatureTsmTunnel settings are on.
     */
    private boolean isTscfOn()
    {
        boolean useTsm = mSettingsCtrl.getBool(ESetting.UseTsm);
        boolean tsmTunnel = mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel);

        return (tsmTunnel && useTsm);
    }

    private void post(String endpoint, String serializedCredentials, String pushReq) throws Exception
    {
        HttpURLConnection conn = null;
        try
        {
            Log.d("PushController", "Sending push request to: " + endpoint);
            URL url = new URL(endpoint);

            conn = (HttpURLConnection) url.openConnection();

            // Certificate checking on this connection follows the VerifyHttpsCert setting.
            boolean ignoreCert = !mSettingsCtrl.getBool(ESetting.VerifyHttpsCert);
            BriaSslCertValidationManager.setIgnoreHttpsCert(ignoreCert);
            BriaSslCertValidationManager.setVerifyHttpsCert(conn);

            // Redirects are not followed, so a 3xx reply becomes a non-200 status and counts as a
            // failed attempt.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            // HTTP Basic authentication, using the Base64 user:password built in
            // registerToPushServer.
            conn.setRequestProperty("Authorization", "Basic " + serializedCredentials);
            conn.setDoOutput(true);

            String contentType = "application/json";
            conn.setRequestProperty("Content-Type", contentType);

            String body = pushReq;
            if (body != null && body.length() > 0)
            {
                Log.d("PushController", "Adding body to server registration request.");
                // Fixed-length streaming sends the body without buffering it; both the length and
                // the written bytes use the platform default charset, so they match.
                conn.setFixedLengthStreamingMode(body.getBytes().length);
            }

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(body.getBytes());
            out.flush();
            out.close();

            // Only exactly 200 counts as success; 201 or 204, for example, are retried as
            // failures.
            int statusCode = conn.getResponseCode();
            if (statusCode != 200)
            {
                Log.i("PushController", "Registration to push server failed. Response code: " + statusCode);
                String statusMessage = conn.getResponseMessage();
                Log.i("PushController", "Registration to push server failed: " + statusMessage);
                throw new Exception();
            }

            Log.d("PushController", "Push request - Closing connection.");
            conn.disconnect();
        }
        catch (Exception e)
        {
            Log.d("PushController", "Push request - Closing connection.");
            if (conn != null)
            {
                conn.disconnect();
            }
            // Wraps any failure, including the non-200 case, so doRegistration's catch treats all
            // of them as one failed attempt.
            throw new Exception(e);
        }
    }
    //#endregion

    //#region IPushCtrlActions Implementation

    @Override
    public IPushCtrlActions getEvents()
    {
        return this;
    }

    @Override
    public void saveGcmRegistrationId(String regId, int versionCode)
    {
        Log.i("PushController", "Saving GCM registration ID, versionCode: " + versionCode);
        // Kept in the field for later requests and stored with the app version, so
        // getGcmRegistrationId can tell when the token belongs to an older build.
        gcmRegistrationId = regId;
        gcmRegisteredVersion = versionCode;
        mSettingsCtrl.set(ESetting.GcmRegistrationId, gcmRegistrationId);
        mSettingsCtrl.set(ESetting.GcmAppVersion, gcmRegisteredVersion);
    }

    @Override
    public String getGcmRegistrationId(int appVersion)
    {
        String registrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);

        // An empty stored token is returned as "" without checking the version.
        if (registrationId.isEmpty())
        {
            registrationId = "";
            return registrationId;
        }

        int registeredVersion = mSettingsCtrl.getInt(ESetting.GcmAppVersion);

        // Example: stored version 12 and appVersion 13 returns "", so a token saved by an older
        // build is treated as absent.
        if (registeredVersion != appVersion)
        {
            Log.i("PushController", "App version changed.");
            registrationId = "";
        }

        return registrationId;
    }

    @Override
    public void startPushTimer(int time)
    {
        // Cancelling first leaves at most one pending push task; the new Timer uses a daemon
        // thread.
        if (pushTimer != null)
        {
            pushTimer.cancel();
        }
        pushTimer = new Timer(true);
        // A one-shot schedule: the task runs once after the given number of milliseconds.
        pushTimer.schedule(new PushTimerTask(), time);

        Log.i("PushController", "Starting push timer.");
    }

    @Override
    public void cancelPushTimer()
    {
        if (pushTimer != null)
        {
            pushTimer.cancel();
            // Clearing the field makes a repeated cancel a no-op.
            pushTimer = null;
            Log.i("PushController", "Canceling push timer.");
        }
    }

    @Override
    public void setIsBackground(boolean inBackground)
    {
        isBackground = inBackground;
    }

    public boolean getIsBackground()
    {
        return isBackground;
    }

    @Override
    public void registerToPushServer(boolean enableNotification)
    {
        Log.d("PushController", "RegisterToPushServer called");

        // Re-reads the enabled push accounts on every call, so accounts changed since the last
        // call are picked up.
        accounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);

        if (accounts == null || accounts.isEmpty())
        {
            Log.d("PushController", "There are no Push enabled accounts.");
            return;
        }

        for (Account account : accounts)
        {
            List<?> allCalls = mController.getPhoneCtrl().getEvents().getCallsForAccount(account.getNickname());
            // A null call list is treated like a busy account: no request is sent, but it still
            // counts as finished toward shutdown.
            if (allCalls == null || !allCalls.isEmpty())
            {
                Log.d("PushController", "There are active calls on account: " + account.getNickname());
                numOfAccounts--;
                if (doShutdown && numOfAccounts == 0)
                {
                    fireOnPushInitiatedShutdown();
                }
            }
            else
            {
                String sipUser = account.getUserName();
                String sipPassword = account.getPassword();

                String pushJsonObject = buildJsonRegistrationObject(sipUser, enableNotification);

                // Joined as user:password and Base64-encoded for the Authorization header in post.
                String serializedCredentials = sipUser + ":" + sipPassword;
                serializedCredentials = Base64.encodeBytes(serializedCredentials.getBytes());

                // Each account gets its own AsyncTask, so completions and their counter updates
                // can arrive in any order.
                doRegistration(account.getNickname(), serializedCredentials, pushJsonObject, enableNotification);
            }
        }
    }

    public void disableAccount(String nickname)
    {
        Account account = mAccountsCtrl.getAccount(nickname);
        // Counted before this account is disabled, and compared with the registered count below.
        int numOfPushAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();
        if (account != null)
        {
            Log.d("PushController", "Disabling account: " + account.getNickname());
             // Sets the push state to true before disabling; enableAccounts later sets it back to
             // false.
             mAccountsCtrl.updateAccountPushState(account, true);
             mAccountsCtrl.disableAccount(account);
        }
        boolean hasAccountWithEnabledPush = false;
        // Looks for any still-active account that uses push notifications; finding one keeps the
        // stack running.
        List<Account> accounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip);
        for(Account acc : accounts){
            if(acc.getBool(EAccSetting.UsePushNotifications)){
                hasAccountWithEnabledPush = true;
                break;
            }
        }

        // Stop the stack once every push account is registered and no active account still uses push
        if (isTscfOn() && RegistrationManager.isInitialized() && (numOfPushAccounts == numOfRegisteredAccounts) && !hasAccountWithEnabledPush){
            Log.i("PushController", "Shutting down since there are no push accounts active");
            // Example: 2 enabled push accounts, 2 successful subscriptions, no active push account
            // and both tunnel settings on stops the stack.
            RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl).stopStack();
        }        
        Log.d("PushController", "Accounts are disabled.");
    }

    @Override
    public void enableAccounts(String reason)
    {
        // Accounts whose push state is active, which are the ones disabled after a successful
        // subscription.
        accounts = mAccountsCtrl.getAccountsWithActivePush(EAccountType.Sip);
        if (accounts != null)
        {
            for (Account account : accounts)
            {
                // Re-fetched by nickname, and that account, not the list entry, is the one
                // enabled.
                Account accountToEnable = mAccountsCtrl.getAccount(account.getNickname());
                
                // With reason "Call", only accounts that allow incoming calls are enabled; with
                // null or any other reason, every listed account is enabled.
                if(reason !=null && reason.equals("Call")) {
                    if(!accountToEnable.getBool(EAccSetting.AllowIncomingCalls))
                        continue;
                }
                
                mAccountsCtrl.enableAccount(accountToEnable);
                mAccountsCtrl.updateAccountPushState(accountToEnable, false);

                Log.d("PushController", "Enabling account: " + account.getNickname());
            }
        }
        Log.d("PushController", "Accounts are enabled.");
    }

    @Override
    public void prepareAppShutdown()
    {
        // Register push accounts and set doShutdown to true,
        // observers are notified once every registration has finished (or failed)
        numOfAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();

        // With no enabled push accounts, observers are told at once and no request is made.
        if (numOfAccounts > 0)
        {
            // Resetting the counter makes disableAccount's comparison count only the subscriptions
            // made during this shutdown.
            numOfRegisteredAccounts = 0;
            doShutdown = true;
            registerToPushServer(true);
        }
        else
        {
            fireOnPushInitiatedShutdown();
        }
    }
    //#endregion

    //#region IPhoneCtrlObserver Implementation
    @Override
    public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState eState)
    {
       // Only the idle state arms the timer, and only while the app is in the background or the
       // screen is off.
       if (eState.equals(IPhoneCtrlEvents.EPhoneState.eIdle) && (Utils.isApplicationInBackground() || !Utils.isScreenOn()))
       {
           Log.d("PushController", "Phone state changed. Activating push.");
           startPushTimer(3000);
       }
    }

    @Override
    public void shutDown() throws Throwable
    {
        // Stops any pending push task before detaching, so no registration starts after shutdown
        // begins.
        cancelPushTimer();
        mController.getPhoneCtrl().getObservable().detachObserver(this);
    }

    /**
     * Runs on the Timer's own thread, not the main thread.
     */
    private class PushTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            activatePush();
        }
    }

    /**
     * This and the remaining phone observer callbacks are empty; the controller reacts only to
     * phone state changes.
     */
    @Override
    public void OnManualHandoff(boolean enable)
    {
    }

    @Override
    public void OnGoodQualityProven()
    {
    }

    @Override
    public void onAudioStreamChanged(int stream)
    {
    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean connected)
    {
    }

    @Override
    public void OnPoorNetworkQuality(boolean poorQuality)
    {
    }
    
    @Override
    public void OnPktLossInfo(int lossRatio){
        
    }

    @Override
    public void OnMissedCall()
    {
    }

    @Override
    public void OnNativeCallTerminated()
    {

    }

    @Override
    public void OnCallDataUpdated(CallData callData)
    {

    }

    @Override
    public void OnDisplayMessage(String msg, ICallStateObserver.EMessageFormatHint messageFormatHint)
    {

    }

    @Override
    public void OnDisplayMessage(String msg)
    {

    }

    @Override
    public void OnKeyguardDisable()
    {

    }

    @Override
    public void OnKeyguardEnable()
    {

    }

    @Override
    public void onMicrophoneMuteChanged()
    {
    }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType)
    {
    }

    @Override
    public void OnCallVideoStateChanged(CallData callData)
    {
    }

    @Override
    public void OnVQmonServerPostFinished(final boolean success, final Exception e)
    {

    }

    @Override
    public void OnVQmonAlert(int alertId, int direction, int level, 
            String explanation)
    {

    }

    @Override
    public void OnBringGuiToForegroundDueToIncomingCall()
    {

    }

    @Override
    public void OnNewCommLog(ICommLog cLog)
    {

    }

	@Override
	public void OnPowerManagerDeactivate() {
	}
	
	@Override
	public void OnPowerManagerActivate() {
	}

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl)
    {
    }
    //#endregion
}
