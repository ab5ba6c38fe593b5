/*
 * Supplies the BroadWorks enterprise directory to a contact list UI. The constructor registers the
 * controller with the accounts and provisioning controllers. On a provisioning login it copies
 * credentials into the BroadWorks account and calls reloadContactData, which fetches the directory
 * on a worker thread, replaces allData, then notifies observers on the main thread.
 * setSearchString builds filteredData from allData; getListSize and getContactItem read whichever
 * list getData selects, and a logout empties both.
 */
package com.lanvino.common.controller.contact.bw;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BWContactController extends
        RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents>
        implements IAccountsCtrlObserver, IBWContactCtrlEvents,
        IProvisioningCtrlObserver {

    private Context context = null;
    private IController mController;
    /**
     * Synchronized because the loader thread replaces its contents while other threads read it.
     * filteredData is rebuilt in setSearchString and replaced by an empty list on logout.
     */
    private List<BWContactDataObject> allData = Collections
            .synchronizedList(new ArrayList<BWContactDataObject>());
    private List<BWContactDataObject> filteredData = new ArrayList<BWContactDataObject>();
    /**
     * Holds the trimmed query and is null before the first search; a null or empty value makes
     * getData use allData.
     */
    private String searchString = null;
    /**
     * Non-null while a load is in progress, which makes reloadContactData do nothing. It is set by
     * the calling thread and cleared on the main thread when loading ends.
     */
    private Thread runningLoadingCommLogDataThread = null;
    private ISettingsCtrlActions mSettingsUiCtrl;

    public BWContactController(IController c, Context context) {
        this.context = context;
        mController = c;
        // The settings access is fetched once here and reused for credentials, the BroadWorks
        // account and the XSI server.
        mSettingsUiCtrl = c.getSettingsCtrl()
                .getEvents();

        mController.getAccountsCtrl().getObservable().attachObserver(this);
        mController.getProvisioningCtrl().getObservable().attachObserver(this);
    }

    private Account getBroadWorksAccount() throws BroadWorksException {
        return mSettingsUiCtrl.getBroadWorksAccount();
    }

    /**
     * setSearchString trims a blank query to "", so a blank query selects allData rather than the
     * filtered list.
     */
    private List<BWContactDataObject> getData() {
        if (searchString == null || searchString.equals("")) {
            return allData;
        } else {
            return filteredData;
        }
    }

    /**
     * Splits on spaces, drops empty pieces and lowercases the rest, so "Jo  SM" becomes ["jo",
     * "sm"] and "" becomes an empty list.
     */
    private ArrayList<String> getSearchTokens(String str) {
        ArrayList<String> result = new ArrayList<String>();
        if (str.contains(" ")) {
            String[] tokenArray = TextUtils.split(str, " ");
            for (String token : tokenArray) {
                if (!TextUtils.isEmpty(token)) {
                    result.add(token.toLowerCase());
                }
            }
        } else {
            if (!TextUtils.isEmpty(str)) {
                result.add(str.toLowerCase());
            }
        }
        return result;
    }

    /**
     * Called from the load task on the main thread, both after a successful load and after a
     * BroadWorksException.
     */
    void fireOnContactListUpdated() {
        notifyObserver(new INotificationAction<IBWContactCtrlObserver>() {

            @Override
            public void execute(IBWContactCtrlObserver observer) {
                observer.onContactListUpdated();
            }
        });
    }

    /**
     * The position must lie in 0 to getListSize()-1 of the list getData selects at call time;
     * indexes shift when the query changes or a load replaces allData.
     */
    @Override
    public BWContactDataObject getContactItem(int position) {
        return this.getData().get(position);
    }

    @Override
    public IBWContactCtrlEvents getEvents() {
        return this;
    }

    @Override
    public int getListSize() {
        return getData() == null ? 0 : getData().size();
    }

    /**
     * This and the other empty account, provisioning, shutdown and VPN callbacks ignore their
     * events; only login state changes are handled.
     */
    @Override
    public void onAccountChangedDeletedOrAdded(Account acc) {
    }

    @Override
    public void onAccountStatusChanged(Account acc, EAccountStatus status,
            int regState, String statusText) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
    }

    @Override
    public void onPrimaryAccountChanged(Account acc) {
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
        if (state == EProvisioningLoginState.LoggedIn) {
            String userName = mSettingsUiCtrl
                    .getStr(ESetting.BroadWorksXsiUsername);
            String userPassword = mSettingsUiCtrl
                    .getStr(ESetting.BroadWorksXsiPassword);

            // The XSI credentials are used only as a pair: if either is empty, both are replaced
            // by the provisioning username and password.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPassword)) {
                userName = mSettingsUiCtrl
                        .getStr(ESetting.ProvisioningUsername);
                userPassword = mSettingsUiCtrl
                        .getStr(ESetting.ProvisioningPassword);
            }

            // Only a null value stops the login handling here; empty strings still go on to the
            // account.
            if (userName == null || userPassword == null) {
                return;
            }

            Account acc;
            try {
                acc = mSettingsUiCtrl.getBroadWorksAccount();
                acc.set(EAccSetting.BwUserName, userName);
                acc.set(EAccSetting.BwPassword, userPassword);
                IAccountsCtrlActions accountsUiCtrl = mController
                        .getAccountsCtrl().getEvents();
                // The account is saved with the new credentials before the reload, because the
                // load task reads BwUserName and BwPassword from it.
                accountsUiCtrl.changeAccount(acc, true);
                reloadContactData();
            } catch (BroadWorksException e) {
                Log.i("BWContactController", e.getMessage());
            }
        } else if (state == EProvisioningLoginState.LoggedOut) {
            allData.clear();
            filteredData = new ArrayList<BWContactDataObject>();
        }
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
    }

    @Override
    public void onVpnConnectionFailed(int progress, String error) {
    }

    /**
     * Returns at once, because the fetch, conversion and sort run on a new thread. If the
     * BroadWorks account cannot be obtained, no thread starts and the exception is logged.
     */
    @Override
    public void reloadContactData() {
        if (runningLoadingCommLogDataThread == null) {
            Account broadWorksAccount;
            try {
                broadWorksAccount = getBroadWorksAccount();
                final Account acc = broadWorksAccount;
                Runnable loadTask = new Runnable() {
                    public void run() {
                        try {
                            String lastBroadWorksUser = acc
                                    .getStr(EAccSetting.BwUserName);
                            final String lastBroadWorksPassword = acc
                                    .getStr(EAccSetting.BwPassword);
                            String domain = acc.getDomain();

                            // Blocking network load that uses the account's user, domain and
                            // password and the XSI server from settings; the result is converted
                            // to data objects.
                            ArrayList<BWContactDataObject> data = BroadWorksObjectConversion
                                    .toDataObjects(BroadWorksConnectionManager
                                            .loadEnterprise(
                                                    lastBroadWorksUser,
                                                    domain,
                                                    lastBroadWorksPassword,
                                                    mSettingsUiCtrl
                                                            .getStr(ESetting.BroadWorksXsiServer)));

                            // Reached only when loading succeeds; on failure the previous contents
                            // stay.
                            // Sorted by last name ignoring case, as defined by
                            // BWContactDataObject.compareTo.
                            Collections.sort(data);
                            // clear and addAll run under the list's own lock, which
                            // synchronizedList also takes for each single call, so readers never
                            // see the emptied list in between. filteredData is not rebuilt here,
                            // so an active search keeps its old matches until setSearchString runs
                            // again.
                            synchronized (allData) {
                                allData.clear();
                                allData.addAll(data);
                            }
                        } catch (BroadWorksException e) {
                            // On failure the old contents stay, and a long toast shows the
                            // localized failure text, a newline and the exception message; the
                            // toast is posted to the main thread.
                            final String userTxt = e.getMessage();
                            Threading.executeOnMainThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(
                                            context,
                                            Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed")
                                                    + "\n" + userTxt,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Runs after a successful load and after a BroadWorksException, so
                        // observers get an update in both cases.
                        Threading.executeOnMainThread(new Runnable() {
                            public void run() {
                                fireOnContactListUpdated();
                                // The field is cleared only here, so any reloadContactData call
                                // made before this runs is ignored.
                                runningLoadingCommLogDataThread = null;
                            }
                        });
                    }
                };

                runningLoadingCommLogDataThread = new Thread(loadTask);
                runningLoadingCommLogDataThread.start();
            } catch (BroadWorksException e) {
                Log.w("BWContactController", e.getMessage());
            }
        }
    }

    /**
     * searchString must not be null, because it is trimmed. Each call builds a new filteredData
     * from the current allData. A contact matches when every token occurs, ignoring case, in its
     * first or last name: "an le" matches Ann Lee but not Ann Brown. An empty token list matches
     * all contacts. Contact names must be non-null, because they are lowercased.
     */
    @Override
    public void setSearchString(String searchString) {
        filteredData = new ArrayList<BWContactDataObject>();
        this.searchString = searchString.trim();
        ArrayList<String> searchDataTokens = getSearchTokens(this.searchString);

        if (searchDataTokens.size() >= 0) {
            synchronized (allData) {
                for (BWContactDataObject r : allData) {
                    // a contact matches only if every token is found in its first or last name
                    boolean thisIsIt = true;
                    for (String searchToken : searchDataTokens) {
                        if ((r.getFirstName().toLowerCase().contains(searchToken) || r
                                .getLastName().toLowerCase().contains(searchToken)) == false) {
                            thisIsIt = false;
                            break;
                        }
                    }
                    if (thisIsIt) {
                        filteredData.add(r);
                    }
                }
            }
        }
    }

    @Override
    public void shutDown() throws Throwable {
    }
}
