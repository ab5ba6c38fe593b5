/*
 * Lets the user enter and submit a license key for one license type, which comes from the screen
 * key, or open that type's purchase link. On submit, the key is checked for a data connection,
 * emptiness and format, then sent to the license UI controller while a cancellable progress dialog
 * is shown. The result comes back through the observer callback. It may switch the G729 settings,
 * and it shows a notification dialog whose button can close this screen. Static fields carry the
 * typed text and an open dialog over to the next instance, which restores them in onStart.
 */
package com.lanvino.voip.ui.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.INotificationDialogButtonClick;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;

/**
 * Listens both for dialog cancel and for dialog clicks, so the back key and the progress dialog's
 * Cancel button lead to the same controller call.
 */
public class LicenseMoreScreen extends MoreBaseScreen
implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener,
    INotificationDialogButtonClick, ILicenseUiCtrlObserver

{
    private static final String LOG_TAG = "LicenseMoreScreen";

    private ILicenseUiCtrlActions mLicenceUiController;

    private NotificationDialog mNotificationDialog1;
    private ProgressDialog mProgressDialog1;

    private Button mBtnPurchaseLicense;
    private EditText mEditText;

    /**
     * These statics are shared by every instance. onDestroy writes them and onStart reads them.
     * Only the flag is reset after use, so the text is restored each time.
     */
    private static boolean smbNotificationDialogShown = false;
    private static String smNotifDlgTitle = "";
    private static String smNotifDlgMessage = "";
    private static String smEnteredText = "";

    /**
     * Set only in onCreate from the first screen key parameter. It stays null if the key carries
     * no parameters.
     */
    private ELicenseType mLicenseType;

    public LicenseMoreScreen(MainActivity aMainActivity) {
        super(aMainActivity);
        mEditText = (EditText)getScreenLayout().findViewById(R.id.etLicenseKey_LicScr);
        // Copy and paste are blocked only when both the build check and the MDM data leakage
        // policy hold.
        if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
            MdmUtils.blockCopyPasteOnEditText(mEditText);
        }
        Button btnSubmit = (Button)getScreenLayout().findViewById(R.id.btnSubmit_LicScr);
        btnSubmit.setOnClickListener(this);

        // Every click handler and result callback uses this controller. onDestroy clears it after
        // detaching the observer.
        mLicenceUiController = getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents();

        mBtnPurchaseLicense = (Button)getScreenLayout().findViewById(R.id.btnPurchaseLicense_LicScr);
        mBtnPurchaseLicense.setOnClickListener(this);
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
    }

    /**
     * Nulling the field makes a second call do nothing. Both the verification result and onStop
     * call this.
     */
    private void dismissProgressDialog() {
        if (null != mProgressDialog1) {
            mProgressDialog1.dismiss();
            mProgressDialog1 = null;
        }
    }

    /**
     * Being cancelable means the back key fires onCancel. The negative button fires
     * onClick(DialogInterface, int). Both cancel the pending validation.
     */
    private void showProgressDialog() {

        mProgressDialog1 = new ProgressDialog(getMainActivity());
        mProgressDialog1.setTitle(LocalString.getStr(R.string.tWaitingOnServerResponse));
        mProgressDialog1.setIndeterminate(true);
        mProgressDialog1.setCancelable(true);
        mProgressDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);
        mProgressDialog1.setOnCancelListener(this);
        mProgressDialog1.show();
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.more_license_screen_2;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.LicenseMoreScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Asks the controller to stop validating the current type. Android closes the dialog
        // itself.
        mLicenceUiController.cancelValidation(mLicenseType);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mLicenceUiController.cancelValidation(mLicenseType);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit_LicScr) {
            INetworkCtrlObserver.EConnType connType = mLicenceUiController.getConnectionType();

            // With no data channel, only a toast is shown and nothing is sent.
            if(connType == INetworkCtrlObserver.EConnType.None){
                Log.d(LOG_TAG, "detected connection type==" + connType);
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tThereIsNoDataChannel),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The key is normalized in order: trim, then remove spaces, then remove newlines. For
            // example, " ab cd\n ef " becomes "ab cd\n ef", then "abcd\nef", then "abcdef". A tab
            // or carriage return inside the key is kept.
            String licKeyParam = mEditText.getText().toString();
            licKeyParam = licKeyParam.trim();

            // A whitespace-only entry is empty after trim, so it gets this toast.
            if (TextUtils.isEmpty(licKeyParam)) {
                    CustomToast.makeCustText(getMainActivity(), LocalString.getStr(
                            R.string.tEmptyStingIsNotAllowed), Toast.LENGTH_LONG).show();
                    return;
            } else {
                licKeyParam = licKeyParam.replace(" ", "");
                licKeyParam = licKeyParam.replace("\n", "");
            }

            // The format check runs on the stripped key, so only keys that pass it reach the
            // controller.
            if (Validator.isValidEnteredLK(licKeyParam) == false) {
                CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tEnteredInvalidLicenseKey),
                        Toast.LENGTH_LONG).show();
            } else {
                // The request goes out before the dialog appears. The answer arrives later in
                // onRequestedLicenseVerified2.
                mLicenceUiController.validateLicense(mLicenseType, licKeyParam);
                showProgressDialog();
            }

        } else if (v.getId() == R.id.btnPurchaseLicense_LicScr) {
            // The controller supplies the link for this license type, and an ACTION_VIEW intent
            // opens it.
            Uri uri = Uri.parse(mLicenceUiController.getPurchaseLink(mLicenseType));
            getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            Log.e(LOG_TAG , "unexpected case view.getId()==" + v.getId());
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Index 0 holds the license type and index 1 the screen this one was opened from. Coming
        // from the G729 key screen hides the purchase button. INVISIBLE still keeps its space in
        // the layout.
        ArrayList<Object> lKeyParams = getScreenKey().getScreenInstanceId();
        if (lKeyParams.size() > 0) {
            mLicenseType = (ELicenseType)lKeyParams.get(0);
            if (lKeyParams.size() > 1) {
                EScreen from = (EScreen)lKeyParams.get(1);
                if (from == EScreen.G729LicenceKey) {
                    mBtnPurchaseLicense.setVisibility(View.INVISIBLE);
                }
            }
        }
        // The prompt follows the license type, known only from the key.
        TextView tvOnTop = (TextView)getScreenLayout().findViewById(R.id.tvOnTheTop_LicScr);
        tvOnTop.setText(mLicenceUiController.getStringOnTheTop(mLicenseType));
        // The observer is attached after mLicenseType is set, because the result callback compares
        // against it.
        getMainActivity().getUIController().getLicenseUICBase().getObservable().attachObserver(this);
    }

    @Override
    protected void onDestroy() {
        // The typed text is saved statically so the next instance can put it back in onStart.
        smEnteredText = mEditText.getText().toString();
        // An open dialog's title and message are recorded before it is dismissed, so the next
        // onStart can show it again.
        if (mNotificationDialog1 != null && mNotificationDialog1.isShown()) {
            smbNotificationDialogShown = true;
            smNotifDlgTitle = mNotificationDialog1.getTitle();
            smNotifDlgMessage = mNotificationDialog1.getMessage();
            mNotificationDialog1.dismiss(getMainActivity());
        }
        getMainActivity().getUIController().getLicenseUICBase().getObservable().detachObserver(this);
        mLicenceUiController = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationDialogButtonClick(DialogInterface dialog, int which)
    {
        // The field is cleared because the dialog is closed, so a later onDestroy will not record
        // it as still shown.
        mNotificationDialog1 = null;
        boolean noCredentialsPresent = getAccountsUICtrl().getAccounts().isEmpty();
        // The screen is left only when the type reports itself licensed. Otherwise it stays so the
        // user can retry. For the base license with no accounts, the accounts screen is shown
        // instead of just removing this one.
        if (mLicenseType.isLicensed() ) {
            if(mLicenseType == ELicenseType.eBaseLicense && noCredentialsPresent) {
                getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
            } else {
                //the normal case - just removing licence screen
                getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false );
            }
        }
    }

    @Override
    public void onRequestedLicenseVerified2(ELicenseType licType, boolean isValid,
            String smsDeliveredNumber, ELicenseVerificationError error) {
        // This check only logs; the method goes on either way.
        if (!Utils.isMainThread()) {
            Log.e(LOG_TAG , "unexpected case: this f-on is not called from main thread "
                                + "- possible application crash");
        }

        // Results for other license types are ignored, so another screen's request does not close
        // this dialog.
        if (licType == mLicenseType) {
            dismissProgressDialog();// cancel progress dialog - update occurred
            // The G729 result turns both the cellular and the Wi-Fi setting on or off, and one
            // transaction commits both together.
            if (licType == ELicenseType.eG729License) {
                SettingsCtrl.SettingsUpdateTransaction transaction = getMainActivity().getUIController().
                        getSettingsUICBase().getUICtrlEvents().startUpdateTransaction();
                transaction.set(ESetting.G729Cell, isValid);
                transaction.set(ESetting.G729Wifi, isValid);
                transaction.commitUpdates();
            }

            // The caption is empty. The message is either the passed text or the controller's text
            // for the given error.
            if (true == isValid) {
                showNotificationDialog("", LocalString.getStr(R.string.tLicenseVerificationPassed));
            } else {
                showNotificationDialog("", mLicenceUiController.getLicenseVerificationErrorMessage(error));
            }
        }
    }

    /**
     * Left empty, because the state survives in the static fields instead.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedState) {
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aStateToSave) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores text from an earlier instance. Clearing focus lets the branches below choose
        // where focus goes.
        mEditText.setText(smEnteredText);
        mEditText.clearFocus();
        final ILicenseUiCtrlActions.ELicenseUiCtrlState state = (ILicenseUiCtrlActions.ELicenseUiCtrlState) getMainActivity().getUIController()
                .getLicenseUICBase().getState();
        // If the controller is still in the verifying state for this type, the progress dialog is
        // shown again. Otherwise a saved notification is shown, or else the key field gets focus,
        // the keyboard is forced open and navigation is hidden.
        if (mLicenceUiController.getVerifyingUiState(mLicenseType) == state) {
            showProgressDialog();
        } else if (smbNotificationDialogShown) {
            showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage);
            // The flag is cleared so the saved dialog is shown again only once.
            smbNotificationDialogShown = false;
        } else {
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager)getMainActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText,
                    InputMethodManager.SHOW_FORCED);
            ((NavigationScreen)getMainActivity().getScreenManager().
                    getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
        }
    }

    @Override
    protected void onStop() {
        // Undoes what onStart did: it dismisses the progress dialog and shows the navigation
        // hidden there.
        dismissProgressDialog();
        ((NavigationScreen)getMainActivity().getScreenManager().
                getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
        super.onStop();
    }

    /**
     *
     * @param aCaption - can be empty, but not null
     * @param aMessage - can be empty, but not null
     */
    public void showNotificationDialog(String aCaption, String aMessage) {
        // The screen registers itself as the button listener, so closing the dialog leads to
        // onNotificationDialogButtonClick.
        mNotificationDialog1 = new NotificationDialog(getMainActivity(), aCaption, "",
                aMessage, NotificationDialog.ETextType.eNormalText, false, this);
        mNotificationDialog1.show(getMainActivity());
    }

}
