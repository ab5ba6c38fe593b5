/*
 * Builds a single-choice alert dialog that lists the registered accounts from an
 * IAccountsUiCtrlActions controller, optionally filtered by account type, with one row
 * preselected. All setup happens in the constructor. If the context or controller is null, or
 * there are no active accounts, no dialog is created and show() does nothing. Showing and
 * dismissing go through the main activity's dialog UI controller, and a tap passes the chosen
 * account's nickname to the callback.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.List;

public class AccountChooserDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener 
{

	
	private MainActivity mMainAct;
	
	IAccountsUiCtrlActions mAccountsController;

	private AlertDialog.Builder mAlertDialogBuilder;
	private AlertDialog mAlertDialog;

	/**
	 * These two arrays run in parallel: the name at index i shown to the user belongs to the
	 * account at index i, and onClick relies on this.
	 */
	Account mAccounts[];
	CharSequence  mAccountsNames[];
	
	private IAccountChooserDialogCallback mCallback;
	

	// our own record of whether the dialog is currently shown
	private boolean mbIsShown = false; 

	public AccountChooserDialog(MainActivity context, IAccountsUiCtrlActions accountsController, EAccountType filterBy, Account defaultAccount, IAccountChooserDialogCallback callback ) 
	{
		if (context == null) {
			Log.e("AccountChooserDialog", "spedified context==" + null + ", application will crash!, context=" + context);
		} else {

			mMainAct = context;

			if (accountsController == null) 
			{
				Log.e("AccountChooserDialog", "Unable to load accounts - bad netlogincontroller");			
				
			} else {
				mAccountsController = accountsController;
	
				mCallback = callback;
				
				//populate lists of accounts
				List<Account> accounts = null;
					
				if(filterBy == null) {
					accounts = mAccountsController.getAccounts();
				}
				else {
					accounts = mAccountsController.getAccounts( filterBy );
				}
					
				// The arrays are sized from the active count rather than from the list size,
				// because the loop below skips accounts that are not registered.
				int numberOfAccounts = mAccountsController.getNumberActiveAccounts( filterBy );
				
				if(numberOfAccounts == 0)
				{
					Log.d("AccountChooserDialog", "No active accounts");
				} 
				else 
				{
					//determine default selected account if no suggestion was provided					
					int suggestedIndex = -1;						
					// An explicit default wins over the primary account; accounts are later
					// matched by getId, so a different Account object with the same id still
					// counts.
					Account suggestedAccount = defaultAccount != null ? defaultAccount : mAccountsController.getPrimaryAccount();
					
					//add active accounts to arrays
					int current = 0;
					mAccounts = new Account[numberOfAccounts];
					mAccountsNames = new CharSequence[numberOfAccounts];
					
					for (Account acc : accounts)
					{
						//do not insert account if it's not active
						if(acc.getAccountStatus().isRegistered() == false)
						{
							continue;
						}
						
						mAccounts[current] = acc;
						mAccountsNames[current] = acc.getAccountName();	
						
						//determine index of suggested account if present
						if (suggestedAccount != null && acc.getId() == suggestedAccount.getId()) {
							// The index counts registered accounts only; e.g. if the second of
							// three accounts is unregistered and the third is suggested,
							// suggestedIndex ends up as 1.
							suggestedIndex = current;
						}
						current++;	
					}
						
					// create alert dialog builder
					this.mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
					mAlertDialogBuilder.setTitle( LocalString.getStr( R.string.tAccChooserDialog) );
					mAlertDialogBuilder.setIcon( R.drawable.icon );
					// A checked item of -1 leaves no row selected, which happens when the
					// suggested account is null or not registered.
					mAlertDialogBuilder.setSingleChoiceItems(mAccountsNames, suggestedIndex, this);
					mAlertDialogBuilder.setCancelable(true);

					mAlertDialog = mAlertDialogBuilder.create();
		
					// Both cancel and dismiss reset mbIsShown, so it turns false however the
					// dialog closes.
					mAlertDialog.setOnCancelListener(this);
					mAlertDialog.setOnDismissListener(this);
				}
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mbIsShown = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		
		//dismiss the dialog through the dialog ui controller
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		
		// which is the tapped row's index, used directly on mAccounts because both arrays were
		// filled in the same order.
		String choosenAccountNickname = mAccounts[which].getNickname();
		
		if(mCallback != null)
		{
			mCallback.onAccountChosen(choosenAccountNickname);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mbIsShown = false;
	}
	
	public void show() {
		// mAlertDialog stays null when the constructor bailed out, and then show() does nothing.
		if (null != mAlertDialog)
		{
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
			mbIsShown = true;
		}
	}

}
