/*
 * Lets the user pick one SIP account, drawn only from enabled accounts that have IM presence and a
 * non-empty domain, and reports the outcome to an optional observer. show() filters the accounts
 * first; with zero or one match it answers at once, passing null or that single account, and shows
 * no dialog. With two or more it builds a titled list dialog whose row index maps straight into
 * mAccounts. A row tap reports that account, a cancel reports onAccountSelectionCanceled, and
 * dismiss() closes the dialog through the dialog controller only while it is showing.
 */
package com.lanvino.voip.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

class SelectAccountDialog
{
	private Activity mContext;
	private AlertDialog mDialog;
	private IAccountsUiCtrlActions mAccountsCtrl;
	private IDialogUiCtrlActions mDialogCtrl;
	/**
	 * Rebuilt on every show(); click indexes point into this list, so it must keep the same order
	 * as the names array built from it.
	 */
	private List<Account> mAccounts;
	private IAccountSelectedObserver mObserver;
	
	public SelectAccountDialog(MainActivity context, IAccountSelectedObserver observer) {
		mContext = context;
		mAccountsCtrl = context.getUIController().getAccountsUICBase().getUICtrlEvents();
		mDialogCtrl = context.getUIController().getDialogUICBase().getUICtrlEvents();
		mObserver = observer;
	}
	
	public void dismiss() {
		if (mDialog != null && mDialog.isShowing())
			mDialogCtrl.dismiss(mDialog);
	}
	
	public void show() {
		List<Account> accounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
		mAccounts = new ArrayList<Account>();
		for (Account account : accounts) {
			// With three SIP accounts where one is disabled and the other two have presence and a
			// domain, two remain and the list dialog is shown.
			if (account.getIsIMPresence() && !TextUtils.isEmpty(account.getDomain()) && account.isEnabled())
				mAccounts.add(account);
		}
		
		// no account or only one account, no need to show dialog and let user to choose the account
		if (mAccounts.size() == 0) {
			// A null account tells the observer that nothing qualified.
			if (mObserver != null)
				mObserver.onAccountSelected(null);
			return;
		}
		else if (mAccounts.size() == 1) {
			if (mObserver != null)
				mObserver.onAccountSelected(mAccounts.get(0));
			return;
		}
		
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	builder.setTitle(mContext.getResources().getString(R.string.tAccount));
    	
    	String[] accountNames = new String[mAccounts.size()];
    	for (int i=0; i<mAccounts.size(); ++i) {    		
    		String name = mAccounts.get(i).getAccountName();
    		if (TextUtils.isEmpty(name))
    			name = mAccounts.get(i).getUserName() + "@" + mAccounts.get(i).getDomain();
    		
    		accountNames[i] = name;
    	}
    	
    	builder.setItems(accountNames, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
            	if (mObserver != null)
            		mObserver.onAccountSelected(mAccounts.get(id));
            }                           	 
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if (mObserver != null)
					mObserver.onAccountSelectionCanceled();
			}
		});
    	
    	mDialog = builder.create();
    	// Touches outside do not cancel, so the cancel callback fires only on a real cancel such
    	// as the back key.
    	mDialog.setCanceledOnTouchOutside(false);
        // Shown through the dialog controller, the same controller dismiss() uses to close it.
        mDialogCtrl.show(mDialog);
	}
}
