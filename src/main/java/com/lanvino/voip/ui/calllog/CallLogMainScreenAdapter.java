/*
 * Backs the call log list: rows come from the call log UI controller, and getView turns each entry
 * into name, number, type label, time and icon state. The display text depends on the
 * ShowUriDomain setting and the mIsMetaswitch flag. Tapping a row's call icon builds an action
 * dialog in callDialog and then either shows it or places the call at once. A long press builds a
 * context menu in onCreateContextMenu and stores the chosen entry in mSelectedCommLogDataObject,
 * which onMenuItemClick later reads. A background CommLogUpdateThread re-resolves contact names
 * for the visible rows, using a queue guarded by the adapter's monitor. The thread is queued when
 * scrolling stops or contacts change, and stopped on touch scrolling or an incoming call.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen;
import com.lanvino.voip.ui.contact.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * One instance serves as list adapter, click, long-press, context-menu, scroll and item-click
 * listener, and observer of the phone, contacts and provisioning controllers. Most observer
 * callbacks below are empty. Only phone status changes, contact list changes and provisioning
 * login changes alter state here.
 */
public class CallLogMainScreenAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, OnClickListener,
        IPhoneUIObserver, View.OnCreateContextMenuListener, OnScrollListener, AdapterView.OnItemClickListener,
        IContactsUICtrlObserver, IProvisioningUiCtrlObserver, IContactsAddToExistingCallback {

    /**
     * Used by updateCommLogEntryNames to find the visible position range and to check whether its
     * adapter has rows before any name lookup is queued.
     */
    private ListView mListView;
    private MainActivity mMainActivity;
    private ICommLogUICtrlEvents mLogUiCtrl;
    private IContactsUICtrlEvents mContactsUiCtrl;
    private IAccountsUiCtrlActions mAccountsUiCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IImUICtrlEvents mImUiCtrl;
    private IBuddyUICtrlEvents mBuddyUiCtrl;
    private IPhoneUIEvents mPhoneUiCtrl;

    private ContactsAddToExisting mContactsAddToExisting;
    /**
     * Written by the worker thread with the contact id of the queue element it is about to
     * process.
     */
    private int mUpdatedId;

    /**
     * Replaced on every callDialog call. The click handlers inside each dialog dismiss whatever
     * dialog this field holds when they run, not the dialog they were built for.
     */
    private Dialog mDialog;
    /**
     * Set when a context menu is built and read by onMenuItemClick, so each menu action works on
     * the entry that was long-pressed when the menu opened.
     */
    private CommLogDataObject mSelectedCommLogDataObject;

    // Incoming, outgoing and missed call icons, call and transfer buttons
    private Drawable[] mArDrawables = new Drawable[5];
    /**
     * Null means no worker is running. It is read and written only under the adapter's monitor,
     * and the worker sets it back to null itself when its queue runs empty.
     */
    private CommLogUpdateThread mCommLogUpdateThread = null;
    /**
     * Set as a side effect of callDialog, and read by the call icon's click handler right after
     * building the dialog to decide whether single-touch calling can skip it.
     */
    private boolean mNoVideoButton = false;
    /**
     * Computed in the constructor and again on every provisioning login change. It hides both the
     * row transfer icon and the context-menu transfer item.
     */
    private boolean mCallTransferDisabled;
    /**
     * Read in the constructor and refreshed on provisioning login changes. It selects the
     * formatted-number branch in getView and onCreateContextMenu.
     */
    private boolean mIsMetaswitch;

    /**
     * Sets icon and number visibility for one row; b is the entry's anonymous flag. The call icon
     * hides when exactly two calls exist or the entry is anonymous. The transfer icon shows only
     * with exactly one call, phone state eInCall, transfer not disabled and a non-anonymous entry.
     * Example: one active call gives both icons, two calls give neither. The number line shows
     * only when neither name view is visible, so getView must set the name views before calling
     * this.
     */
    private void _updateVisibilities(CommLogItemWrapper item, boolean b) {
        final int callsCount = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount();
        item.getCallIcon().setVisibility(((callsCount != 2) && !b) ? View.VISIBLE : View.GONE);

        if ((callsCount == 1)
                && (mMainActivity.getUIController().getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall)
                && !mCallTransferDisabled && !b) {
            item.getTransferIcon().setVisibility(View.VISIBLE);
        } else {
            item.getTransferIcon().setVisibility(View.GONE);
        }
        if (!b && (item.getFirstName().getVisibility() != View.VISIBLE) && (item.getLastName().getVisibility() != View.VISIBLE)) {
            item.getNumber().setVisibility(View.VISIBLE);
        } else {
            item.getNumber().setVisibility(View.GONE);
        }
    }

    private void callDialog(final CommLogDataObject info, final BaseAdapter adapter) {
        mDialog = new Dialog(mMainActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.commlog_actions);

        // init UI
        final TextView tvCall = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvCallNumber);
        final TextView tvVideo = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvVideoNumber);

        // Remote party shown in the action labels
        String remoteParty = info.getNumber();
        boolean showUriDomain = mSettingsUiCtrl.getBool(ESetting.ShowUriDomain);

        // With ShowUriDomain off, the domain is cut at the first "@". A string that starts with
        // "@" has index 0 and stays whole. Example: "1001@host" becomes "1001".
        if ((remoteParty != null) && !showUriDomain) {
            int firstAtIndex = remoteParty.indexOf("@");
            if (firstAtIndex > 0) {
                remoteParty = (String) remoteParty.subSequence(0, firstAtIndex);
            }
        }

        // With ShowUriDomain on, a bare number gets a domain, preferring the recorded remote host
        // over the account domain. Example: "1001" with no remote host and account domain "d"
        // becomes "1001@d".
        if (showUriDomain && (remoteParty != null) && !remoteParty.contains("@")) {
            if (!TextUtils.isEmpty(info.getRemoteHost())) {
                remoteParty = remoteParty + "@" + info.getRemoteHost();
            } else {
                remoteParty = remoteParty + "@" + info.getAccountDomain();
            }
        }

        String number = remoteParty;
        tvCall.setText(LocalString.getStr(R.string.tCallNumber) + " " + number);
        tvVideo.setText(LocalString.getStr(R.string.tVideoNumber) + " " + number);

        final IAccountsUiCtrlActions accCtrl = mMainActivity.getUIController().getAccountsUICBase()
                .getUICtrlEvents();
        // acc is looked up by the entry's account name and is used for both video checks below.
        Account acc = accCtrl.getAccount(info.getAccount());
        // The callback row and its divider are made visible only in this branch. Its click calls
        // back the label string built above, not the number-plus-remote-host form used by the
        // other actions.
        if (mSettingsUiCtrl.isCallbackEnabled()) {
            mDialog.findViewById(R.id.commlog_accounts_llCallBack).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.commlog_accounts_llCallBack_div).setVisibility(View.VISIBLE);
            final TextView tvCallBack = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvCallBackNumber);

            tvCallBack.setText(LocalString.getStr(R.string.tCallBack) + " " + number);
            final String callBackNumber = number;
            tvCallBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callBack(callBackNumber);
                    if ((mDialog != null) && mDialog.isShowing()) {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
            });

            // Hides the video row inside the callback branch when video is off or AlwaysOfferVideo
            // is set. The same test is repeated at the end of this method for all configurations.
            if (!accCtrl.isVideoEnabled(acc) || acc.getBool(EAccSetting.AlwaysOfferVideo)) {
                mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(View.GONE);
                mDialog.findViewById(R.id.commlog_accounts_llVideoCall_div).setVisibility(View.GONE);
            }
        }

        // The prefix-call row appears only when prefix calling is enabled. On failure its click
        // posts the controller's last error to the status bar and refreshes the list, and it
        // dismisses the dialog either way.
        if (mSettingsUiCtrl.prefixCallingEnabled()) {
            mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling).setVisibility(View.VISIBLE);
            mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling_div).setVisibility(View.VISIBLE);
            final TextView tvCallBack = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvPrefixCallNumber);

            tvCallBack.setText(LocalString.getStr(R.string.tPrefixCall) + " " + number);
            tvCallBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IUIController uiCtrl = mMainActivity.getUIController();

                    // Dialed string: the raw number, plus "@" and the remote host when one is
                    // recorded, whatever ShowUriDomain says. Example: "1001" with remote host "h"
                    // dials "1001@h".
                    String number = TextUtils.isEmpty(info.getRemoteHost()) ? info.getNumber() : info.getNumber() + "@"
                    + info.getRemoteHost();
                    if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(number, info.getAccount(), null)) {
                        BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                        uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                        .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        adapter.notifyDataSetChanged();
                    }

                    if ((mDialog != null) && mDialog.isShowing()) {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
            });
        }

        tvCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IUIController uiCtrl = mMainActivity.getUIController();

                String number = TextUtils.isEmpty(info.getRemoteHost()) ? info.getNumber() : info.getNumber() + "@"
                + info.getRemoteHost();
                // A failed call posts the phone controller's last error to the status bar and
                // refreshes the adapter passed in. A successful call checks the provider-specific
                // result code instead.
                if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(number, info.getAccount())) {
                    BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                    uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                    .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                    adapter.notifyDataSetChanged();
                }
                else {
                    // Only result codes 100 and 101 produce the wait message; every other code is
                    // ignored here.
                    switch (uiCtrl.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
                    case 100:
                    case 101:
                        // Build the Genband 100/Efficient-Profile dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                        builder.setMessage(R.string.tCallInProgressWait).setCancelable(true)
                        .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        // Show the Genband 100/Efficient-Profile dialog
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
                        break;
                    default:
                        break;
                    }
                }

                // Dismissal goes through the dialog controller, and only while the dialog is still
                // showing, because a failure path may already have changed the screen.
                if ((mDialog != null) && mDialog.isShowing()) {
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                }
            }
        });

        // Long press offers an account chooser, opened with the primary account, but only when
        // more than one SIP account is active. It returns true in every case, which consumes the
        // long press so the plain click handler does not also dial.
        tvCall.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
                    final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase()
                            .getUICtrlEvents();

                    new AccountChooserDialog(mMainActivity, accCtrl, EAccountType.Sip, accCtrl.getPrimaryAccount(),
                            new IAccountChooserDialogCallback() {
                        @Override
                        public void onAccountChosen(String account) {
                            String number = TextUtils.isEmpty(info.getRemoteHost()) ? info.getNumber()
                                    : info.getNumber() + "@" + info.getRemoteHost();

                            // The chosen account is used only if the dialed string passes the
                            // user-name or phone-number check. Otherwise a toast reports the bad
                            // number and no call starts.
                            if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
                                if (!phoneUiCtrl.call(number, account)) {
                                    BriaError err = phoneUiCtrl.getLastError();
                                    StatusMessage msg = new StatusMessage(err,
                                            StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                                    mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
                                    .sendNewMsg(msg);
                                }

                            }
                            else {
                                // We show the error toast if field is not correct.
                                Toast toast = CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1,
                                        Toast.LENGTH_LONG);
                                toast.show();

                            }
                        }
                    }).show();

                    if ((mDialog != null) && mDialog.isShowing()) {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
                return true;
            }
        });

        // The video row is wired up only when video is enabled for the entry's account and
        // AlwaysOfferVideo is off. This branch also clears mNoVideoButton, which the single-touch
        // check in getView reads.
        if (accCtrl.isVideoEnabled(acc) && !acc.getBool(EAccSetting.AlwaysOfferVideo)) {

            mNoVideoButton = false;
            tvVideo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IUIController uiCtrl = mMainActivity.getUIController();
                    // Video calls dial info.getNumber() alone, without the remote host that the
                    // voice actions append.
                    if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(info.getNumber(), info.getAccount())) {
                        BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                        uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                        .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        adapter.notifyDataSetChanged();
                    }

                    if ((mDialog != null) && mDialog.isShowing()) {
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                    }
                }
            });

            tvVideo.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
                        final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase()
                                .getUICtrlEvents();
                        new AccountChooserDialog(mMainActivity, accCtrl, EAccountType.Sip, accCtrl.getPrimaryAccount(),
                                new IAccountChooserDialogCallback() {
                            @Override
                            public void onAccountChosen(String account) {
                                // Same account-chooser flow as the voice long press, but it
                                // validates and dials the bare number.
                                String number = info.getNumber();

                                if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
                                    if (!phoneUiCtrl.callVideo(info.getNumber(), account)) {
                                        BriaError err = phoneUiCtrl.getLastError();
                                        StatusMessage msg = new StatusMessage(err,
                                                StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                                        mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
                                        .sendNewMsg(msg);
                                    }

                                }
                                else {
                                    // We show the error toast if field is not correct.
                                    Toast toast = CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1,
                                            Toast.LENGTH_LONG);
                                    toast.show();

                                }

                            }
                        }).show();

                        if ((mDialog != null) && mDialog.isShowing()) {
                            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
                        }
                    }
                    return true;
                }
            });
        }
        else {
            // Without a usable video action the row and divider are hidden, and mNoVideoButton
            // records this for the single-touch decision.
            mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(View.GONE);
            mDialog.findViewById(R.id.commlog_accounts_llVideoCall_div).setVisibility(View.GONE);
            mNoVideoButton = true;
        }
    }

    /**
     * Caches the controller interfaces the adapter uses and loads the five icons. It computes the
     * transfer-disabled flag and registers this adapter with the phone, contacts and provisioning
     * observables. The list view is kept only to read its visible range.
     */
    public CallLogMainScreenAdapter(MainActivity mainActivity, ListView listView) {
        this.mListView = listView;
        mMainActivity = mainActivity;
        mLogUiCtrl = mMainActivity.getUIController().getLogUICBase().getUICtrlEvents();
        mContactsUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mImUiCtrl = mMainActivity.getUIController().getImUICBase().getUICtrlEvents();
        mBuddyUiCtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        mPhoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();

        // Observers stay attached for the adapter's lifetime; no detach is done in this class.
        mMainActivity.getUIController().getPhoneUICBase().getObservable().attachObserver(this); //note this is needed to get transfer button updates
        mMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver(this); //note this is needed to refresh call log after contacts list changed

        // Slot order matters: getView indexes this array directly with each entry's action, status
        // and transfer values, and onClick treats tag values 3 and 4 as the call and transfer
        // buttons.
        mArDrawables[0] = mainActivity.getResources().getDrawable(R.drawable.cl_call_incoming);

        mArDrawables[1] = mainActivity.getResources().getDrawable(R.drawable.cl_call_outgoing);

        mArDrawables[2] = mainActivity.getResources().getDrawable(R.drawable.cl_call_missed);

        mArDrawables[3] = mainActivity.getResources().getDrawable(R.drawable.btn_call_small);

        mArDrawables[4] = mainActivity.getResources().getDrawable(R.drawable.btn_transfer_small);

        mCallTransferDisabled = false;

        // When genbandEnabled() is true, transfer is disabled only if the primary account is
        // Registered and either its GenbandAccDisableCallTransfer setting is true or the
        // CallControlTransfer GUI key is Hidden. With no registered primary account the flag stays
        // false. Other configurations look at the GUI key alone.
        if (mSettingsUiCtrl.genbandEnabled()) {
            Account extractPrimaryAccount = mAccountsUiCtrl.getPrimaryAccount();

            if ((extractPrimaryAccount != null) && extractPrimaryAccount.getAccountStatus().equals(EAccountStatus.Registered)) {
                boolean disableTransfer = extractPrimaryAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer);
                // Check if enable or disable call transfer according to backend settings.
                EGuiVisibility transferVisibility = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap()
                        .getGuiKeyByName("CallControlTransfer"));
                Log.d("CommLogMainScreenAdapter",
                        "onProvisioningLoginStateChanged: GenbandAccDisableCallTransfer="
                                + (disableTransfer ? "true" : false) + ", CallControlTransfer is "
                                + transferVisibility.toString());
                // Example: the account setting false but CallControlTransfer Hidden gives true;
                // the setting true gives true whatever the visibility.
                mCallTransferDisabled = extractPrimaryAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer)
                        || (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap()
                        .getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
            }
        }
        else {
            mCallTransferDisabled = (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap()
                    .getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
        }
        // make sure we have provisioning state
        mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);

        mIsMetaswitch = Utils.isMetaswitch();
    }

    /**
     * Uses the same monitor as the queue operations and the worker's dequeue step. Setting the
     * stop flag makes the worker skip any element it has already taken. Clearing and interrupting
     * end its loop, and dropping the reference means the next updateCommLogEntryName starts a
     * fresh thread.
     */
    public synchronized void stopCommLogUpdateThread() {
        Log.i("CommLogMainScreenAdapter", ("stopCommLogUpdateThread()"));
        if (mCommLogUpdateThread != null) {
            Log.i("CommLogMainScreenAdapter", ("stopCommLogUpdateThread() - thread is not null."));
            mCommLogUpdateThread.setShouldStopThread(true);
            mCommLogUpdateThread.clearQueue();
            mCommLogUpdateThread.interrupt();
            mCommLogUpdateThread = null;
        }
    }

    @Override
    public void OnCallDataUpdated(CallData callData) {
    }

    @Override
    public void OnCallVideoStateChanged(CallData callData) {
    }

    @Override
    public int getCount() {
        // Size and items come straight from the call log controller; the adapter holds no copy of
        // the list.
        return mLogUiCtrl.getListSize();
    }

    @Override
    public Object getItem(int position) {
        return mLogUiCtrl.getCommLogItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so ids move when entries are added or deleted.
        return position;
    }

    /**
     * Reuses the holder stored in the view's tag, then derives name, number, label, colors and
     * icon state from the entry at pos. Every view property is set on each pass because recycled
     * views keep the state of the row they showed before.
     */
    @Override
    public View getView(final int pos, View in_view, ViewGroup parent) {
        View view = in_view;
        // When view is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the view supplied
        // by ListView is null.
        CommLogItemWrapper aWraper;
        final BaseAdapter superAdapter = this;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.commlog_item_2, null);

            aWraper = new CommLogItemWrapper(view);
            view.setTag(aWraper);
        }
        else {
            aWraper = (CommLogItemWrapper) view.getTag();
        }

        // Entry fields are read once here, and name and number are rewritten below, so the values
        // shown can differ from the stored entry.
        CommLogDataObject data = mLogUiCtrl.getCommLogItem(pos);

        String number = data.getNumber();
        String name = data.getName();
        String account = data.getAccount();
        String numberType = data.getNumberType();
        long datetime = data.getTime();
        int action = data.getAction();
        int status = data.getCallStatus();
        int transfer = data.getTransfer();
        String sLastRemoteName = data.getRemoteName();
        String metaswitchFormattedNumber = "";
        boolean showUriDomain = mSettingsUiCtrl.getBool(ESetting.ShowUriDomain);
        // The entry time is formatted through Utils and later placed in the duration view.
        String dateTimeValueString = Utils.makeFormattedTimeString(new Date(datetime));
        // With mIsMetaswitch set, an empty name becomes the formatted number. The second line gets
        // the formatted number, or the raw number when formatting returns a blank string. A null
        // result is only logged and stays null. The two branches differ only in whether name is
        // replaced.
        if (mIsMetaswitch) {
            Log.i("CommLogMainScreenAdapter", "getView - scrollingState == ?");
            if (TextUtils.isEmpty(name)) {
                name = Validator.getMetaswitchFormattedNumber(number);
                String lsNumber = number;
                metaswitchFormattedNumber = Validator.getMetaswitchFormattedNumber(lsNumber);
                if (metaswitchFormattedNumber == null) {
                    Log.e("CommLogMainScreenAdapter", "Validator.getMetaswitchFormattedNumber(lsNumber) is null");
                }
                else if (metaswitchFormattedNumber.trim().length() == 0) {
                    if (lsNumber == null) {
                        Log.e("CommLogMainScreenAdapter", "originalRemotePartyExtension is null");
                    }
                    metaswitchFormattedNumber = lsNumber;
                }
            }
            else {
                String lsNumber = number;
                metaswitchFormattedNumber = Validator.getMetaswitchFormattedNumber(lsNumber);
                if (metaswitchFormattedNumber == null) {
                    Log.e("CommLogMainScreenAdapter", "Validator.getMetaswitchFormattedNumber(lsNumber) is null");
                }
                else if (metaswitchFormattedNumber.trim().length() == 0) {
                    if (lsNumber == null) {
                        Log.e("CommLogMainScreenAdapter", "originalRemotePartyExtension is null");
                    }
                    metaswitchFormattedNumber = lsNumber;
                }
            }

        }
        else {
            if (!showUriDomain) {
                int firstAtIndex = number.indexOf("@");
                if (firstAtIndex > 0) {
                    number = (String) number.subSequence(0, firstAtIndex);
                }
                if (!TextUtils.isEmpty(name)) {
                    int nameAtIndex = name.indexOf("@");
                    if ((nameAtIndex > 0) && (((String) name.subSequence(0, nameAtIndex)).compareTo(number) == 0)) {
                        name = (String) name.subSequence(0, nameAtIndex);
                        name = mPhoneUiCtrl.getFormattedNumber(name, true);
                    }
                }
            }
            else {
                // ShowUriDomain on: a bare number first gets "@remoteHost" or "@accountDomain".
                // Everything from the first ";" on is then dropped. Example:
                // "1001@h;transport=tcp" becomes "1001@h".
                if (!number.contains("@")) {
                    if (!TextUtils.isEmpty(data.getRemoteHost())) {
                        number = number + "@" + data.getRemoteHost();
                    } else {
                        number = number + "@" + data.getAccountDomain();
                    }
                }

                int firstValIndex = number.indexOf(";");
                if (firstValIndex > 0) {
                    number = (String) number.subSequence(0, firstValIndex);
                }

                if (!TextUtils.isEmpty(name)) {
                    // The name gets the same ";" cut, applied only when its leading part equals
                    // the final number.
                    int nameAtIndex = name.indexOf(";");
                    if ((nameAtIndex > 0) && (((String) name.subSequence(0, nameAtIndex)).compareTo(number) == 0)) {
                        name = (String) name.subSequence(0, nameAtIndex);
                        name = mPhoneUiCtrl.getFormattedNumber(name,true);
                    }
                }

            }

            // With no name, the fallback is the last remote name, then the formatted number, or
            // the full address when it contains "@". The second line is emptied so the number is
            // not shown twice. With a real name the second line carries the number.
            if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(sLastRemoteName)) {
                    name = sLastRemoteName;
                }
                else {
                    if (!number.contains("@")) {
                        name = mPhoneUiCtrl.getFormattedNumber(number, true);
                    }
                    else {
                        name = number;
                    }
                }
                metaswitchFormattedNumber = "";
            }
            else {
                metaswitchFormattedNumber = number;
            }

            // Drops the domain from a name only when it matches the account's domain, splitting at
            // the last "@". Example: "alice@corp" with account domain "corp" becomes "alice",
            // while "alice@other" stays whole.
            if (!showUriDomain && name.contains("@") && (name.length() > 1)) {
                int dogIndex = name.lastIndexOf("@");
                String userName = name.substring(0, dogIndex);
                String userDomain = name.substring(dogIndex + 1);
                if (!TextUtils.isEmpty(userDomain) && userDomain.equals(data.getAccountDomain())) {
                    name = userName;
                }
            }

        }

        /* Set first and last name, or number if no name */
        if (TextUtils.equals(name, mMainActivity.getResources().getText(R.string.tVoiceMail))) {
            aWraper.getLastName().setVisibility(View.GONE);
            aWraper.getNumber().setVisibility(View.GONE);
            aWraper.getLabel().setVisibility(View.GONE);
            aWraper.getFirstName().setText(mMainActivity.getResources().getString(R.string.tVoiceMail));
            aWraper.getNumber().setText(TextUtils.isEmpty(metaswitchFormattedNumber) ? name : metaswitchFormattedNumber);
        }
        else {

            /* Set first and last name, or number if no name */
            if (name != null) {
                // The name splits on spaces after trimming: the first token is the first name and
                // the rest, rejoined with spaces, is the last name. Example: "Mary Ann Smith"
                // gives "Mary" and "Ann Smith". Showing either part hides the number line.
                if (name.contains(" ")) {
                    String[] names = name.trim().split(" ");

                    String firstName = names[0].trim();
                    String lastName = "";

                    for (int i = 1; i < names.length; i++) {
                        lastName += " " + names[i];
                    }
                    if (firstName.trim().isEmpty()) {
                        aWraper.getFirstName().setVisibility(View.GONE);
                    }
                    else {
                        aWraper.getFirstName().setText(firstName.trim());
                        aWraper.getFirstName().setVisibility(View.VISIBLE);
                        aWraper.getNumber().setVisibility(View.GONE);
                    }

                    if (lastName.trim().isEmpty()) {
                        aWraper.getLastName().setVisibility(View.GONE);
                    }
                    else {
                        aWraper.getLastName().setText(lastName.trim());
                        aWraper.getLastName().setVisibility(View.VISIBLE);
                        aWraper.getNumber().setVisibility(View.GONE);
                    }
                }
                else {
                    aWraper.getLastName().setVisibility(View.GONE);
                    if (name.trim().isEmpty()) {
                        aWraper.getFirstName().setVisibility(View.GONE);
                    }
                    else {
                        aWraper.getFirstName().setText(name.trim());
                        aWraper.getFirstName().setVisibility(View.VISIBLE);
                        aWraper.getNumber().setVisibility(View.GONE);
                    }
                }
            }
            // After the name views are set, the number line gets the second-line text chosen
            // above, which is empty when the name was derived from the number.
            aWraper.getNumber().setText(metaswitchFormattedNumber);
        }

        aWraper.getDuration().setText(dateTimeValueString);

        /* Set formatted number type label */
        aWraper.getLabel().setVisibility(View.VISIBLE);
        // Entries linked to a contact id above zero show a localized type for "Softphone" and
        // "Home" and the raw type otherwise. With genbandEnabled() true, an empty type becomes the
        // generic phone string. Contact id -5 shows the raw type as is. Everything else hides the
        // label.
        if (!TextUtils.isEmpty(numberType) && (data.getContactId() > 0)) {

            String numberTypeString;
            if(numberType.trim().equalsIgnoreCase("Softphone")) {
                numberTypeString = mMainActivity.getString(R.string.tPhoneTypeSoftphone);
            }
            else if(numberType.trim().equalsIgnoreCase("Home")) {
                numberTypeString = mMainActivity.getString(R.string.tPhoneTypeHome);
            }
            else {
                numberTypeString = numberType;
            }
            aWraper.getLabel().setText(numberTypeString);
        }
        else if (mSettingsUiCtrl.genbandEnabled()) {

            if (TextUtils.isEmpty(numberType)) {
                numberType = mMainActivity.getString(R.string.tPhone);
            }

            aWraper.getLabel().setText(numberType);
        }
        else if (data.getContactId() == -5) {
            aWraper.getLabel().setText(numberType);
        }
        else {
            aWraper.getLabel().setVisibility(View.GONE);
        }

        // for the call recorded indicator
        if (mSettingsUiCtrl.callRecordingEnabled()) {
            aWraper.getCallRecordedIndicator().setVisibility(
                    RecordingUtils.fileExists(data.getRecordingFile()) ? View.VISIBLE : View.GONE);
        }
        else {
            aWraper.getCallRecordedIndicator().setVisibility(View.GONE);
        }

        // The address carried in the icon tags is the second-line text when present, otherwise the
        // adjusted number.
        String displayName = metaswitchFormattedNumber;
        if ((displayName == null) || displayName.isEmpty()) {
            displayName = number;
        }

        // The tag keeps the "address, action, account" format that onClick parses. This icon's
        // click is then given a per-row listener below instead of onClick.
        aWraper.getCallIcon().setImageDrawable(mArDrawables[action]);
        aWraper.getCallIcon().setTag(displayName + ", " + action + ", " + account);
        aWraper.getCallIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The entry is fetched again at tap time by position, so the action follows the
                // list content at the moment of the tap.
                final CommLogDataObject info = (CommLogDataObject) getItem(pos);

                IUIController uiCtrl = mMainActivity.getUIController();

                // callDialog runs first so mNoVideoButton reflects this entry's account.
                // Single-touch calling skips the dialog only when the setting is on and the dialog
                // would offer just a plain call: no video, callback or prefix rows. That direct
                // call uses the raw number without a remote host.
                callDialog(info, superAdapter);
                if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall) && mNoVideoButton
                        && !mSettingsUiCtrl.isCallbackEnabled() && !mSettingsUiCtrl.prefixCallingEnabled()) {
                    if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(info.getNumber(), info.getAccount())) {
                        BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                        uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                        .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        superAdapter.notifyDataSetChanged();
                    }
                }
                else {

                    // The width is forced to match the parent after show; the window attributes
                    // are updated on the already-shown dialog.
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
                    if (mDialog != null) {
                        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mDialog.getWindow().setAttributes(layoutParams);
                    }
                }

            }
        });

        /* Draw status image and set font color (missed call
         * status draws text in red color, all other statuses use black) */
        aWraper.getCallTypeIcon().setImageDrawable(mArDrawables[status]);
        if (status == 2) {
            aWraper.getFirstName().setTextColor(0xffff0000);
            aWraper.getLastName().setTextColor(0xffff0000);
            aWraper.getNumber().setTextColor(0xffff0000);
        }
        else {
            aWraper.getFirstName().setTextColor(0xff000000);
            aWraper.getLastName().setTextColor(0xff000000);
            aWraper.getNumber().setTextColor(0xff000000);
        }

        // Unlike the call icon, the transfer icon is handled by this adapter's onClick, which
        // parses the tag set here.
        aWraper.getTransferIcon().setImageDrawable(mArDrawables[transfer]);
        aWraper.getTransferIcon().setTag(displayName + ", " + transfer + ", " + account);
        aWraper.getTransferIcon().setOnClickListener(this);

        // Runs after the name views are set because the number line's visibility depends on them.
        _updateVisibilities(aWraper, data.isAnonymous());

        // Fonts are applied to the whole row, then the call and transfer icons are tinted with the
        // phone-call color, using the brand default as fallback.
        Utils.applyFontsToAllChildViews((ViewGroup) view, true);

        Collection<ColoringData> coloringViews = new ArrayList<ColoringData>();

        coloringViews.add(new ColoringData(R.id.ivCall_CommLogMain, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple, true));
        coloringViews.add(new ColoringData(R.id.ivTransfer_CommLogMain, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple, true));

        ColoringHelper.colorViews((ViewGroup) view, coloringViews);

        return view;
    }

    /**
     * Handles taps on icons whose listener is this adapter, reading the address, action value and
     * account from the view's tag. Action 3 places a call. Action 4 transfers the single active
     * call to the address.
     */
    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        Log.d("qqq", "tag " + tag);

        // Tag format: "address, action, account"
        String[] splitParams = tag.split(",", 3);
        for (int i = 0; i < splitParams.length; i++) {
            splitParams[i] = splitParams[i].trim();
        }

        if (splitParams != null) {
            String address = splitParams[0];
            String actionType = splitParams[1];
            String account = splitParams[2];
            account = account.trim();

            // A null account concatenated into the tag appears as the text "null" and is turned
            // into an empty account name.
            if ((account == null) || account.equals("null")) {
                account = "";
            }

            Log.d("CommLogMainScreenAdapter", "onClick. Address is: " + address);
            Log.d("CommLogMainScreenAdapter", "onClick. Action is: " + actionType);
            Log.d("CommLogMainScreenAdapter", "onClick. Account is: " + account);

            // 3 is the call button
            if (actionType.equals("3")) {
                IUIController uiCtrl = mMainActivity.getUIController();
                // A failed call posts the last error to the status bar and refreshes the list. A
                // successful one checks for the 100/101 result codes that show the wait dialog.
                if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(address, account)) {
                    BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                    uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                    .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                    super.notifyDataSetChanged();
                }
                else {
                    switch (mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
                    case 100:
                    case 101:
                        // Build the Genband 100/Efficient-Profile dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                        builder.setMessage(R.string.tCallInProgressWait).setCancelable(true)
                        .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        // Show the Genband 100/Efficient-Profile dialog
                        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
                        break;
                    default:
                        break;
                    }
                }
            }

            // 4 is the transfer button
            if (actionType.equals("4")) {

                IPhoneUIEvents uiCtrlEvents = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
                // Transfer needs exactly one call. The first element of the call list copy is that
                // call, and it is transferred only if it reports transfer as possible; otherwise a
                // status message is posted.
                if (uiCtrlEvents.getCallCount() == 1) {

                    List<CallData> list = uiCtrlEvents.getCallListCopy();
                    CallData callData = list.get(0);
                    if (callData.isTransferPossible()) {
                        uiCtrlEvents.transfer(callData.getCallId(), address, account);
                        super.notifyDataSetChanged();
                    }
                    else {
                        mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
                        .sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferNotPossible),
                                StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                    }
                }
            }
            else {
                Log.d("CommLogMainScreenAdapter", "onClick. Action Type is IM.");
            }
        }
    }

    @Override
    public void onContactDeleted() {
    }

    @Override
    public void onContactListChanged() {
        // need to check what commlog info has been changed
        updateCommLogEntryNames();
    }

    @Override
    public void onContactsLoaded() {
    }

    /**
     * Builds the long-press menu for the chosen row and stores that entry for onMenuItemClick.
     * Item ids map to the cases there: FIRST delete, +1 call, +2 add contact, +3 details, +4 to
     * +10 bulk deletes, transfer, add to existing and video, +11 delete recording, +12 SMS, +13
     * IM, and 15 prefix call.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("CommLogMainScreenAdapter", "onCreateContextMenu!");
        AdapterView.AdapterContextMenuInfo info;
        // A menu opened without adapter info is logged and left empty instead of failing.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e) {
            Log.e("CommLogMainScreenAdapter", "bad menuInfoIn", e);
            return;
        }

        boolean showUriDomain = mSettingsUiCtrl.getBool(ESetting.ShowUriDomain);
        mSelectedCommLogDataObject = mLogUiCtrl.getCommLogItem(info.position);
        final String callerNumber = mSelectedCommLogDataObject.getNumber();
        String callerDisplayName = mSelectedCommLogDataObject.getName();
        String callerNumberWithoutDomain = mLogUiCtrl.getNumberWithoutDomain(mSelectedCommLogDataObject);
        String callerNumberWithDomain = mLogUiCtrl.getNumberWithDomain(mSelectedCommLogDataObject);
        // check whether this is a contact
        if (mSettingsUiCtrl.genbandEnabled()) { // make sure we find the genband key for the contact
            IGenbandContactUICtrlEvents contactsCtrl = mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
            List<GenbandContactDataObject> friendsByNumber =
            contactsCtrl.getContactByNumber(callerNumber, mSelectedCommLogDataObject.getAccount());
            if ((friendsByNumber == null) || friendsByNumber.isEmpty()) {
                Account account = mAccountsUiCtrl.getAccount(mSelectedCommLogDataObject.getAccount());
                if (account != null) { // try contacts domain
                    String number = callerNumber;
                    if (number.contains("@")) {
                        number = number.substring(0, number.indexOf("@"));
                    }
                    else {
                        number = String.format("%s@%s", number, account.getDomain());
                    }
                    friendsByNumber =
                    contactsCtrl.getContactByNumber(number, mSelectedCommLogDataObject.getAccount());
                }
            }
            if ((friendsByNumber != null) && !friendsByNumber.isEmpty()) {
                mSelectedCommLogDataObject.setGenbandKey(friendsByNumber.get(0).getName());
            }
            else {
                mSelectedCommLogDataObject.setGenbandKey("");
            }
        }
        // The header address follows the same ShowUriDomain rule as callDialog, then gets the
        // formatted-number treatment when mIsMetaswitch is set.
        String callerAddress = callerNumber;
        if (showUriDomain) {
            if (!callerAddress.contains("@")) {
                if (!TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
                    callerAddress = callerAddress + "@" + mSelectedCommLogDataObject.getRemoteHost();
                } else {
                    callerAddress = callerAddress + "@" + mSelectedCommLogDataObject.getAccountDomain();
                }

            }
        }
        else {
            int atPos = callerAddress.indexOf('@');
            if (atPos > 0) {
                callerAddress = callerAddress.substring(0, atPos);
            }
        }

        if (mIsMetaswitch) {
            callerAddress = Validator.getMetaswitchFormattedNumber(callerAddress);
        }


        if (!TextUtils.isEmpty(callerDisplayName)) {
            menu.setHeaderTitle(callerDisplayName);
        }
        else {
            menu.setHeaderTitle(callerAddress);
        }

        // Calling, video and transfer items appear only for non-anonymous entries. A missing
        // account name, or the text "null", falls back to the primary account for the video check.
        if (!mSelectedCommLogDataObject.isAnonymous()) {
            int groupId = 0;
            int order = 0;
            MenuItem menuItem = menu.add(groupId, Menu.FIRST + 1, order, mMainActivity.getText(R.string.callLog) + " "
                    + callerAddress);
            menuItem.setOnMenuItemClickListener(this);

            String accountString = mSelectedCommLogDataObject.getAccount();
            // Convert the string to empty if it is null or "null"
            if ((accountString == null) || accountString.equals("null")) {
                accountString = "";
            }

            Account account;
            if (accountString.equals("")) { // if account null/empty, then set to primary account
                account = mAccountsUiCtrl.getPrimaryAccount();
            }
            else {
                account = mAccountsUiCtrl.getAccount(accountString);
            }

            if (mSettingsUiCtrl.prefixCallingEnabled()) {
                // Id 15 equals Menu.FIRST + 14 because Menu.FIRST is 1, so this item is handled by
                // the prefix-call case of onMenuItemClick.
                menuItem = menu.add(groupId, 15, order, mMainActivity.getText(R.string.tPrefixCall) + " "
                        + callerAddress);
                menuItem.setOnMenuItemClickListener(this);
            }

            // Same video condition as the action dialog: video enabled for the account and
            // AlwaysOfferVideo off.
            if ((account != null) && mAccountsUiCtrl.isVideoEnabled(account)
                    && !account.getBool(EAccSetting.AlwaysOfferVideo)) {
                menuItem = menu.add(groupId, Menu.FIRST + 7, order, mMainActivity.getText(R.string.videoCallLog) + " "
                        + callerAddress);
                menuItem.setOnMenuItemClickListener(this);
            }

            if (mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() == 1 // only ONE
                    // call session
                    && !mSettingsUiCtrl.broadWorksEnabled() // if not BroadWorks enabled
                    && !mCallTransferDisabled) { // if Call Transfer enabled
                // The transfer item uses the same single-call and transfer-enabled rules as the
                // row transfer icon, and is also hidden when broadWorksEnabled() is true.
                menuItem = menu.add(groupId, Menu.FIRST + 5, order, mMainActivity.getText(R.string.callTransferLog) + " "
                        + callerAddress);
                menuItem.setOnMenuItemClickListener(this);
            }
        }

        if (!mSettingsUiCtrl.broadWorksEnabled()) { // if not BroadWorks enabled
            MenuItem menuItem = menu.add(0, Menu.FIRST, 0, R.string.deletLog);
            menuItem.setOnMenuItemClickListener(this);
        }

        // if the log entry has a recording file associated
        // show the delete call recording entry
        if (RecordingUtils.fileExists(mSelectedCommLogDataObject.getRecordingFile())
                && !mSettingsUiCtrl.broadWorksEnabled()) {
            MenuItem menuItem = menu.add(0, Menu.FIRST + 11, 0, R.string.tDeleteCallRecording);
            menuItem.setOnMenuItemClickListener(this);
        }

        if (!mSelectedCommLogDataObject.isAnonymous()) {
            // Details are offered when the number is found in contacts in either form, or when a
            // provider key was found above. Otherwise add-to-contacts is offered, and
            // add-to-existing too when the contact list has any entries.
            if (mContactsUiCtrl.isNumberExistingInContacts(callerNumberWithoutDomain)
                    || mContactsUiCtrl.isNumberExistingInContacts(callerNumberWithDomain)
                    || !TextUtils.isEmpty(mSelectedCommLogDataObject.getGenbandKey())) {
                MenuItem menuItem = menu.add(0, Menu.FIRST + 3, 0, R.string.viewLogContactDetails);
                menuItem.setOnMenuItemClickListener(this);
            }
            else {
                if (!mSettingsUiCtrl.broadWorksEnabled() // if not BroadWorks enabled
                        && (callerAddress != null) && (callerAddress.length() != 0)) {
                    MenuItem menuItem = menu.add(0, Menu.FIRST + 2, 0, R.string.addLogToContacts);
                    menuItem.setOnMenuItemClickListener(this);
                    try {
                        // A contact list adapter is built only to test whether any contacts exist.
                        // Any exception from it is rethrown unchecked and ends menu building.
                        ContactTabScreenListAdapter aAdapter = new ContactTabScreenListAdapter(mMainActivity);
                        if (aAdapter.getCount() > 0) {
                            menuItem = menu.add(0, Menu.FIRST + 6, 0, R.string.updateExistingLogContactDetails);
                            menuItem.setOnMenuItemClickListener(this);
                        }
                    } catch (Exception e) {
                        Log.e("CommLogMainScreenAdapter", "caught exception #02");
                        throw new RuntimeException(e);
                    }
                }

            }
        }

        // The bulk delete item matches the current filter. The all-entries item is added even when
        // broadWorksEnabled() is true, while the per-direction ones are not.
        if (mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eAll) {
            MenuItem menuItem = menu.add(0, Menu.FIRST + 4, 0, R.string.tDeleteAllLog);
            menuItem.setOnMenuItemClickListener(this);
        }
        else if (mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eIn) {
            if (!mSettingsUiCtrl.broadWorksEnabled()) {
                MenuItem menuItem = menu.add(0, Menu.FIRST + 8, 0, R.string.tDeleteInLog);
                menuItem.setOnMenuItemClickListener(this);
            }
        }
        else if (mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eOut) {
            if (!mSettingsUiCtrl.broadWorksEnabled()) {
                MenuItem menuItem = menu.add(0, Menu.FIRST + 9, 0, R.string.tDeleteOutLog);
                menuItem.setOnMenuItemClickListener(this);
            }
        }
        else if (mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eMissed) {
            if (!mSettingsUiCtrl.broadWorksEnabled()) {
                MenuItem menuItem = menu.add(0, Menu.FIRST + 10, 0, R.string.tDeleteMissedLog);
                menuItem.setOnMenuItemClickListener(this);
            }
        }

        if (!mSelectedCommLogDataObject.isAnonymous()) {
            boolean isImpsFeatureEnabled = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps); // for adding the SMS menu item
            Account account = mAccountsUiCtrl.getAccount(mSelectedCommLogDataObject.getAccount());

            // SMS needs the IMPS app feature, the Sms setting and an SMS-capable account. IM also
            // needs IM presence on the account, no broadWorksEnabled(), and an existing buddy for
            // the header address plus "@" and the account domain.
            if (isImpsFeatureEnabled && (Boolean.TRUE == mSettingsUiCtrl.getBool(ESetting.Sms))
                    && (account != null) && account.getIsSms()) {
                MenuItem menuItem = menu.add(0, Menu.FIRST + 12, 0, R.string.tSendSms);
                menuItem.setOnMenuItemClickListener(this);
            }
            if (isImpsFeatureEnabled && (Boolean.TRUE == mSettingsUiCtrl.getBool(ESetting.ImPresence))
                    && (account != null) && account.getIsIMPresence() && !mSettingsUiCtrl.broadWorksEnabled()
                    && (mBuddyUiCtrl.getBuddy(callerAddress + "@" + account.getDomain(), account.getNickname()) != null)) {
                MenuItem menuItem = menu.add(0, Menu.FIRST + 13, 0, R.string.tBuddySendIM);
                menuItem.setOnMenuItemClickListener(this);
            }
        }

    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connection) {
    }

    /**
     * Called by the add-to-existing dialog started from the menu. The new number is appended to
     * the phone list of the chosen contact object, and the edit screen opens with that object.
     * Subtype -999 goes to non-numeric numbers when HaveSoftphoneType is set, subtype 2 to the
     * rest.
     */
    @Override
    public void onExistingContactSelected(final ContactFullInfo contactInfo, String number) {
        // Facebook-only contacts are skipped
        if (contactInfo.isFacebookOnly()) {
            return;
        }
        // Add a new number to existing contact.
        final PhoneNumber numberEntry = new PhoneNumber();
        numberEntry.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);

        if (!Validator.isNumeric(number) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
            numberEntry.setSubType(-999);
        }
        else {
            numberEntry.setSubType(2);
        }
        numberEntry.setNumber(number);
        contactInfo.getPhones().add(numberEntry);

        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactInfo);
        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
    }

    @Override
    public void onGoodQualityProven() {
    }

    /**
     * The controller is given the position and entry before the detail screen opens, and the
     * screen key carries the same position, so the details screen can read them back.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int itemBelowNavStatesView, long rowId) {
        Log.d("CommLogMainScreenAdapter", "Clicked item View:" + view.getId() + " on position: " + itemBelowNavStatesView
                + " rowID:" + rowId);

        CommLogDataObject item = mLogUiCtrl.getCommLogItem(itemBelowNavStatesView);
        this.mLogUiCtrl.setPositionForScreen(itemBelowNavStatesView);
        this.mLogUiCtrl.setCommLogDataObject(item);

        this.mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                new ScreenStateStorage.ScreenKey(EScreen.CommLogDetailScreen2.getScreenID(), itemBelowNavStatesView));
    }

    /**
     * Runs a context-menu action on mSelectedCommLogDataObject, so it must follow
     * onCreateContextMenu. numberWithoutDomain is cut at the first "@". numberWithDomain adds the
     * remote host when one is recorded. Example: "1001" with remote host "h" gives "1001" and
     * "1001@h". Known ids return true; unknown ones return false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem aItem) {
        boolean consume = false;

        Log.d("CommLogMainScreenAdapter", "onContextItemSelected! Item id is: " + aItem.getItemId());

        /* Set current call history object */
        int callLogId = -1;
        String number = mSelectedCommLogDataObject.getNumber();
        String remoteName = mSelectedCommLogDataObject.getName();
        String account = mSelectedCommLogDataObject.getAccount();
        String numberWithoutDomain = number.contains("@") ? number.substring(0, number.indexOf("@")) : number;
        String numberWithDomain;
        if (TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
            numberWithDomain = mSelectedCommLogDataObject.getNumber();
        } else {
            numberWithDomain = mSelectedCommLogDataObject.getNumber() + "@" + mSelectedCommLogDataObject.getRemoteHost();
        }

        final IUIController uiCtrl = mMainActivity.getUIController();

        int itemId = aItem.getItemId();
        switch (itemId) {
        case Menu.FIRST:
            callLogId = mSelectedCommLogDataObject.getId();
            String filename = mSelectedCommLogDataObject.getRecordingFile();
            // The recording file name and call status are passed with the id so the controller can
            // delete the file and account for the entry's status.
            uiCtrl.getLogUICBase().getUICtrlEvents().deleteLog(callLogId, filename, mSelectedCommLogDataObject.getCallStatus());
            consume = true;
            break;
            // delete call recording
        case Menu.FIRST + 11:
            // The entry is captured in a final local so that the Yes handler deletes the recording
            // of this entry even if another menu later replaces the field.
            final CommLogDataObject commLogDataObject = mSelectedCommLogDataObject;
            // show an alert to confirm deletion
            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            builder.setMessage(R.string.tAreYouSureToDeleteCallLog).setCancelable(true)
            .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RecordingUtils.deleteFile(commLogDataObject.getRecordingFile());
                    // refresh list view
                    notifyDataSetChanged();
                }
            }).setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // Show the confirmation dialog
            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
            consume = true;
            break;
            // Call Number
        case Menu.FIRST + 1:
            // Menu calls pass the stored name as the display name and dial the number with the
            // remote host.
            if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(numberWithDomain, account, remoteName)) {
                BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }
            else {
                switch (mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
                case 100:
                case 101:
                    // Build the Genband 100/Efficient-Profile dialog
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mMainActivity);
                    builder2.setMessage(R.string.tCallInProgressWait).setCancelable(true)
                    .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // Show the Genband 100/Efficient-Profile dialog
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder2.create());
                    break;
                default:
                    break;
                }
            }
            consume = true;
            break;

            // Save the number to phone contacts
        case Menu.FIRST + 2:

            // A bare number first gets "@remoteHost" or "@accountDomain". When
            // RemoveFullyQualifiedNameFromContacts is on, everything after "@" is removed again.
            // Example: "1001" with account domain "d" and the setting on ends as "1001".
            String newNumber = number;

            final CommLogDataObject logDataObject = mSelectedCommLogDataObject;
            String firstName = logDataObject.getName();

            if (!newNumber.contains("@")) {
                if (TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
                    newNumber = mSelectedCommLogDataObject.getNumber() + "@" + mSelectedCommLogDataObject.getAccountDomain();
                } else {
                    newNumber = mSelectedCommLogDataObject.getNumber() + "@" + mSelectedCommLogDataObject.getRemoteHost();
                }

            }

            boolean removeDomain = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);

            if (newNumber.contains("@") && removeDomain) {
                newNumber = Utils.getPartBeforeAtSign(newNumber);
            }

            final PhoneNumber numberEntry = new PhoneNumber();
            numberEntry.setNumber(newNumber);
            boolean softphoneNeed = mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType);
            if ((!Validator.isNumeric(newNumber) && softphoneNeed)) {
                numberEntry.setSubType(-999);
            }
            else {
                numberEntry.setSubType(2);
            }
            // A new contact with that one number; the whole stored name, if any, goes into the
            // first-name field.
            final ContactFullInfo info = new ContactFullInfo();

            info.getPhones().add(numberEntry);
            if (!TextUtils.isEmpty(firstName)) {
                info.setFirstName(firstName);
            }

            mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(info);

            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);

            consume = true;
            break;

            // view contact details
        case Menu.FIRST + 3:
            // Contact id -1 triggers a lookup by the number without domain. Any id of zero or more
            // loads local details. When the Facebook feature is on and a link exists, a contact
            // matched by number and name is marked as merged and used instead. Without a local id,
            // the provider key is tried. Nothing opens when no details are found.
            ContactData contactDataLocal = null;
            ContactFullInfo fullInfo = null;
            // check if local contact
            int contactId = mSelectedCommLogDataObject.getContactId();
            if (contactId == -1) {
                contactDataLocal = mContactsUiCtrl.getContactByNumber(numberWithoutDomain);
                if (contactDataLocal != null) {
                    contactId = contactDataLocal.getId();
                }

            }

            if (contactId > -1) {
                if (contactDataLocal != null) {
                    fullInfo = new ContactFullInfo(contactDataLocal);
                }
                else {
                    fullInfo = mContactsUiCtrl.getFullContactData(contactId);
                }
                // manage facebook
                if (mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
                    FacebookContactDataObject facebook = mContactsUiCtrl.getFacebookDataByContactId(contactId);
                    if (facebook != null) {
                        ContactData linkData = mContactsUiCtrl.getContactByNumberAndName(number, remoteName);
                        if (linkData != null) {
                            linkData.setIsFacebookMerged(true);
                            linkData.setFacebookLink(facebook.getLink());
                            linkData.setFacebookUid(facebook.getId());
                            fullInfo = new ContactFullInfo(linkData);
                        }
                    }
                }
            }
            else { // look for Genband contact info
                if (mSettingsUiCtrl.genbandEnabled()) {
                    String gkey = mSelectedCommLogDataObject.getGenbandKey();
                    if (!TextUtils.isEmpty(gkey)) {
                        GenbandContactDataObject contact;
                        try {
                            IGenbandContactUICtrlEvents uiCtrlEvents = mMainActivity.getUIController().getGenbandContactUICBase()
                            .getUICtrlEvents();
                            contact = uiCtrlEvents.getContact(gkey, mSelectedCommLogDataObject.getAccount());
                            fullInfo = contact != null ? GenbandContactDataConversion.getFriendsContactFullInfo(contact) : null;
                        } catch (GenbandException e) {
                            // A lookup failure only prints the stack trace; fullInfo stays null
                            // and no screen opens.
                            e.printStackTrace();
                        } // end try
                    } // end if
                } // end if
            }

            if (fullInfo != null) { // if we have anything to show
                mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(fullInfo);
                // The view screen type follows genbandEnabled(), not the kind of contact that was
                // found.
                ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                        mSettingsUiCtrl.genbandEnabled()
                        ? ContactDetailsScreen.ContactViewScreenType.Genband
                        : ContactDetailsScreen.ContactViewScreenType.Regular);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
            }

            consume = true;
            break;

        case Menu.FIRST + 4:
            mLogUiCtrl.deleteAllLog();
            consume = true;
            break;

            // transfer call
        case Menu.FIRST + 5:

            // Same single-call transfer rule as the row icon, but it sends the stored number
            // without any remote host.
            IPhoneUIEvents uiCtrlEvents = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
            if (uiCtrlEvents.getCallCount() == 1) {

                List<CallData> list = uiCtrlEvents.getCallListCopy();
                CallData callData = list.get(0);
                if (callData.isTransferPossible()) {
                    uiCtrlEvents.transfer(callData.getCallId(), number, account);
                    super.notifyDataSetChanged();
                }
                else {
                    mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
                    .sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferNotPossible),
                            StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
            }

            consume = true;
            break;

            // add number to existing contact
        case Menu.FIRST + 6:

            // The number gets the remote host if recorded, then loses its domain when
            // RemoveFullyQualifiedNameFromContacts is on. The dialog reports the chosen contact
            // back through onExistingContactSelected, and its style is used only above API level
            // GINGERBREAD_MR1.
            try {
                String newNumberToSave = "";

                if (TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
                    newNumberToSave = mSelectedCommLogDataObject.getNumber();
                } else {
                    newNumberToSave = mSelectedCommLogDataObject.getNumber() + "@" + mSelectedCommLogDataObject.getRemoteHost();

                }

                boolean removeDomainForExContact = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);

                if (newNumberToSave.contains("@") && removeDomainForExContact) {
                    newNumberToSave = Utils.getPartBeforeAtSign(newNumberToSave);
                }

                // Create the dialog for adding existing contact
                mContactsAddToExisting = new ContactsAddToExisting(mMainActivity, this, newNumberToSave,
                        Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1 ? R.style.CustomDialog_v10 : 0);

                uiCtrl.getDialogUICBase().getUICtrlEvents().show(mContactsAddToExisting);

            } catch (Exception e) {
                Log.e("CommLogMainScreenAdapter", "caught exception #03");
                throw new RuntimeException(e);
            }
            consume = true;
            break;

            // video call
        case Menu.FIRST + 7:

            // Unlike the dialog's video action, the menu's video call dials the number with the
            // remote host.
            if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(numberWithDomain, account)) {
                BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }
            consume = true;
            break;

            // delete incoming call log
        case Menu.FIRST + 8:
            mLogUiCtrl.deleteIncomingCallsLog();
            consume = true;
            break;

            // delete outgoing call log
        case Menu.FIRST + 9:
            mLogUiCtrl.deleteOutgoingCallsLog();
            consume = true;
            break;

            // delete missed call log
        case Menu.FIRST + 10:
            mLogUiCtrl.deleteMissedCallsLog();
            consume = true;
            break;

            // send SMS
        case Menu.FIRST + 12:
            // Entries with a contact id of zero or more use their own account when it can send
            // SMS, otherwise the primary account. Others use the primary account and show the
            // number as the session nickname. The session opens only if that account can send SMS
            // and is registered.
            int contactIdSms = mSelectedCommLogDataObject.getContactId();
            String smsNumber = mSelectedCommLogDataObject.getNumber();
            String smsContactName = mSelectedCommLogDataObject.getName();

            Account account2Sms;
            if (contactIdSms > -1) {
                account2Sms = mAccountsUiCtrl.getAccount(account);
                if ((account2Sms == null) || !account2Sms.getIsSms()) {
                    account2Sms = mAccountsUiCtrl.getPrimaryAccount();
                }
            }
            else {
                account2Sms = mAccountsUiCtrl.getPrimaryAccount();
                smsContactName = number;
            }

            if ((account2Sms != null) && account2Sms.getIsSms() && account2Sms.isRegistered()) {
                ImSession sessionSMS = mImUiCtrl.startImSession(account2Sms.getNickname(), smsNumber, ImSession.ESessionType.eSMS);
                if (sessionSMS != null) {
                    if (contactIdSms > -1) {
                        sessionSMS.setContactId(contactIdSms);
                    }
                    // SMS sessions get a presence built from a fixed marker string and the sending
                    // account.
                    sessionSMS.setPresence(new Presence("#SMS_SESSION#", account2Sms));
                    sessionSMS.setNickname(smsContactName);
                    mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(sessionSMS);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                }
            }
            else {
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS),
                        Toast.LENGTH_SHORT).show();
            }
            consume = true;
            break;

            // Send IM
        case Menu.FIRST + 13:
            // IM runs only for entries with a contact id of zero or more. An unregistered or
            // missing account is replaced by the first active IM account for the entry's domain,
            // and the address gets that account's domain when it has none.
            int contactIdIm = mSelectedCommLogDataObject.getContactId();
            String imNumber, imAccount;
            if (contactIdIm > -1) {
                imNumber = mSelectedCommLogDataObject.getNumber();
                imAccount = mSelectedCommLogDataObject.getAccount();

                Account account2Im = mAccountsUiCtrl.getAccount(imAccount);

                if ((account2Im == null) || !account2Im.isRegistered()) {
                    // account is not usable, try an active IM account for the domain
                    List<Account> imAccounts = mAccountsUiCtrl
                            .getActiveImAccountsForDomain(mSelectedCommLogDataObject.getAccountDomain());
                    if (imAccounts.size() != 0) {
                        account2Im = imAccounts.get(0);
                    }
                }

                if ((account2Im != null) && account2Im.getIsIMPresence() && account2Im.isRegistered()) {
                    if (!imNumber.contains("@")) {
                        imNumber = imNumber + "@" + account2Im.getDomain();
                    }
                    ImSession imSession = mImUiCtrl.startImSession(account2Im.getNickname(), imNumber, ImSession.ESessionType.eIM);
                    if (imSession != null) {
                        imSession.setContactId(contactIdIm);
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                }
                else {
                    CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsIM),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Log.e("CommLogMainScreenAdapter", "unexpected case: no contact for selected call log");
            }

            consume = true;
            break;

            // prefix call
        case Menu.FIRST + 14:

            // Prefix calls use the stored number without the remote host and pass no display name.
            if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().prefixCall(number, account, null)) {
                BriaError err = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                .sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
            }
            consume = true;
            break;
        default:
            Log.w("CommLogMainScreenAdapter", "onContextItemSelected! Wrong!");
            break;
        }
        return consume;
    }

    @Override
    public void onMicrophoneMuteStateChanged() {
    }

    @Override
    public void onNativeCallTerminated() {
    }

    @Override
    public void onNewCommLog(ICommLog log) {
    }

    @Override
    public void onNoAudioFix(CallData callList, INetworkCtrlObserver.EConnType connectionStatus) {
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aReason, Object[] args) {
        // Every phone state change refreshes the rows so call and transfer icon visibility follows
        // the current call count and phone state.
        notifyDataSetChanged();
        Log.d("CommLogMainScreenAdapter", "onPhoneStatusChanged uiState: " + aReason);
        // An incoming VoIP call stops the name worker; the next scroll-idle or contact change
        // queues work again.
        if (aReason == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
            //stop the thread to preserve cpu cycles
            stopCommLogUpdateThread();
        }
    }

    @Override
    public void onPhoneUIShutdown() {
    }

    @Override
    public void onPktLossInfo(int perc) {
    }

    @Override
    public void onPoorNetworkQuality(boolean aFlag) {
    }

    @Override
    public void onProvisioningError(ProvisioningError aErrMsg) {
    }

    /**
     * Recomputes the transfer flag with the constructor's rules, except that the provider branch
     * requires the LoggedIn state instead of a Registered primary account. It refreshes
     * mIsMetaswitch without refreshing the list, so the new values apply from the next getView.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
        mCallTransferDisabled = false;

        if (mSettingsUiCtrl.genbandEnabled()) {
            Account extractPrimaryAccount = mAccountsUiCtrl.getPrimaryAccount();

            if ((extractPrimaryAccount != null) && (aState == EProvisioningLoginState.LoggedIn)) {
                boolean disableTransfer = extractPrimaryAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer);
                // Check if enable or disable call transfer according to backend settings.
                EGuiVisibility transferVisibility = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap()
                        .getGuiKeyByName("CallControlTransfer"));
                Log.d("CommLogMainScreenAdapter", "onProvisioningLoginStateChanged: GenbandAccDisableCallTransfer="
                + (disableTransfer ? "true" : false) + ", CallControlTransfer is " + transferVisibility.toString());
                mCallTransferDisabled = extractPrimaryAccount.getBool(EAccSetting.GenbandAccDisableCallTransfer)
                        || (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap()
                        .getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
            }
        }
        else {
            mCallTransferDisabled = (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap()
                    .getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
        }

        mIsMetaswitch = Utils.isMetaswitch();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int aScrollState) {
        // Idle queues name updates for the rows now visible, and touch scrolling stops the worker.
        // Fling is not handled, so a running worker continues during a fling.
        switch (aScrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            updateCommLogEntryNames();
            break;

        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            stopCommLogUpdateThread();
            break;
        }
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState) {
    }

    @Override
    public void onSetAddCallPhoneNumber(String number) {
    }

    @Override
    public void onSetPhoneNumber(String number) {
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean connected) {
    }

    @Override
    public void showRegeventDialog() {
    }

    /**
     * Synchronized so queue additions never interleave with the worker's dequeue or a clear. It
     * starts a worker if none exists, or appends to the running one. The stop flag is reset under
     * the same lock the worker takes before each dequeue, so a worker stopped earlier processes
     * the new elements.
     */
    private synchronized void updateCommLogEntryName(QueueElement[] aQueue) {
        if (!mSettingsUiCtrl.broadWorksEnabled()) { // if not BroadWorks enabled
            if (mCommLogUpdateThread == null) {
                Log.i("CommLogMainScreenAdapter", "updateCommLogEntryName - Creating thread.");
                mCommLogUpdateThread = new CommLogUpdateThread();
                mCommLogUpdateThread.addToQueue(aQueue);

                mCommLogUpdateThread.start();
            }
            else {
                Log.i("CommLogMainScreenAdapter", "updateCommLogEntryName - Adding to queue of existing thread.");
                mCommLogUpdateThread.addToQueue(aQueue);
            }
            mCommLogUpdateThread.setShouldStopThread(false);
        }
    }

    /*
     * Build a Queue for updateCommLogEntryName
     */
    public void updateCommLogEntryNames() {
        // Does nothing when broadWorksEnabled() is true, the list is empty, or the contacts cursor
        // is not loaded yet. Slots map to visible positions; for example first 3 and last 9 give 7
        // slots, indexes 0 to 6. Null entries leave null slots, which addToQueue skips.
        if (!mSettingsUiCtrl.broadWorksEnabled()
                && (!mListView.getAdapter().isEmpty()) && mContactsUiCtrl.isCursorLoaded()) {
            int firstPos = mListView.getFirstVisiblePosition();
            int lastPos = mListView.getLastVisiblePosition();

            QueueElement[] aQueue = new QueueElement[lastPos - firstPos + 1];
            for (int i = firstPos; i <= lastPos; i++) {
                CommLogDataObject item = mLogUiCtrl.getCommLogItem(i);
                if (item != null) {
                    int index = i - firstPos;
                    try {
                        aQueue[index] = new QueueElement(item.getContactId(), item.getNumber(), i, item.getName());
                    } catch (NullPointerException e) {
                        Log.e("CommLogMainScreenAdapter", e.toString() + "");
                    }
                }
            }
            updateCommLogEntryName(aQueue);
        }
    }

    /**
     * A snapshot of one visible row taken at queue time. The worker reloads the entry at _position
     * instead of relying on the other fields.
     */
    public static class QueueElement {
        public int _id;
        public String _number;
        public int _position;
        public String _name;

        public QueueElement(int aId, String aNumber, int aPosition, String aName) {
            this._id = aId;
            this._number = aNumber;
            this._position = aPosition;
            this._name = aName;
        }
    }

    /**
     * An inner class so it can read the adapter's controllers and clear the adapter's thread
     * reference. Its queue is touched only under the adapter's monitor.
     */
    public class CommLogUpdateThread extends Thread {
        private ArrayList<QueueElement> queue = new ArrayList<QueueElement>();
        private boolean shouldStopThread;

        // This method should always be used by CommLogMainScreenAdapter only once it's lock is taken.
        private QueueElement getFromQueue() {
            // Removes from the front, so rows are processed in the order queued.
            if (queue.size() == 0) {
                return null;
            }
            else {
                QueueElement queueElement = queue.get(0);
                queue.remove(0);
                return queueElement;
            }
        }

        /**
         * The caller must hold the adapter's monitor; updateCommLogEntryName is synchronized for
         * this. Elements are appended; null slots in the array are skipped.
         */
        public void addToQueue(QueueElement[] aQueue) {
            for (int i = 0; i < aQueue.length; i++) {
                if (aQueue[i] != null) {
                    queue.add(aQueue[i]);
                }
            }
        }

        public void clearQueue() {
            synchronized (CallLogMainScreenAdapter.this) { // Prevent Queue from being updated while clearing.
                if (!queue.isEmpty()) {
                    queue.clear();
                }
            }
        }

        /**
         * notifyDataSetChanged must run on the main thread, so it is posted there. Nothing is
         * posted after the thread has been interrupted by stopCommLogUpdateThread.
         */
        public void notifyCommLogItemChanged() {
            if (!this.isInterrupted()) {
                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("CommLogMainScreenAdapter", "CommLogUpdateThread.notifyCommLogItemNameChanged()");
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void run() {

            // Counts updates across every element processed in this run, so the list is refreshed
            // once at the end instead of once per row.
            int mChanges = 0;
            while (!this.isInterrupted()) {
                QueueElement queueElement = null;

                synchronized (CallLogMainScreenAdapter.this) { // To ensure that only one method (run/addToQueue/clearQueue) can
                    // be called at the same time.
                    queueElement = getFromQueue();
                    // An empty queue ends the worker. It leaves the loop and
                    // clears the adapter's reference while still holding the lock, so the next
                    // updateCommLogEntryName sees null and starts a new thread instead of adding
                    // to one that is finishing.
                    if (queueElement == null) {
                        Log.i("CommLogMainScreenAdapter", "CommLogUpdateThread.run() - empty queue, stopping thread.");
                        mCommLogUpdateThread = null;
                        break;
                    }
                }
                if (queueElement != null) {
                    // A stopped worker still drains elements without updating them until the
                    // cleared queue makes it exit.
                    if (!shouldStopThread) {
                        mUpdatedId = queueElement._id;

                        // The entry is reloaded from the controller at the queued position,
                        // because the list may have changed since queuing.
                        CommLogDataObject item = mMainActivity.getUIController().getLogUICBase()
                                .getUICtrlEvents().getCommLogItem(queueElement._position);

                        // make sure it isn't a voicemail item
                        if ((item != null) && !mMainActivity.getResources().getString(R.string.tVoiceMail).equals(item.getName())) {
                            // Contact, provider-contact and XMPP buddy matches are checked
                            // separately, and each non-empty set applies its own update and adds
                            // to the change count.
                            ArrayList<ContactIDPhoneNumberPair> genericMatches = mLogUiCtrl.checkGenericOnly(item);
                            List<GenbandContactDataObject> genbandMatches = mLogUiCtrl.checkGenbandOnly(item);
                            ArrayList<XmppBuddy> buddyMatches = mLogUiCtrl.checkXMPPBuddiesOnly(item);

                            if (!genericMatches.isEmpty()) {
                                mChanges += mLogUiCtrl.updateGenericList(genericMatches, item);
                            }

                            if (!genbandMatches.isEmpty()) {
                                mChanges += mLogUiCtrl.updateGenband(genbandMatches, item);
                            }

                            if (!buddyMatches.isEmpty()) {
                                mChanges += mLogUiCtrl.updateXMPPBuddies(buddyMatches, item);
                            }

                            // With no match of any kind, an entry that was linked (contact id
                            // above zero, or -3) is unlinked with id -1. A non-empty name or
                            // number type is also reset through the controller.
                            if ((genericMatches.isEmpty()) &&
                            (genbandMatches.isEmpty()) &&
                            (buddyMatches.isEmpty())) {
                                if ((item.getContactId() > 0) || (item.getContactId() == -3)) {
                                    mChanges += mLogUiCtrl.updateContactIdByPhoneNumberAndName(item.getName(), item.getNumber(),
                                            -1L);
                                }

                                if (!TextUtils.isEmpty(item.getName())) {
                                    mChanges += mLogUiCtrl.updateContactNameById("", -1L);
                                }
                                if (!TextUtils.isEmpty(item.getNumberType())) {
                                    mChanges += mLogUiCtrl.updateNumberType("", -1);
                                }
                            }
                        }
                    }
                }
            }
            // The controller's list is refreshed and the UI notified only when some update
            // reported a change.
            if (mChanges > 0) {
                mLogUiCtrl.refreshCallList();
                notifyCommLogItemChanged();
            }
        }

        /**
         * Both callers write this while holding the adapter's monitor.
         */
        public void setShouldStopThread(boolean value) {
            shouldStopThread = value;
        }
    }
}
