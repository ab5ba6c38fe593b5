/*
 * Shows the full-screen, non-cancelable provisioning login dialog and sends the entered username,
 * password, server URL and remember-me choice to the provisioning UI controller. The constructor
 * looks up the controllers and branding GUI keys, then _create wires every view and listener;
 * refresh() must run after that, because it reads settings into the fields and sets each branded
 * control's visibility before the dialog is shown. Listeners share several fields: the touch timer
 * and long-press flag decide whether a login click uploads the log instead, and the two label tap
 * counters arm a hidden alternate login URL. The Back key persists remembered credentials and
 * shuts the app down.
 */
package com.lanvino.voip.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.more.AboutDialog;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ProvisDialog extends ProvisDialogBase {
    private ViewGroup   mViewGrpProvUrl;    //View tied to the visibility of TextView showing URL and TextEdit with URL
    private EditText    mViewUsername;
    private EditText    mViewPassword;
    private EditText    mViewProvisioningUrl;
    private Button      mBtnLogin;
    private Button      mBtnSkip;
    private Button      mBtnCreateNewAccount;
    private View        mLoginBtnSeparator;
    private CheckBox    mViewRememberMeCheck;
    private TextView    mForgotTv;
    private TextView    mForgotUsernameTv;
    private TextView    mForgotSlashTv;
    private TextView    mForgotPasswordTv;
    private TextView    mRegisterAcctLink;
    private TextView    mErrorMessage;
    private LinearLayout mRegisterAccount;
    /**
     * Time from Utils.getTimer() at the last ACTION_DOWN on the login button; 0 means no press is
     * being timed, which the touch listener checks before measuring.
     */
    private double      loginButtonTouchDownTime = 0;
    /**
     * Set by the touch listener once a press lasts long enough; the next login click consumes and
     * clears it and uploads the log instead of logging in.
     */
    private boolean     loginButtonLongPress = false;
    /**
     * Tap counters for the username and password labels; both equal to 3 arms the hidden login URL
     * used by the login click, which clears them again.
     */
    private int         mUserNameClickCounter = 0;
    private int         mPasswordClickCounter = 0;
    
    // gui controller visibilities and strings
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    /**
     * Receives the logIn call built from the form fields.
     */
    private IProvisioningUiCtrlActions mProvUiCtrl;
    /**
     * Branding keys looked up by name in the constructor; refresh() maps each key's EGuiVisibility
     * onto the matching views, and a null visibility leaves that view as laid out.
     */
    private IGuiKey mServerUrlGuiKey;
    private IGuiKey mSkipButtonGuiKey;
    private IGuiKey mForgotUsernameGuiKey;
    private IGuiKey mForgotPasswordGuiKey;
    private IGuiKey mProvisioningRememberMeGuiKey;
    private IGuiKey mRegisterAcctGuiKey;

    /**
     * Owner of this dialog, told when login is skipped and asked to start onboarding.
     */
    private ProvisioningDialogMgr mProvDlgMgr;
    
  //Login spinner
    private Spinner mLoginSpinner;
    private TextView mBuildVersion;
    private ImageView mLogoImage; 
    
    private TextView mPasswordTv;
    private TextView mUserNameTv;
    
    /**
     * Plain version label and the longer version plus build label; the build-version view switches
     * between them as the hidden tap sequence progresses.
     */
    private String mVersionName;
    private String mBuildVersionText;
    
    public ProvisDialog(MainActivity mainActivity, ProvisioningDialogMgr provDlgMgr){
        super(mainActivity, R.style.ThemeBorderLessDialog);

        // Must come before setContentView in _create, since Android rejects window features
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvUiCtrl = mainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();

        // gui guiController visibilities
        mServerUrlGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvServerUrl");
        mSkipButtonGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvSkipButton");
        mForgotUsernameGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotUsername");
        mForgotPasswordGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ForgotPassword");
        mProvisioningRememberMeGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRememberMe");
        mRegisterAcctGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("ProvRegisterAcct");

        mProvDlgMgr = provDlgMgr;
        
        // Also computed again in _create with the same strings, so both values are ready before
        // any listener can read them.
        mVersionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
        mBuildVersionText = mVersionName + " " + mMainActivity.getString(R.string.tBuild) + " " + Utils.getRevision();
        
        // create myDialog
        _create(mainActivity);
    }

    private void _create(MainActivity mainActivity) {
        // The minimum size is set to the display's pixel size so the borderless dialog covers the
        // whole screen.
        View view = View.inflate(mMainActivity, R.layout.provisioning_login, null);
        int height = mMainActivity.getResources().getDisplayMetrics().heightPixels;
        int width = mMainActivity.getResources().getDisplayMetrics().widthPixels;
        view.setMinimumHeight(height);
        view.setMinimumWidth(width);
        setContentView(view);
        // Back does not dismiss the dialog; onKeyDown handles Back instead.
        setCancelable(false);

        //Login Spinner
        if(!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))){

            // The spinner is wired only when a second server URL is configured; refresh() checks
            // the same setting before touching it.
            mLoginSpinner = (Spinner) findViewById(R.id.provisioning_loginSpinner);
            mLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Position 0 selects the default primary URL and position 1 the default second
                    // URL; any other position leaves the stored URL as it is, and in every case
                    // the URL field is then refreshed from the setting.
                    if(position == 0) {

                        mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrl));
                    } else
                        if(position == 1) {
                            mSettingsUiCtrl.set(ESetting.ProvisioningServerUrl, mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond));
                        }

                    mViewProvisioningUrl.setText(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }

        mViewRememberMeCheck = (CheckBox) findViewById(R.id.provisioning_login_remember_me);
        mViewUsername = (EditText) findViewById(R.id.provisioning_login_username);
        mViewPassword = (EditText) findViewById(R.id.provisioning_login_password);
        mViewProvisioningUrl = (EditText) findViewById(R.id.provisioning_login_url);
        mViewGrpProvUrl = (ViewGroup) findViewById(R.id.provisioning_login_url_vg);
        mErrorMessage = (TextView) findViewById(R.id.provisioning_loginError);

        // When this is a Good Dynamics build and the MDM data-leakage policy is enforced, copy and
        // paste are blocked on all three input fields.
        if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()){
            MdmUtils.blockCopyPasteOnEditText(mViewPassword);
            MdmUtils.blockCopyPasteOnEditText(mViewUsername);            
            MdmUtils.blockCopyPasteOnEditText(mViewProvisioningUrl);
        }
        
        mBtnLogin = ((Button)findViewById(R.id.provisioning_login_login_btn));
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ProvisDialog", "Login onClick");

                // reset loginExpiration to state when not expired
                mSettingsUiCtrl.set(ESetting.ProvisioningLoginExpiration, 0);
                mLoginError = "";
                
                // reset long press detection
                loginButtonTouchDownTime = 0.0;

                // A preceding press held long enough turns this click into a log upload with no
                // login attempt.
                if (loginButtonLongPress) {
                    // reset long press variable
                    loginButtonLongPress = false;
                    
                    IUIController uiCtrl = mMainActivity.getUIController();
                    IStBarUICtrlEvents UIEvents = uiCtrl.getStatusBarUICBase().getUICtrlEvents();
                    // The send-log helper is built with the status bar controller events and
                    // uploads the client log file.
                    BriaSendLog sendLog = new BriaSendLog(mMainActivity, uiCtrl, UIEvents, true);
                    sendLog.uploadFile();
                } else {
    
                    CharSequence username = mViewUsername.getText();
                    CharSequence password = mViewPassword.getText();
                    CharSequence provUrl = mViewProvisioningUrl.getText();
                    boolean rememberMe = mViewRememberMeCheck.isChecked();
                    // Remember-me is forced on in three cases: the checkbox is branded Hidden
                    // while auto-login is on, the provision-once feature is on, or a web URL is
                    // configured. The hidden alternate login below can still turn it off.
                    EGuiVisibility rememberMeVisibility = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
                    if ( (rememberMeVisibility != null) && (rememberMeVisibility == EGuiVisibility.Hidden) && mSettingsUiCtrl.getBool(ESetting.ProvisioningAutoLogin) == true) {
                        rememberMe = true;
                    }
                    if (mSettingsUiCtrl.getBool(ESetting.FeatureProvisioningOnce))  {
                        rememberMe = true;
                    }
                    if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.WebUrl))) {
                        rememberMe = true;
                    }
    
                    Log.d("ProvisDialog", "ProvisioningUrl " + provUrl);
                    Log.d("ProvisDialog", "RememberMe " + rememberMe);
    
                    // Username is checked first, so with both fields empty only the username
                    // prompt is shown; no login call is made on either error.
                    if (username.length() <= 0) {
                        // empty username
                        mLoginError = LocalString.getStr(R.string.tPleaseEnterYourName);
                        mErrorMessage.setVisibility(View.VISIBLE);
                        mErrorMessage.setText(mLoginError);
                    } else if (password.length() <= 0) {
                        // empty password
                        mLoginError = LocalString.getStr(R.string.tPleaseEnterYourPass);
                        mErrorMessage.setVisibility(View.VISIBLE);
                        mErrorMessage.setText(mLoginError);                    
                    }  else {    
                        // hidden tap sequence on the labels switches to the development server
                        if (mPasswordClickCounter == 3 && mUserNameClickCounter == 3){
                            provUrl = "https://dev.provisioning.example/login";
                            rememberMe = false;
                            
                        }
                        mProvUiCtrl.logIn(username.toString(), password.toString(), provUrl.toString(), rememberMe);                    
                        if (mSettingsUiCtrl.getBool(ESetting.FeatureSimplifiedClientLog)) {
                            // domain is the part after '@' in username@domain, if any
                            String[] usernameSplit = username.toString().split("@");                
                            
                            mSettingsUiCtrl.set(ESetting.LogCustomerUser, username.toString());
                            String domainNameSetting = usernameSplit.length >= 2 ? usernameSplit[1] : "";
                            mSettingsUiCtrl.set(ESetting.LogCustomerDomain, domainNameSetting);
        
                            // The same two values are written once more through an update
                            // transaction, which commitUpdates applies as one update.
                            SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
                            transaction.set(ESetting.LogCustomerUser, username.toString());
                            transaction.set(ESetting.LogCustomerDomain, domainNameSetting); 
                            transaction.commitUpdates();
                            
                        }
                    }
                    
                    // Counters are cleared after every non-long-press click, including ones that
                    // stopped on an empty field, so the hidden sequence must be entered again; the
                    // build version becomes visible with whichever label it last received.
                    mPasswordClickCounter = 0;
                    mUserNameClickCounter = 0;
                    mBuildVersion.setVisibility(View.VISIBLE);
                }
            }
        });

        // long press handling: holding the login button for at least 5 seconds
        // marks a long press, and the following click uploads the log instead of logging in.
        //
        // OnLongClickListener is not used, as it gives no gui feedback when to release the button.
        mBtnLogin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Always returns false, so the button still gets its normal pressed feedback and
                // click; this listener only times the press.
                int action = event.getAction();
                
                boolean longPressDetected = false;
                
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        loginButtonTouchDownTime = Utils.getTimer();
                        break;
                    // Both ACTION_UP and ACTION_MOVE measure the hold, so a finger kept down still
                    // sets the flag once the threshold passes, and the following click sees it.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        if (loginButtonTouchDownTime > 0) {
                            double touchTimeSpan = Utils.getTimer() - loginButtonTouchDownTime;
                            // The threshold of 5.0 is in Utils.getTimer() units. A MOVE before it
                            // leaves the start time in place so later events keep measuring;
                            // reaching it, or any UP, clears the start time so one press sets the
                            // flag at most once.
                            longPressDetected = touchTimeSpan >= 5.0;
                            
                            // reset down time
                            if (longPressDetected || (action == MotionEvent.ACTION_UP)) {
                                loginButtonTouchDownTime = 0.0;
                            }
                        }
                        break;
                    default:
                        // no other actions detected
                }
                
                // detection of long touch
                if (longPressDetected) {
                    loginButtonLongPress = true;
                    Log.d("ProvisDialog", "Login onTouch - long press gesture detected");
                }
                
                return false;    // other events should be called
            }
        });
        
        mLoginBtnSeparator = findViewById(R.id.provisioning_login_btn_separator);
        mBtnSkip = ((Button)findViewById(R.id.provisioning_login_skip_btn));    
        mBtnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ProvisDialog", "Skip onClick");
                // The dialog is dismissed before the manager is told, and the navigation screen
                // that refresh() hid is shown again.
                dismiss();
                mProvDlgMgr.loginSkipped();
                
                //show navigation screen
                NavigationScreen navigationScreen = (NavigationScreen) mMainActivity.getScreenManager().getScreen(
                        EScreenContainer.NavigationScreen);
                navigationScreen.showNavigationScreen();
                
                // Only the password counter is cleared here; the build label is reset to version
                // plus build and hidden, as in the other link handlers.
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
            }
        });

        mBtnCreateNewAccount = ((Button)findViewById(R.id.btnCreateNewAccount_provisioningLogin));
        mBtnCreateNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts onboarding through the manager with false and null arguments.
                mProvDlgMgr.doOnboarding(false, null);
            }
        });

        // Forgot username/password
        final boolean bLogInTextUnlinked = mSettingsUiCtrl.getBool(ESetting.UnlinkifyHypertextOnProvisDlg);
        
        mForgotTv = ((TextView)findViewById(R.id.htmlText1_tv1_provisioningLogin));
        // Appends a space so the lead-in text is separated from the link text that follows it.
        mForgotTv.setText(mForgotTv.getText() + " ");
        
        mForgotSlashTv = ((TextView)findViewById(R.id.htmlText1_tv3_provisioningLogin));            
        mForgotUsernameTv = ((TextView)findViewById(R.id.htmlText1_tv2_provisioningLogin));

        if (!bLogInTextUnlinked) {
            // The anchor has an empty href and serves only for link styling; the click listener
            // below opens the real URL.
            mForgotUsernameTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv2Content) + "</a>"));
        }        
        
        // The URL is trimmed and "${langCode}" is replaced with the device language code, so a
        // template ending in "?lang=${langCode}" becomes "?lang=en" on an English device.
        final String usernameUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsernameUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());
        
        mForgotUsernameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the password tap counter, breaking any partly entered hidden sequence,
                // and hides the build label before opening the URL in an external viewer.
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
                
                Uri uri = Uri.parse(usernameUrl);
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                mMainActivity.startActivity(i);
            }
        });
        
        
        mForgotPasswordTv = ((TextView)findViewById(R.id.htmlText1_tv4_provisioningLogin));
        
        if (!bLogInTextUnlinked) {
            mForgotPasswordTv.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText1_tv4Content) + "</a>"));
        }        

        
        // Built like the username URL: trimmed, with "${langCode}" replaced by the device language
        // code.
        final String passwordUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningPasswordUrl).trim().replace("${langCode}", Locale.getDefault().getLanguage());
        
        mForgotPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
                
                Uri uri = Uri.parse(passwordUrl);
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                mMainActivity.startActivity(i);
            }
        });

        mRegisterAccount = (LinearLayout)findViewById(R.id.provisioning_login_ll_register);

        mRegisterAcctLink = (TextView)findViewById(R.id.provisioning_login_register_link);
        mRegisterAcctLink.setText(Html.fromHtml("<a href=\"\">" + mMainActivity.getString(R.string.tHtmlText2_tv2Content) + "</a>"));
        
        // Unlike the other URLs, this one only gets trimmed, with no language substitution.
        final String registerUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).trim();
        final boolean bFeatureOnboarding = mSettingsUiCtrl.getBool(ESetting.FeatureOnboarding);
        mRegisterAcctLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Onboarding takes priority; without it the register URL is opened only when
                // non-empty, and with neither nothing opens, though the counter and build label
                // are still reset.
                if(bFeatureOnboarding){
                    mProvDlgMgr.doOnboarding(false, null);
                }
                else if (registerUrl != null && !registerUrl.equals("")) {
                    Uri uri = Uri.parse(registerUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW,uri);
                    mMainActivity.startActivity(i);
                }
                mPasswordClickCounter = 0;
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
            }
        });
        
        TextView tvLearnMore = (TextView)findViewById(R.id.tvLearnMore_provisioningLogin);
        // External onboarding hides the learn-more link altogether.
        if(mSettingsUiCtrl.getBool(ESetting.ExternalOnboarding)){
            tvLearnMore.setVisibility(View.GONE);            
        }else{
            // This copy of the register URL gets the language substitution but is not trimmed, and
            // it feeds both the link href and the click handler.
            final String registerUrlLM = mSettingsUiCtrl.getStr(ESetting.ProvisioningRegisterUrl).replace("${langCode}",Locale.getDefault().getLanguage());
            if (!bLogInTextUnlinked) {
                tvLearnMore.setText(Html.fromHtml("<a href='" + registerUrlLM + "'>" + LocalString.getStr(R.string.tLearnMore) + "</a>"));
            }            
            // The movement method and click listener are attached only when the layout shows the
            // view.
            if(tvLearnMore.getVisibility() == View.VISIBLE){
                tvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
                tvLearnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(registerUrlLM);
                        Intent i = new Intent(Intent.ACTION_VIEW,uri);
                        mMainActivity.startActivity(i);
                    }
                });
            }
        }

        // Show version and build
        mVersionName = mMainActivity.getString(R.string.tVersion) + " " + Utils.getVersion();
        mBuildVersionText = mVersionName + " " + mMainActivity.getString(R.string.tBuild) + " " + Utils.getRevision();
        
        // Tapping the logo opens the about dialog.
        mLogoImage = (ImageView) view.findViewById(R.id.provisioning_login_logo);
        mLogoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AboutDialog(mMainActivity).showAboutDialog();
            }
        });
            
        // Starts with the plain version label; the link and register-prompt handlers switch it to
        // version plus build and hide it, and the login click makes it visible again.
        mBuildVersion = (TextView)findViewById(R.id.version_buildVersion);
        mBuildVersion.setText(mVersionName);
        
        //three taps on the password label followed by three taps on the username label
        //arm the hidden development login
        mPasswordTv = (TextView)findViewById(R.id.provisioning_login_password_tv);
        mPasswordTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {                
                // A tap after the sequence is complete starts over, so a fourth tap cannot leave
                // it armed.
                if ( mPasswordClickCounter == 3 && mUserNameClickCounter == 3 )
                    mPasswordClickCounter = 0;
                
                mPasswordClickCounter++;
                
                // Any password-label tap discards username taps, so the three username taps must
                // come after the password taps with nothing between them.
                mUserNameClickCounter = 0;                
            }
        });
        
        mUserNameTv = (TextView)findViewById(R.id.provisioning_login_username_tv);
        mUserNameTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Once armed, another username tap clears the password count, and the fourth
                // username tap leaves the sequence disarmed.
                if ( mPasswordClickCounter == 3 && mUserNameClickCounter == 3 )
                    mPasswordClickCounter = 0;
                
                mUserNameClickCounter++;
                
                // Trace: password taps give P=1,2,3 with U=0, then username taps give U=1,2,3
                // while P stays 3, which arms the sequence and sets the build view to the plain
                // version label but invisible.
                if ( mPasswordClickCounter == 3 && mUserNameClickCounter == 3 ){
                    mBuildVersion.setText(mVersionName);
                    mBuildVersion.setVisibility(View.INVISIBLE);                    
                }
                else if ( mPasswordClickCounter != 3 ){
                    mPasswordClickCounter = 0;
                }                
                
            }
                    
        });
        
        TextView tvRegister = (TextView)findViewById(R.id.provisioning_login_register_prompt);
        // The HTML prompt text is applied only when the layout shows the view, but its click
        // listener is always attached.
        if (tvRegister.getVisibility() == View.VISIBLE) {
            tvRegister.setText(Html.fromHtml(LocalString.getStr(R.string.tHtmlText2_tv1Content)));
        }
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                    
                mPasswordClickCounter = 0;                
                mBuildVersion.setText(mBuildVersionText);
                mBuildVersion.setVisibility(View.GONE);
            }
        });        
        // Recoloring must come last, after every view it targets has been looked up and set up.
        recolorScreen();
    }    
    
    private void recolorScreen() {
        // Recoloring runs only when the runtime-recoloring feature is on; otherwise the layout's
        // own colors stay.
        boolean FeatureDoRecoloringInRuntime = mSettingsUiCtrl.getBool(ESetting.FeatureDoRecoloringInRuntime);
        // recolors textviews, imageView, etc. views by absolute color and change background and text color 
        if (FeatureDoRecoloringInRuntime) {
            // Top bar uses the nav-bar color directly; the titles and the logo use its inverse for
            // contrast, and both buttons use the login-button style with no color setting.
            Collection<ColoringData> data = new ArrayList<ColoringData>();
            
            //coloring namebar, button, and title
            data.add(new ColoringData(R.id.provisioning_login_topActionBar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple ));
            data.add(new ColoringData(R.id.provisioning_login_appTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse ));  
            data.add(new ColoringData(R.id.provisioning_login_loginTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse ));           
            data.add(new ColoringData(R.id.provisioning_login_login_btn, null, null, ColoringHelper.EColoringMode.LoginButton ));
            data.add(new ColoringData(R.id.provisioning_login_skip_btn, null, null, ColoringHelper.EColoringMode.LoginButton ));
            
            // When raw logo images are used, the logo is left uncolored.
            if(!mSettingsUiCtrl.getBool(ESetting.UseRawLogoImages)){
                data.add(new ColoringData(R.id.provisioning_login_logo, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true ));
            }
            
            // do coloring
            ColoringHelper.colorViews((ViewGroup) findViewById(android.R.id.content), data);            
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event of a press is handled; repeats from holding the key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // update values in user interface controller (and store them to disk)
            
            if(mViewRememberMeCheck.isChecked()){
                Editable userName = mViewUsername.getText();
                Editable password = mViewPassword.getText();
                SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsUiCtrl.startUpdateTransaction();
                transaction.set(ESetting.ProvisioningUsername, userName.toString());
                transaction.set(ESetting.ProvisioningPassword, password.toString());
                transaction.commitUpdates();
            }
            
            if (mMainActivity != null) {
                // Back on this screen ends the activity and its service rather than returning to
                // another screen.
                mMainActivity.killActivityAndService();
            }
            
            // Returning true consumes the event, so the default Back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening search over the login screen.
        return false;
    }

    @Override
    public ProvisDialogBase refresh() {
        
        String userName = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
        String password = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);
        String provisioningUrl = mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrl);
        Boolean rememberMe = mSettingsUiCtrl.getBool(ESetting.ProvisioningRememberPassword);
        
        //Setup for spinner options
        if (!TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.ProvisioningServerUrlSecond))) {
            mLoginSpinner.setVisibility(View.VISIBLE);
            
            int promptId = R.string.tProvisioningServerUrlPrompt;
            // The spinner items come from a comma-separated string resource with each token
            // trimmed, so "Primary, Secondary" gives two entries; an empty resource gives an empty
            // list.
            String provisioningServerUrlMappingList = mMainActivity.getString(R.string.tProvisioningServerUrlMappingList);
            List<String> providerList = new ArrayList<String>();
            
            if (!TextUtils.isEmpty(provisioningServerUrlMappingList)) {
                providerList = new ArrayList<String>();                
                StringTokenizer st = new StringTokenizer(provisioningServerUrlMappingList, ",");
                while (st.hasMoreTokens()) {
                    providerList.add(st.nextToken().trim());
                }
            }
            
            mLoginSpinner.setPromptId(promptId);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mMainActivity, 
                    android.R.layout.simple_spinner_item, providerList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mLoginSpinner.setAdapter(adapter);
            // Defaults to the first entry and moves to the second only when the stored URL equals
            // the default second URL, so the listener writes back the URL that matches what is
            // stored.
            mLoginSpinner.setSelection(0);

            // Set custom URL if needed
            if (provisioningUrl.equals(mSettingsUiCtrl.getDefaultValues().getStr(ESetting.ProvisioningServerUrlSecond))) {
                mLoginSpinner.setSelection(1);
                
            }
        }

        // Without remember-me both fields are cleared; with it the username is filled, and the
        // password only when the stored one is non-empty.
        if (rememberMe) {
            mViewRememberMeCheck.setChecked(true);
            mViewUsername.setText(userName);
        } else {
            mViewRememberMeCheck.setChecked(false);
            mViewUsername.setText("");
        }
        
        if ( rememberMe && !password.equals("") ) {
            mViewPassword.setText(password);
        } else {
            mViewPassword.setText("");
        }
        
        if (provisioningUrl.length() > 0) {
            mViewProvisioningUrl.setText(provisioningUrl);
        } else {
            mViewProvisioningUrl.setText("");
        }

        EGuiVisibility urlVisibility = mSettingsUiCtrl.getGuiVisibility(mServerUrlGuiKey);
        // Non-null visibility first resets the URL views to visible and editable, then Hidden
        // removes the whole URL group and Readonly disables editing; Enabled keeps both.
        if (urlVisibility != null) {
            mViewGrpProvUrl.setVisibility(View.VISIBLE);
            mViewProvisioningUrl.setVisibility(View.VISIBLE);
            mViewProvisioningUrl.setEnabled(true);
            if (urlVisibility == EGuiVisibility.Hidden) {
                mViewGrpProvUrl.setVisibility(View.GONE);
            } else if (urlVisibility == EGuiVisibility.Readonly) {
                mViewProvisioningUrl.setEnabled(false);
            }
        }
        
        // mLoginError comes from the base class; any text left there by an earlier failed attempt
        // is shown again on refresh.
        if (mLoginError.length() > 0) {
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(mLoginError);
        } else {
            mErrorMessage.setVisibility(View.GONE);
        }
        
        // visibility of skip button
        mLoginBtnSeparator.setVisibility(View.GONE);
        mBtnSkip.setVisibility(View.GONE);
        EGuiVisibility skipButtonVisibility = mSettingsUiCtrl.getGuiVisibility(mSkipButtonGuiKey);
        if ( (skipButtonVisibility != null) && (skipButtonVisibility == EGuiVisibility.Enabled) ) {
            mBtnSkip.setVisibility(View.VISIBLE);
            mLoginBtnSeparator.setVisibility(View.VISIBLE);
        }

        EGuiVisibility forgotUsernameVisibility = mSettingsUiCtrl.getGuiVisibility(mForgotUsernameGuiKey);
        EGuiVisibility forgotPasswordVisibility = mSettingsUiCtrl.getGuiVisibility(mForgotPasswordGuiKey);
        // Only the four Enabled/Hidden pairs change anything; the slash separator appears only
        // when both links are enabled, and a missing key or any other value keeps the layout's
        // state.
        if ( (forgotUsernameVisibility != null) && (forgotPasswordVisibility != null) ) {
            if ( (forgotUsernameVisibility == EGuiVisibility.Enabled) && (forgotPasswordVisibility == EGuiVisibility.Enabled)) {
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.VISIBLE);
                mForgotSlashTv.setVisibility(View.VISIBLE);
                mForgotPasswordTv.setVisibility(View.VISIBLE);
            } else if ( (forgotUsernameVisibility == EGuiVisibility.Enabled) && (forgotPasswordVisibility == EGuiVisibility.Hidden)) {
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.VISIBLE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.GONE);
            } else if ( (forgotUsernameVisibility == EGuiVisibility.Hidden) && (forgotPasswordVisibility == EGuiVisibility.Enabled)) {
                mForgotTv.setVisibility(View.VISIBLE);
                mForgotUsernameTv.setVisibility(View.GONE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.VISIBLE);
            } else if ( (forgotUsernameVisibility == EGuiVisibility.Hidden) && (forgotPasswordVisibility == EGuiVisibility.Hidden)) {
                mForgotTv.setVisibility(View.GONE);
                mForgotUsernameTv.setVisibility(View.GONE);
                mForgotSlashTv.setVisibility(View.GONE);
                mForgotPasswordTv.setVisibility(View.GONE);
            }
        }

        EGuiVisibility rememberMeVisibility = mSettingsUiCtrl.getGuiVisibility(mProvisioningRememberMeGuiKey);
        // Enabled shows the checkbox and Hidden removes it; other values leave it unchanged.
        if (rememberMeVisibility != null) {
            if (rememberMeVisibility == EGuiVisibility.Enabled) {
                mViewRememberMeCheck.setVisibility(View.VISIBLE);
            } else if (rememberMeVisibility == EGuiVisibility.Hidden) {
                mViewRememberMeCheck.setVisibility(View.GONE);                
            }
        }

        EGuiVisibility registerAcctVisibility = mSettingsUiCtrl.getGuiVisibility(mRegisterAcctGuiKey);
        // Any non-null value other than Hidden shows the register row.
        if (registerAcctVisibility != null) {
            if (registerAcctVisibility == EGuiVisibility.Hidden) {
                mRegisterAccount.setVisibility(View.GONE);
            } else {
                mRegisterAccount.setVisibility(View.VISIBLE);  
            }
        }
        
        // hide navigation screen
        NavigationScreen navigationScreen = (NavigationScreen) mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        // The navigation screen is hidden while the login form is up; the skip button shows it
        // again.
        navigationScreen.hideNavigationScreen();

        // call of applyFontToAllChildViews for provisioning view Dialog
        Utils.applyFontsToAllChildViews((ViewGroup) findViewById(R.id.provisioningDialogLayout), false);
        Utils.applyFontsToAllChildViews((ViewGroup) findViewById(R.id.provisioning_titleLayout), true);
        Utils.applyFontToTextView(mErrorMessage, true);

        // Focus goes to the username field so typing starts there.
        mViewUsername.requestFocus();
        
        return this;
    }
}
