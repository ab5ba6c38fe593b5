/*
 * Turns provisioning UI controller events into MainActivity dialogs: a cover dialog, a login or
 * onboarding dialog, waiting spinners and one-off alerts. The constructor registers the manager as
 * an observer. Each login state change is either handled at once by
 * _showDialogAccordingToLoginState or, while the activity is stopped, only flagged and replayed
 * from onMainActStart. getLoginDialog and doOnboarding share mLoginDialog, which holds either a
 * provisioning dialog or an onboarding dialog, and they pick between them from settings and from
 * mPrevLoginState. destroy dismisses the dialogs, detaches and nulls the references, so no other
 * method can run after it.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages MainActivity's provisioning dialogs (creates, deletes and displays dialogs)
 * depending on events from the provisioning UI controller.
 */
public class ProvisioningDialogMgr implements IProvisioningUiCtrlObserver {

	private static final String LOG_TAG = "ProvisDlgMgr";

	/* ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||    FIELDS     |||||||||||||||*/

	/**
	 * Progress dialog shown while waiting on server response.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Progress dialog shown while onboarding is in progress.
	 */
	private ProgressDialog mProgressDialogOnboarding;
	/**
	 * Main activity field used for performing UI actions on dialogs etc.
	 */
	private MainActivity mMainActivity;
	/**
	 * Reference on settings IFace.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	/**
	 * Reference on provisioning IFace.
	 */
	private IProvisioningUiCtrlActions mProvUiCtrl;
	
	/**
	 * Last state handled by _showDialogAccordingToLoginState, starting at LoggedOut.
	 * getLoginDialog reads it before the current transition is recorded, to decide whether
	 * onboarding may replace the provisioning dialog.
	 */
	private EProvisioningLoginState mPrevLoginState;
	/**
	 * Flag for case, when provisioning login state is changed when MainAct is stopped and then MainAct becomes started.
	 * In this case provisioning login state handling is performed in onMainActStart().
	 */
	private boolean mbProvisLoginStateChangedWhenMainActWasStopped = false;

	/**
	 * Dialog hiding MainActivity while provisioning login is active.
	 */
	private HideMainActDlg mHideMainActDlg;

	/**
	 * Dialog which allows (in ProvisioningOnce mode) to choose: should application be switched to Provisioning mode
	 * in future.
	 */
	private AlertDialog mProvisioningLoginOptionsDialog;
	
	/**
	 * Set to false when after user login emergency pop-up should not be displayed.
	 */
	private boolean mIsShowEmergencyPopUp = true;
	
	/**
	 * Either a ProvisDialog or a CcsOnboardingProvisDialog. _dismissLoginDialog nulls it only if
	 * it was showing, so a hidden dialog object can stay here.
	 */
	private ProvisDialogBase mLoginDialog;
	
	
	/**
	 * Needs the activity's UI controller to already expose its settings and provisioning bases.
	 * Observer callbacks can arrive as soon as the constructor returns.
	 */
	public ProvisioningDialogMgr(MainActivity aMainActivity) {
		mMainActivity = aMainActivity;
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mProvUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();		
		mPrevLoginState = EProvisioningLoginState.LoggedOut;
		_attachToProvUiCtrl();
		Log.d(LOG_TAG, "ProvisioningDialogMgr created");
	}
	
	/**
	 * Dismisses dialogs, detaches from the UI controller and releases references.
	 */
	public void destroy() {
		// Passes true so a dismissed onboarding dialog leaves the OnboardingInProgress setting
		// untouched during teardown.
		_dismissLoginDialog(true);
		_dismissProgressDialog();
		_dismissHideMainActDlg();
		_dismissProgressDialogForOnboarding();
		// Must run before mMainActivity is nulled, because detaching goes through the activity's
		// UI controller.
		_detachFromProvUiCtrl();
		mMainActivity = null;
		mSettingsUiCtrl = null;
		mProvUiCtrl = null;
		mLoginDialog = null;
		mProgressDialog = null;
	}

	
	public void dismissProgressDialogForOnboarding() {
		Log.d(LOG_TAG, "called ProvisionigDialogMgr::dismissProgressDialogForOnboarding()");
		_dismissProgressDialogForOnboarding();
	}
	
