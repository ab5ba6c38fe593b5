/*
 * Offers three ways to share the app's store link: Facebook, an installed Twitter client, or
 * email. A Facebook tap logs the user in first if needed, and the login-state callback then opens
 * the share dialog. When publishing finishes, the user is logged out again unless they were
 * already logged in and the Facebook feature is enabled. A Twitter tap dims the buttons, shortens
 * the store link on a background thread, then starts the found client with the short link. GD
 * state callbacks react to a data leakage policy: they can turn the share feature off and close
 * the screen. Every lifecycle event is forwarded to the Facebook UiLifecycleHelper.
 */
package com.lanvino.voip.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingType;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookController.FacebookPublishState;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.Callback;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ShareActivity extends Activity implements OnClickListener, IFacebookCtrlObserver, StatusCallback,
		Callback, GDStateListener {

	private final String            LOG_TAG       = "ShareActivity";

	/**
	 * Set in onCreate from the running service's controller; this activity is attached as a
	 * Facebook observer there and detached in onDestroy.
	 */
	private IController				controller;
	private ISettingsCtrlActions	settings;
	private IFacebookCtrlActions	facebook;
	
	/**
	 * Milliseconds used by both the dimming and the restoring fade, so fading out and back in take
	 * the same time.
	 */
	private final int				ANIM_DURATION	= 400;
	
	/**
	 * Gets every lifecycle call and activity result so the Facebook SDK can track sessions and
	 * pending share dialog calls.
	 */
	private UiLifecycleHelper uiLifecycleHelper;
	private LinearLayout      layout;
	private View              vFacebook;
	private View              vEmail;
	private View              vTwitter;

	/**
	 * used to determine facebook publish dialog should be shown after the user is logged in
	 */
	private boolean	shouldPublishImmediately;
	/**
	 * used to determine if the user was logged in before he wanted to publish to facebook; if not, user will be logged off
	 */
	private boolean wasLoggedInBefore;

	/** Twitter client package id and application name */
	List<Pair<String, String>> twitterApps;

	/**
	 * Dims the three share buttons to half opacity and makes them unclickable while URL shortening
	 * runs; setFillAfter keeps the dimmed look after the animation ends instead of snapping back
	 * to full opacity.
	 */
	private void disableButtons() {

		for (View view : new View[] { vFacebook, vTwitter, vEmail }) {
			view.setClickable(false);
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.5f);
			aa.setDuration(ANIM_DURATION);
			aa.setFillAfter(true);
			view.startAnimation(aa);
		}

	}

	/**
	 * Posts the long store link to the shortener endpoint off the UI thread, then on the UI thread
	 * either launches the Twitter client with the short link or shows a connection error.
	 */
	private void doAsyncUrlShortening() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				String url = null;

				try {
					URL serverUrl = new URL(getString(R.string.tUrlShortenerApiUrl));

					// The long link is the store URL prefix resource with the package name
					// appended, so a package com.example.app ends the link with com.example.app.
					URL googlePlayLink = new URL(getString(R.string.tGooglePlayUrl) + Utils.getPackageName());

					// URL.getPort returns -1 when the endpoint has no explicit port, and HttpHost
					// treats -1 as the scheme's default port.
					HttpHost targetHost = new HttpHost(serverUrl.getHost(), serverUrl.getPort(), serverUrl
							.getProtocol());

					HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient();

					// The body is a JSON object with the single key longUrl, for example
					// {"longUrl":"<store prefix>com.example.app"}.
					Map<String, String> jsonParams = new HashMap<String, String>();
					jsonParams.put("longUrl", googlePlayLink.toString());

					JSONObject json = new JSONObject(jsonParams);

					HttpPost req = new HttpPost(serverUrl.toExternalForm());
					req.setHeader("Content-Type", "application/json");
					req.setEntity(new StringEntity(json.toString()));

					HttpResponse response = httpClient.execute(targetHost, req);

					HttpEntity entity = response.getEntity();
					
					// With no entity, url stays null, and onPostExecute reports that as a server
					// connection error.
					if(entity != null) {

						JSONObject result = new JSONObject(EntityUtils.toString(entity, "utf-8"));					
	
						// The short link is read from the response's "id" field; a missing field
						// or a non-string value throws, which the catch blocks below absorb,
						// leaving url null.
						url = (String) result.get("id");

					}

				} catch (MalformedURLException e) {
					// Failures are only logged; the task still returns the null url so the UI
					// thread can recover.
					Log.e(LOG_TAG, e.getLocalizedMessage());
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage());
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}
				return url;

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Buttons come back first, so the screen is usable again whether or not shortening
				// worked.
				enableButtons();

				// The client is looked up again here rather than passed from the click, so the
				// intent reflects what is installed now.
				Pair<String, Intent> ret = findTwitterClient();

				// Both a client name and a short link are needed; otherwise only the generic
				// connection error toast is shown.
				if (ret.first != null && result != null) {

					final String message = String.format(
							getString(R.string.tSocialMediaShareTwitterClientNameMessage),
							ret.first);

					CustomToast.makeCustText(ShareActivity.this, message, Toast.LENGTH_LONG).show();

					// The tweet text is the share text resource, one space, then the short link.
					ret.second.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.tSocialMediaShareTwitterText) + " " + result);
					startActivity(ret.second);

				} else {

					CustomToast.makeCustText(ShareActivity.this,
							getString(R.string.tServerConnectionError), Toast.LENGTH_LONG).show();

				}

			}

		}
			.execute();

	}

	/**
	 * Reverses disableButtons: fades the buttons from half to full opacity over the same duration
	 * and makes them clickable again.
	 */
	private void enableButtons() {

		for (View view : new View[] { vFacebook, vTwitter, vEmail }) {

			view.setClickable(true);
			AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
			aa.setDuration(ANIM_DURATION);
			aa.setFillAfter(true);
			view.startAnimation(aa);

		}

	}

	/*
	 * Shares the store link through the Facebook share dialog if it can be presented,
	 * otherwise falls back to the controller's publish dialog.
	 */
	private void showPublishDialog() {

		Log.d(LOG_TAG, "Creating Facebook Publish Dialog");

		// The native share dialog is used only when the installed Facebook app can present it.
		if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

			// Amazon billing builds link to the Amazon store resource as is; every other billing
			// type appends the package name to the Play URL prefix.
			final String url = (BillingUtils.getBillingType() == EBillingType.Amazon) ?
					Utils.getResourceString("tAmazonStoreUrl") :
					Utils.getResourceString("tGooglePlayUrl") + Utils.getPackageName();

			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setLink(url)
					.setDescription(getString(R.string.tSocialMediaShareFacebookText)).build();

			// Tracking the pending call lets the helper match the later activity result and route
			// it to onComplete or onError.
			uiLifecycleHelper.trackPendingDialogCall(shareDialog.present());

		} else {

			// Fallback: the Facebook controller builds its own publish dialog, and its result
			// arrives through onFacebookPublishCompleted.
			facebook.createPublishDialog(ShareActivity.this);

		}

	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {

		// Session status callback from the helper; it only logs the session expiry, state and any
		// exception.
		Log.d(LOG_TAG, "Session date: " + session.getExpirationDate().toString());
		Log.d(LOG_TAG, "Session state: " + state.name());
		Log.d(LOG_TAG, "Exception: " + (exception == null ? "[null]" : exception.getMessage()));

	}

	/**
	 * Returns the first installed Twitter client
	 * @return pair containing application name and intent that can be used to start activity
	 */
	public Pair<String, Intent> findTwitterClient() {
		// The query intent has no action, only the text/plain type, and MATCH_DEFAULT_ONLY limits
		// results to activities that accept default-category intents.
		final Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");

		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// The outer loop over twitterApps sets preference: if the second and fourth listed clients
		// are both installed, the second one's name and intent are returned. A match is any
		// resolved package that starts with the listed prefix.
		for (int i = 0; i < twitterApps.size(); i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps.get(i).first)) {
					// Pinning the package makes startActivity open that client directly rather
					// than a chooser.
					tweetIntent.setPackage(p);
					return new Pair<String, Intent>(twitterApps.get(i).second, tweetIntent);
				}
			}
		}
		// Null when no listed client is installed; onClick checks for this before shortening.
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with this request code also go to the active Facebook session when there is one.
		if (requestCode == 64206 && Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			Log.d(LOG_TAG, "Facebook session result: " + requestCode + " received!");
		}

		Log.d(LOG_TAG, "Request Code: " + requestCode);
		// Every result, including the one above, reaches the helper, which calls back onComplete
		// or onError for tracked share dialogs.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, this);

	}

	@Override
	public void onAuthorized() {

		Log.d(LOG_TAG, "GD: ShareActivity.onAuthorized() called.");

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.ShareActivity_Facebook:
				Log.d(LOG_TAG, "Clicked on Facebook.");
				if (facebook.isFacebookAppInstalled(this)) {
					// Cleared first so a flag left by an earlier, abandoned login cannot open the
					// dialog by surprise.
					shouldPublishImmediately = false;
					// Captured before any login starts, so onFacebookPublishCompleted can tell
					// whether to log out afterwards.
					wasLoggedInBefore = facebook.isLoggedIn();
					if (wasLoggedInBefore) {
						showPublishDialog();
					} else {
						// The dialog opens later, from onFacebookLoginStateChanged, once the login
						// succeeds.
						shouldPublishImmediately = true;
						facebook.doLogin(this);
					}
				} else {
					CustomToast.makeCustText(this, getString(R.string.tFacebookNotInstalled), Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.ShareActivity_Twitter:
				Log.d(LOG_TAG, "Clicked on Twitter.");
				// Here the lookup only checks that a client exists; the intent actually used is
				// built after shortening.
				Pair<String, Intent> ret = findTwitterClient();
				if (ret == null) {
					CustomToast.makeCustText(this, getString(R.string.tSocialMediaShareTwitterClientNotFound), Toast.LENGTH_LONG).show();
				} else {
					// Buttons are disabled before the task starts, so a second tap cannot launch a
					// parallel request; onPostExecute re-enables them.
					disableButtons();
					doAsyncUrlShortening();
					CustomToast.makeCustText(this, getString(R.string.tPleaseWaitShorteningUrl), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.ShareActivity_Email:
				Log.d(LOG_TAG, "Clicked on Email.");
				sendEmail();
				break;

			default:
				Log.d(LOG_TAG, "Unknown item clicked.");
				break;

		}

	}

	@Override
	public void onComplete(PendingCall call, Bundle data) {

		Log.i(LOG_TAG, "Share Success!");
		// Dialog results go through the same handler as the controller's publish results, so the
		// toast and logout rules are shared.
		onFacebookPublishCompleted(FacebookController.FacebookPublishState.SUCCESS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// GD activity setup runs only in builds where Utils reports a GD build.
		if (Utils.isGoodDynamicsBuild()) {
			GDAndroid.getInstance().activityInit(this);
		}
		
		
		uiLifecycleHelper = new UiLifecycleHelper(this, this);
		uiLifecycleHelper.onCreate(savedInstanceState);

		// The list order is the preference order in findTwitterClient; each pair holds a package
		// prefix and the display name used in the toast.
		twitterApps = new ArrayList<Pair<String, String>>();
		twitterApps.add(new Pair<String, String>("com.twitter.android", "Twitter"));
		twitterApps.add(new Pair<String, String>("com.levelup.touiteur", "Plume"));
		twitterApps.add(new Pair<String, String>("com.hootsuite.droid", "HootSuite"));
		twitterApps.add(new Pair<String, String>("com.twidroid", "UberSocial"));

		controller = BriaVoipService.Instance().GetController();
		settings = controller.getSettingsCtrl().getEvents();
		facebook = controller.getFacebookCtrl().getEvents();
		// Attaching delivers login-state and publish-completed events to this activity.
		controller.getFacebookCtrl().getObservable().attachObserver(this);

		setContentView(R.layout.share_activity_layout);
		setTitle(R.string.tSocialMediaShareTitle);

		layout = (LinearLayout) findViewById(R.id.ShareActivity_layout);
		
		vFacebook = layout.findViewById(R.id.ShareActivity_Facebook);
		vFacebook.setOnClickListener(this);

		vEmail = layout.findViewById(R.id.ShareActivity_Email);
		vEmail.setOnClickListener(this);

		vTwitter = layout.findViewById(R.id.ShareActivity_Twitter);
		vTwitter.setOnClickListener(this);

		// Fonts are applied to every child view before recolorScreen sets colors.
		Utils.applyFontsToAllChildViews(layout, true);
		recolorScreen();
		
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Detaching stops controller events from reaching a destroyed activity.
		controller.getFacebookCtrl().getObservable().detachObserver(this);
		uiLifecycleHelper.onDestroy();

	}

	@Override
	public void onError(PendingCall call, Exception error, Bundle data) {

		// A null error produces no toast and no logout.
		if (error != null) {
			Log.e(LOG_TAG, String.format("Share Error: %s", error.toString()));
			onFacebookPublishCompleted(FacebookController.FacebookPublishState.ERROR);
		}

	}

	@Override
	public void onFacebookFriendPictureChanged() {
		//method from IFacebookCtrlObserver; not needed
	}

	@Override
	public void onFacebookFriendStatusChanged() {
		//method from IFacebookCtrlObserver; not needed
	}

	@Override
	public void onFacebookFriendStatusesDelivered() {
		//method from IFacebookCtrlObserver; not needed
	}

	@Override
	public void onFacebookLoginStateChanged() {

		// The flag is cleared before showing the dialog, so later login-state changes do not
		// reopen it.
		if (facebook.isLoggedIn() && shouldPublishImmediately) {
			shouldPublishImmediately = false;
			showPublishDialog();
		}

	}

	@Override
	public void onFacebookPublishCompleted(FacebookPublishState state) {

		if (state == FacebookPublishState.SUCCESS) {
			CustomToast.makeCustText(this, getString(R.string.tSocialMediaShareFacebookFeedbackSuccess), Toast.LENGTH_LONG)
					.show();
		} else {
			CustomToast.makeCustText(this, getString(R.string.tSocialMediaShareFacebookFeedbackFailure), Toast.LENGTH_LONG)
					.show();
		}
		// Logout happens after success or failure if the Facebook feature setting is off or the
		// user logged in only for this share. The session is kept only when both hold: the feature
		// is on and the user was logged in before.
		if ( !settings.getBool(ESetting.FeatureFacebook) || !wasLoggedInBefore) {
			facebook.doLogout();
		}
	}
	
	@Override
	public void onLocked() {

		Log.d(LOG_TAG, "GD: ShareActivity.onLocked() called.");

	}

	@Override
	protected void onPause() {

		super.onPause();
		uiLifecycleHelper.onPause();

	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> i_rcb) {
		//method from IFacebookCtrlObserver; not needed
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		uiLifecycleHelper.onResume();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiLifecycleHelper.onStop();
	}

	@Override
	public void onUpdateConfig(Map<String, Object> configParams) {
		
		Log.d(LOG_TAG, "GD: ShareActivity.onUpdateConfig() called. Parameter: " + configParams);
		
		// This one flag decides the share feature setting, clipboard restriction, the toast text,
		// and whether the screen closes.
		boolean is_data_leakage_policy_enforced = MdmUtils.isDataLeakagePolicyEnforced();
		
		BriaVoipService service = BriaVoipService.Instance();
		// The feature setting is changed only when a service instance exists; the clipboard and
		// toast steps run regardless.
		if (service != null){
			ISettingsUiCtrlActions settingsUICbaseEvents = service.GetUIController().getSettingsUICBase().getUICtrlEvents();
			// Social media sharing is enabled exactly when the data leakage policy is not
			// enforced.
			settingsUICbaseEvents.set(ESetting.FeatureSocialMediaShare, !is_data_leakage_policy_enforced);
		}
		
		if (is_data_leakage_policy_enforced) {
			MdmUtils.restrictClipboard();	
		}
		else {
			MdmUtils.unrestrictClipboard();
		}
		
		CustomToast.makeCustText(this, getResources().getString(R.string.tDataLeakageMessage) + " " +
				(is_data_leakage_policy_enforced ? getResources().getString(R.string.tDataLeakageEnforced) : getResources().getString(R.string.tDataLeakageNotEnforced)), Toast.LENGTH_SHORT).show();

		// Under an enforced policy the share screen closes right after the toast.
		if (is_data_leakage_policy_enforced) {
			ShareActivity.this.finish();
		}
		
	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policyParams) {
		
		Log.d(LOG_TAG, "GD: ShareActivity.onUpdatePolicy() called. Parameter: " + policyParams);

	}

	@Override
	public void onUpdateServices() {

		Log.d(LOG_TAG, "GD: ShareActivity.onUpdateServices() called.");

	}


	@Override
	public void onWiped() {

		Log.d(LOG_TAG, "GD: ShareActivity.onWiped() called.");

		// Wiping is handed entirely to MdmUtils; this method only logs around it.
		MdmUtils.wipeAllData();
		
		Log.d(LOG_TAG, "GD: ShareActivity.onWiped() called.");

	}

	/**
	 * The navigation bar gets the nav bar color, the title the inverse of it, and the three
	 * buttons the selection color; all entries are applied to views under the content root.
	 */
	private void recolorScreen() {
		final Collection<ColoringData> colorData = new ArrayList<ColoringData>();
		colorData.add(new ColoringData(R.id.share_topActionBar, null, ESetting.ColorNavBar, EColoringMode.Simple));
		colorData.add(new ColoringData(R.id.share_title, null, ESetting.ColorNavBar, EColoringMode.Inverse));
		colorData.add(new ColoringData(R.id.ShareActivity_Facebook, null, ESetting.ColorSelection, EColoringMode.Simple, true));
		colorData.add(new ColoringData(R.id.ShareActivity_Twitter, null, ESetting.ColorSelection, EColoringMode.Simple, true));
		colorData.add(new ColoringData(R.id.ShareActivity_Email, null, ESetting.ColorSelection, EColoringMode.Simple, true));

		ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
		ColoringHelper.colorViews(contentView, colorData);
	}
	
	/**
	 * The message/rfc822 type limits the chooser to apps that handle email messages; only the
	 * subject passes through LocalString branding, the body is sent as the raw resource.
	 */
	private void sendEmail() {

		final Intent i = new Intent(Intent.ACTION_SEND);

		String subj = getString(R.string.tSocialMediaShareEmailSubject);
		String body = getString(R.string.tSocialMediaShareEmailText);

		i.putExtra(Intent.EXTRA_SUBJECT, LocalString.getBrandedString(subj));
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.setType("message/rfc822");

		final String chooserTitle = getString(R.string.tSocialMediaShareEmailChooserTitle);
		// Wrapping in a chooser shows the app picker on every share.
		startActivity(Intent.createChooser(i, chooserTitle));

	}
}