	/**
	 * Set when the regevent dialog could not be shown yet and has to be shown later.
	 */
	private boolean mbShowRegeventDialog = false;
	
	/**
	 * Stays null until showProvisioningLoginOptionsDialog has built a dialog for an activity that
	 * was not finishing.
	 */
	public AlertDialog getProvisioningLoginOptionsDialog() {
		return mProvisioningLoginOptionsDialog;
	}	
	
	/**
	 * Removes only the cover dialog and reports the skip to the controller. Any login dialog is
	 * not dismissed here.
	 */
	public void loginSkipped(){
		_dismissHideMainActDlg();
		mProvUiCtrl.setSkippedLogin(true);
	}
	
	/**
	 * doProvisioningLogin asks the controller for its current state, so several changes made while
	 * stopped collapse into the latest one. The flag is cleared before showRegeventDialog runs
	 * because that method defers again while the flag is true. A pending regevent dialog is
	 * replayed here only when a login state change was also deferred.
	 */
	public void onMainActStart(){
		if( mbProvisLoginStateChangedWhenMainActWasStopped ){
			doProvisioningLogin();
			mbProvisLoginStateChangedWhenMainActWasStopped = false;
			if( mbShowRegeventDialog)
				showRegeventDialog();
		}		
	}				
	
	

	private void _attachToProvUiCtrl() {
		Log.d(LOG_TAG, "ProvisDlgMgr attached to listen ProvisUiCtrl events");
		mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
	}
	
	/**
	 * A null activity means destroy has already nulled it, so there is nothing to detach through.
	 */
	private void _detachFromProvUiCtrl() {
		if( mMainActivity != null ) {
			Log.d(LOG_TAG, "ProvisDlgMgr detached from ProvisUiCtrl");
			mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		} else {
			Log.e(LOG_TAG, "unexpected case: mMainAct==null; ProvisDlgMgr could not be detached");
		}
	}
	
	/**
	 * Only dismisses; the instance is kept and reused by _getHideMainActDlg.
	 */
	private void _dismissHideMainActDlg(){
		if (null != mHideMainActDlg && mHideMainActDlg.isShowing()) {
			mHideMainActDlg.dismiss();
		}		
	}
	
	/**
	 * With false, dismissing a showing onboarding dialog also clears OnboardingInProgress, so the
	 * next getLoginDialog does not reopen onboarding because of that setting. A dialog that is not
	 * showing is neither dismissed nor released.
	 */
	private void _dismissLoginDialog(boolean forceWithouthOnboardingState){
		if (null != mLoginDialog && mLoginDialog.isShowing()) {
			if (!forceWithouthOnboardingState && mLoginDialog instanceof CcsOnboardingProvisDialog)
					mSettingsUiCtrl.set(ESetting.OnboardingInProgress, false);
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}		
	}
	
	/**
	 * The progress dialog is kept after dismissal and reused by getProgressDialog.
	 */
	private void _dismissProgressDialog() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}		
	}
	
	/**
	 * The onboarding spinner is kept too. getProgressDialogForOnboarding rewrites its texts on
	 * each use.
	 */
	private void _dismissProgressDialogForOnboarding() {
		if (null != mProgressDialogOnboarding && mProgressDialogOnboarding.isShowing()) {
			mProgressDialogOnboarding.dismiss();
		}		
	}
	
	/**
	 * Lazily creates one cover dialog per manager and hands out the same instance afterwards.
	 */
	private Dialog _getHideMainActDlg(){
		if( mHideMainActDlg == null){
			mHideMainActDlg = new HideMainActDlg(mMainActivity);
		} 
		return mHideMainActDlg;
	}

	/**
	 * Handles LoggedIn, LoggedOut and TryingToLogin. Any other state only updates mPrevLoginState.
	 */
	private void _showDialogAccordingToLoginState(EProvisioningLoginState aLoginState) {
		Log.d(LOG_TAG, "ProvisDialogMgr::_showDialogAccordingToLoginState() aLoginState=" + aLoginState + 
				" mainActState=" + mMainActivity.getUIController().getMainActivityState());

		// dismiss progress dialog, login dialog
		if ( aLoginState == EProvisioningLoginState.LoggedIn ) {
			
			// Clears a leftover error before the dialog goes away.
			if (null != mLoginDialog) {
				mLoginDialog.setError("");
			}
			// false here clears OnboardingInProgress when a showing onboarding dialog ends with a
			// successful login.
			_dismissLoginDialog(false);
			_dismissProgressDialog();
			_dismissHideMainActDlg();

			NavigationScreen navigationScreen = (NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
			navigationScreen.showNavigationScreen();
			
			// The popup appears when either feature setting is on and mIsShowEmergencyPopUp is
			// still true. The LoggedOut branch sets the flag back to true.
			if ( (mMainActivity.getUIController().getSettingsUICBase()
					.getUICtrlEvents().getBool(ESetting.FeatureEmergencyPopUp) || 
					mMainActivity.getUIController().getSettingsUICBase()
					.getUICtrlEvents().getBool(ESetting.FeatureWebPopUp) ) && 
					mIsShowEmergencyPopUp)
				mMainActivity.showEmergencyPopUp();
			
			// display 'More' screen only if provisioning is off and there are no accounts defined,
            // so that user is notified that he should define his 1st account
			if( ! mMainActivity.getUIController().getSettingsUICBase()
                    .getUICtrlEvents().getBool(ESetting.FeatureProvisioning) ){
                // Without provisioning and with zero accounts, the More screen is opened so the
                // first account can be defined.
                if (mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccountsSize() < 1){
                	mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);
                }
			}
			// In provisioning-once mode, one successful login turns FeatureProvisioning off for
			// later starts.
			if( mSettingsUiCtrl.getBool( ESetting.FeatureProvisioningOnce ) ){
				// successfully logged-in in provisioning-once mode => provisioning mode is disabled from now on
				mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false );
			}
			
			// Show EULA window if needed
			if (mSettingsUiCtrl.getBool(ESetting.EulaShowAfterLogin)) {
				mMainActivity.showEulaDialog(false);
			}
		} else if (aLoginState == EProvisioningLoginState.LoggedOut ) { 
			// Re-arms the emergency popup for the next login.
			mIsShowEmergencyPopUp = true;
			// The cover goes up before the waiting dialog is removed, so the main activity is not
			// left visible in between.
			_showDlg(_getHideMainActDlg());
			_dismissProgressDialog();
			// login dialog has to be displayed
			ProvisDialogBase dialog = getLoginDialog(true);
			// Forced rebuild: a new provisioning or onboarding dialog is created unless a
			// truncated onboarding dialog is held, in which case that one is returned as is.
			dialog.refresh();
			_showDlg(dialog);			
			((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);

			// The order matters: saveAllCookies for the onboarding URL runs before
			// CookieUtils.removeAllCookies, and revertCookies with the same URL and context runs
			// after it.
			BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()
					.saveAllCookies(
							BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(),
							mMainActivity.getApplicationContext());
			CookieUtils.removeAllCookies();
			BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents()
					.revertCookies(
							BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL(),
							mMainActivity.getApplicationContext());
			
		} else if (aLoginState == EProvisioningLoginState.TryingToLogin) { 
			// While logging in, the cover stays up and the login dialog is replaced by the
			// non-cancelable waiting dialog.
			_showDlg(_getHideMainActDlg());
			_dismissLoginDialog(false);		
			_showDlg(getProgressDialog());
			((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
		// Recorded after the branch, so getLoginDialog above still saw the state before this
		// transition.
		mPrevLoginState = aLoginState;
	}
	
	/**
	 * Logs and skips a null dialog. Also skips showing while the activity is finishing, because a
	 * dialog cannot be shown for a window being torn down.
	 */
	private void _showDlg(Dialog aDlgToShow){
		Dialog dlgToShow = aDlgToShow;
		if(dlgToShow==null)
			Log.w(LOG_TAG, "unexpected case: f-on _showDialog() called with specified null argument");
		else {
			if ( true == mMainActivity.isFinishing() ) {
				Log.w(LOG_TAG, "unexpected case: f-on _showDialog() called, when mMainActivity.isFinishing()=true dlgToShow=" + dlgToShow);
			} else 
				dlgToShow.show();
		}
	}
	
	private ProvisDialogBase getLoginDialog(boolean aForceRefresh){
		if(mLoginDialog == null || aForceRefresh){
			// Onboarding may stand in for provisioning only when ExternalOnboarding is set, the
			// previous handled state was LoggedOut and no login dialog object is held yet.
			boolean showOnboardingInsteadOfProvisioning = mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)&& (mPrevLoginState == EProvisioningLoginState.LoggedOut &&  mLoginDialog == null); 
			boolean showTruncatedOnbording = mLoginDialog != null && mLoginDialog instanceof CcsOnboardingProvisDialog && ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated();
				// A truncated onboarding dialog survives even a forced refresh, and nothing is
				// dismissed.
				if (showTruncatedOnbording) {	
					return mLoginDialog;
				}
				_dismissProgressDialog();
				// This can clear OnboardingInProgress before it is read below, so a showing
				// onboarding dialog does not by itself force onboarding again.
				_dismissLoginDialog(false);

				boolean forceOnboarding = mSettingsUiCtrl.getBool(ESetting.OnboardingForce);
				boolean onboardingInProgress = mSettingsUiCtrl.getBool(ESetting.OnboardingInProgress);
				boolean proRememberPassword = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
				String proUsername = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
				String proPassword = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

				// For example, with force and in-progress false, substitution allowed,
				// remember-password on and a stored username, the inner test is true and a
				// ProvisDialog is built. With remember-password off, onboarding is chosen.
				if (forceOnboarding || onboardingInProgress || (showOnboardingInsteadOfProvisioning && !(proRememberPassword && (!proUsername.isEmpty() || !proPassword.isEmpty())))) {
					// doOnboarding assigns mLoginDialog itself, or leaves it as it is if the
					// activity is finishing.
					doOnboarding(false, null);
				} else {
					mLoginDialog = new ProvisDialog(mMainActivity, this);
				}
			}
		return mLoginDialog;
	}
	
	/**
	 * Built once, indeterminate and non-cancelable. Overriding onSearchRequested to return false
	 * stops the search key from acting while it shows.
	 */
	private Dialog getProgressDialog(){
		if( mProgressDialog == null){
			mProgressDialog = new ProgressDialog(mMainActivity){
				@Override
				public boolean onSearchRequested() {
					return false;
				}						
			};
			mProgressDialog.setMessage(LocalString.getStr(R.string.tWaitingOnServerResponse));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		} 
		return mProgressDialog;
	}
	
	/**
	 * Title and message are reset on each call because they depend on whether the current login
	 * dialog is a truncated onboarding dialog.
	 */
	private Dialog getProgressDialogForOnboarding(){
		if( null == mProgressDialogOnboarding){
			mProgressDialogOnboarding = new ProgressDialog(mMainActivity){
				@Override
				public boolean onSearchRequested() {
					return false;
				}						
			};
		} 
		if (mLoginDialog != null && mLoginDialog instanceof CcsOnboardingProvisDialog
				&& ((CcsOnboardingProvisDialog) mLoginDialog).isTruncated()) {
			mProgressDialogOnboarding.setMessage(LocalString.getStr( R.string.tTruncatedOnboardingDelayMsg ));
			mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tPleaseWaitInSeconds));
		} else {
			mProgressDialogOnboarding.setMessage(LocalString.getStr( R.string.tFullOnboardingDelayMsg ));
			mProgressDialogOnboarding.setTitle(LocalString.getStr(R.string.tThankYou));			
		}
		mProgressDialogOnboarding.setIndeterminate(true);
		mProgressDialogOnboarding.setCancelable(false);
		return mProgressDialogOnboarding;
	}	
	
	public void doOnboarding(boolean aIsTruncated, Map<String, String> aParameters) {
		// If a truncated onboarding dialog is already held, the call ends here and aParameters is
		// ignored.
		if (null != mLoginDialog) {
			mLoginDialog.setError("");
			if( mLoginDialog instanceof CcsOnboardingProvisDialog && ((CcsOnboardingProvisDialog)mLoginDialog).isTruncated())
				return;		// a truncated onboarding dialog is already there; no new one is needed
		}

		// A null map becomes an empty one, so the dialog always receives a map.
		if (aParameters == null) {
			aParameters = new HashMap<String, String>();
		}
		// All spinners and the current login dialog go first; dismissing an onboarding dialog with
		// false briefly clears OnboardingInProgress before it is set again below.
		_dismissProgressDialog();
		_dismissProgressDialogForOnboarding();
		_dismissLoginDialog(false);
		// When finishing, no dialog is created and OnboardingInProgress is not set.
		if( mMainActivity.isFinishing() ) {
			Log.w(LOG_TAG, "a try to avoid the crash due to destroying activity");
		} else {
			mLoginDialog = new CcsOnboardingProvisDialog(mMainActivity, this, aIsTruncated, aParameters);
			Dialog dlgToShow = mLoginDialog;
			_showDlg(dlgToShow);
			// Stays true until an onboarding dialog is dismissed with force false.
			mSettingsUiCtrl.set(ESetting.OnboardingInProgress, true);
			((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
	}
	
	/**
	 * Uses the controller's current state, not any state passed with an event.
	 */
	public void doProvisioningLogin() {
		Log.d(LOG_TAG, "called ProvisionigDialogMgr::doProvisioningLogin()");
		_showDialogAccordingToLoginState( mProvUiCtrl.getLoginState() );
	}
	
	@Override
	public void onProvisioningError(ProvisioningError aError) {
		Log.d(LOG_TAG, "ProvisDlgMgr::onProvisioningError() error=" + aError.getError());
		// Each provisioning error is counted as a failed attempt, including those handled by the
		// branches below.
		mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed);
		_dismissProgressDialog();
		
		// A login error whose text starts with the localized truncated-onboarding prefix switches
		// to truncated onboarding. The regex takes the value between single quotes, so CTN='12345'
		// yields 12345. Without a match, handling falls through.
		if( aError.getError() == EProvisioningError.ProvLoginError 
				&& aError.getErrorMsg().startsWith( mMainActivity.getString(R.string.tTruncatedOnboardingProvisioningError) ) ) {
			Pattern pattern = Pattern.compile("CTN=\\'([^\\']*)\\'");	// catch specified CTN from error message 
			Matcher matcher = pattern.matcher( aError.getErrorMsg() );
			if( matcher.find() ) {
				String currentCtn = matcher.group(1);
				Map<String, String> tmpMap = new HashMap<String, String>();
				tmpMap.put("CTN", currentCtn );
				
				doOnboarding(true, tmpMap);
				return;
			}
		}
		
		// For the skip-relogin error, when the stored credentials equal the current ones, the user
		// is alerted, navigation is shown and every listed account is enabled instead of showing a
		// login dialog.
		if( aError.getError() == EProvisioningError.SikpReLoginError 
				&& mSettingsUiCtrl.getStr( ESetting.StoredProvisioningUsername   ).equals(mSettingsUiCtrl.getStr( ESetting.ProvisioningUsername   )) 
				&& mSettingsUiCtrl.getStr( ESetting.StoredProvisioningPassword ).equals( mSettingsUiCtrl.getStr( ESetting.ProvisioningPassword)) ) {
			Utils.alert(mMainActivity, mMainActivity.getString(R.string.tSkipProvisionReloginFailureMsg) );
			((NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
			IAccountsUiCtrlActions accCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
			List<Account> tmpAccList = accCtrl.getAccounts();
			for(int i=0; i < tmpAccList.size() ; ++i ){
				accCtrl.enableAccount( tmpAccList.get(i) );
			}
			return;
		}
		
		// No forced refresh: the held login dialog is reused to display the error, and a new one
		// is built only if none exists.
		ProvisDialogBase dialog = getLoginDialog(false);
		dialog.setError(aError.getErrorMsg());
		dialog.refresh();
		_showDlg(dialog);
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		Log.d(LOG_TAG, "ProvisDlgMgr::onProvisioningLoginStateChanged() loginState==" + loginState + 
				" MainActivityState=" +mMainActivity.getUIController().getMainActivityState());
		
		if( loginState == EProvisioningLoginState.LoggedIn )
			mMainActivity.getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Successful);
		// Only a flag is kept while the activity is stopped. onMainActStart later reads the state
		// afresh.
		if ( EActivityState.Stopped == mMainActivity.getUIController().getMainActivityState() ) {
			mbProvisLoginStateChangedWhenMainActWasStopped = true;  
		} else {
			_showDialogAccordingToLoginState(loginState);			
		}
	}
	
	public void showProgressDialogForOnboarding() {
		Log.d(LOG_TAG, "called ProvisionigDialogMgr::showProgressDialogForOnboarding()");
		_showDlg(getProgressDialogForOnboarding());
	}	

	/**
	 * Builds a new dialog on each call. Both buttons stop the dialog from being offered again; Yes
	 * turns provisioning on, while No turns it off and also removes the login dialog and the cover
	 * and undarkens the screen. Nothing happens while finishing, and the field keeps any earlier
	 * dialog.
	 */
	public void showProvisioningLoginOptionsDialog() {
		if( ! mMainActivity.isFinishing() ) {
	        AlertDialog.Builder builder = new AlertDialog.Builder( mMainActivity );
	        builder.setTitle(mMainActivity.getString( R.string.app_name ))
	               .setMessage( R.string.tPhytterLoginOptionsMsg )
	               .setCancelable(false)
		               	.setPositiveButton( mMainActivity.getString( R.string.tYes), new DialogInterface.OnClickListener() {
				               @Override
				               public void onClick(DialogInterface dialog, int id) {
				            	   mSettingsUiCtrl.set(ESetting.FeatureProvisioning, true);
				            	   mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
				                   dialog.dismiss();
				               }
				           })
		                .setNegativeButton( mMainActivity.getString( R.string.tNo ), new DialogInterface.OnClickListener() {
				               @Override
				               public void onClick(DialogInterface dialog, int id) {
				            	   mSettingsUiCtrl.set(ESetting.FeatureProvisioning, false);
				            	   mSettingsUiCtrl.set(ESetting.ShowProvisioningLoginOptionsDialog, false);
				                   dialog.dismiss();
				                   _dismissLoginDialog(false);
				                   _dismissHideMainActDlg();
				                   
				                   mMainActivity.darkenWholeScreen(false);
				               }
                })
                .setIcon(R.drawable.icon);
	        mProvisioningLoginOptionsDialog = builder.create();
	        mProvisioningLoginOptionsDialog.show();
		}
	}
	
	@Override
	public void showRegeventDialog() {
		Log.d(LOG_TAG, "ProvisDlgMgr::showRegeventDialog() called");
		// Deferred while the activity is finishing or a login state change is pending.
		// onMainActStart replays it through mbShowRegeventDialog.
		if( ! mMainActivity.isFinishing() && ! mbProvisLoginStateChangedWhenMainActWasStopped) {
			mbShowRegeventDialog = false;
			// always dismiss previous regevent-related popup when new one is to be displayed:
			if( mRegEventPopup != null && mRegEventPopup.isShowing() ){
				mRegEventPopup.dismiss();
			}
			mRegEventPopup = new AlertDialog.Builder( mMainActivity )
				.setTitle(mMainActivity.getString( R.string.tLoggedOnElsewhere ))
				.setMessage(R.string.tLoggedOnElsewhereMessage)
				.setCancelable(false)
				.setPositiveButton( mMainActivity.getString( R.string.tOk), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						   dialog.dismiss();
						}
				})
				.setIcon(R.drawable.icon).show();
		} else {
			mbShowRegeventDialog = true;
		}
	}
	
	public void setIsShowEmergencyPopUp(boolean aIsShowEmergencyPopUp) {
		mIsShowEmergencyPopUp = aIsShowEmergencyPopUp;
	}
	
	/**
	 * The last regevent alert shown, dismissed before a new one replaces it.
	 */
	private Dialog mRegEventPopup = null;
}
