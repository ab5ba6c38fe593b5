/*
 * Shows each account as a list row with an enable checkbox, a display name, an optional error line
 * and icons for status, primary account and push. It also turns user input into account-controller
 * calls: tapping the checkbox enables or disables the account, tapping the row opens the details
 * screen in edit mode, and the long-press menu offers set-primary and delete. Rows and row clicks
 * read the cached mAccounts list, which only synchronizeViewWithData refreshes, so a caller must
 * call it and then notifyDataSetChanged to show changes. The context menu and its click handler
 * read a fresh list from the controller instead, so both depend on its order matching the cached
 * one.
 */
package com.lanvino.voip.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AccountsListAdapter extends BaseAdapter implements
                                              MenuItem.OnMenuItemClickListener,
                                              View.OnClickListener,
                                              View.OnCreateContextMenuListener,
                                              AdapterView.OnItemClickListener
{

	private MainActivity mMainActivity;
	/**
	 * Cached account list used by getCount, getView and onItemClick; it changes only when
	 * synchronizeViewWithData runs.
	 */
	private List<Account> mAccounts;
	/**
	 * Controller for account queries and actions such as enable, disable, remove, set primary and
	 * edit.
	 */
	private IAccountsUiCtrlActions mAccountsUiCtrl;
	/**
	 * Controller for app-wide settings that gate the push icon, the IM toast and which context
	 * menu items appear.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	protected enum EStringIDs
	{
		E_ARE_YOU_SURE,
		EMENU_YES,
		EMENU_NO,
	}
	
	public AccountsListAdapter(MainActivity mainActivity)
	{
		mMainActivity = mainActivity;
		mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		// Loads the list before the adapter is attached, so getCount has a list to measure.
		synchronizeViewWithData();
	}
	
    private void _launchAccountDetailsActivity()
    {
    	Intent i = new Intent().setClass(mMainActivity, AccountDetailsAct.class);
    	mMainActivity.startActivity(i);
    }

	/**
	 * Builds a modal confirm dialog; only the Yes button removes the account, and No or dismissal
	 * leaves it untouched.
	 */
	private AlertDialog createDeleteAccountDialog(final Account account)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(mMainActivity.getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
			.setCancelable(false)
		   .setPositiveButton(mMainActivity.getString(getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() 
		   {
	           public void onClick(final DialogInterface dialog, final int id) 
	           {
	        	   EAccountResult res = mAccountsUiCtrl.removeAccount(account);
	        	   // A removal refused because a call is active gets a toast; any other result
	        	   // returns silently, and the list refreshes only if someone else resyncs it.
	        	   if (res == EAccountResult.CallInProgress)
	        	   {
	        		   CustomToast.makeCustText(mMainActivity,  R.string.tCantDeleteAccCallInProgress, Toast.LENGTH_LONG).show();
	        	   }
	           }
		   })
		   .setNegativeButton(mMainActivity.getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() 
		   {
	           public void onClick(final DialogInterface dialog, final int id) 
	           {
	                   dialog.cancel();
	           }
		   });
		return builder.create();
    }	
	
	/**
	 * Maps each dialog string key to its resource id; all three constants are covered, so the -1
	 * default is never returned for them.
	 */
	private int getStringId(EStringIDs stringId)
	{
		int resourceId = -1;
		
		switch (stringId)
		{
			case E_ARE_YOU_SURE:
				resourceId = R.string.tAreYouSureDialog;
			break;
			case EMENU_YES:
				resourceId = R.string.tYes;
			break;
			case EMENU_NO:
				resourceId = R.string.tNo;
			break;
		}
		return resourceId;
	}
	
	/**
	 * Shows a non-cancelable message with a single OK button that only closes it.
	 */
	private void showAlertDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(msg)
			.setCancelable(false)
			.setNeutralButton(R.string.tOk, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public int getCount() 
	{
		return mAccounts.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the Account; row handlers read the Account from
		// the row tag or from a list.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		// A new row view is inflated for every call
		ViewGroup itemLayout;

		// Inflated without a parent, so the row's own layout params are applied later by the list.
		itemLayout = (ViewGroup) View.inflate(mMainActivity, R.layout.more_accounts_list_item_2, null);

		final Account account = mAccounts.get(position);
		// The Account is stored on the row so onClick can find it again from the checkbox view.
		itemLayout.setTag(account);
		
		ImageView isEnabled = (ImageView) itemLayout.findViewById(R.id.ivAccountEnabled__MoreAccountListItem);
		isEnabled.setImageResource(account.getAccountStatus().isEnabled() ? 
				R.drawable.check_box_selected : R.drawable.check_box_unselected);
		
		// The freshly inflated row never equals convertView, so the checkbox gets this adapter as
		// its click listener on every call.
		if (itemLayout != convertView)
		    isEnabled.setOnClickListener(this);

		// Set the accounts nickname text
		String nickname = account.getStr(EAccSetting.AccountName);
		TextView tvAccNickname = (TextView) itemLayout.findViewById(R.id.tvAccountNickname_MoreAccountListItem);
		tvAccNickname.setText(TextUtils.isEmpty(nickname) ? 
				              LocalString.getStr(R.string.tEmptyAccountName) : nickname);
		
		TextView tvAccNickname2 = (TextView) itemLayout.findViewById(R.id.tvAccountNickname_MoreAccountLine2);

		ImageView primaryAccount = (ImageView) itemLayout.findViewById(R.id.ivPrimaryAccount_MoreAccountListItem);
		// Hidden by default; only the non-XMPP branch can show it, so XMPP accounts are never
		// marked primary.
		primaryAccount.setVisibility(View.INVISIBLE);
		
		// Status icon and the optional error line depend on the account status
		EAccountStatus accountStatus;
		// Stays 0 when the non-XMPP switch matches no case, and setImageResource(0) then clears
		// the status icon.
		int resourceId = 0;
		
		ImageView accountStatusImage = (ImageView) itemLayout.findViewById(R.id.ivAccountStatus_MoreAccountListItem);
		// XMPP accounts use the im_ icon set and set the icon directly. A status other than the
		// four tested here keeps the layout's default icon and second line.
		if(account.getType() == EAccountType.Xmpp)
		{
			if (account.getAccountStatus() == EAccountStatus.Registered)
			{
				accountStatusImage.setImageResource(R.drawable.im_account_status_registred);
				tvAccNickname2.setVisibility(View.GONE);
			}	
			else if ( account.getAccountStatus() == EAccountStatus.TryingToRegister)
			{
				accountStatusImage.setImageResource(R.drawable.im_account_status_trying_to_register);
				tvAccNickname2.setVisibility(View.GONE);
			}	
			else if ( account.getAccountStatus() == EAccountStatus.RegistrationFailed)
			{
				accountStatusImage.setImageResource(R.drawable.im_account_status_registration_failed);
                tvAccNickname2.setVisibility(View.VISIBLE);
                tvAccNickname2.setText(account.getRegistrationErrorMessage());
			}	
			else if (account.getAccountStatus() == EAccountStatus.Disabled)
			{
				accountStatusImage.setImageResource(R.drawable.im_account_status_disabled);
				String regErrMsg = account.getRegistrationErrorMessage();
                // An empty or missing message hides the line, so a disabled account with no past
                // error shows only its name.
                if(regErrMsg != null && regErrMsg.length()!=0)
                {
                    tvAccNickname2.setVisibility(View.VISIBLE);
                    tvAccNickname2.setText(regErrMsg);
                }
                else
                {
                    tvAccNickname2.setVisibility(View.GONE);
                }
			}	

		}
		else
		{
		    // Read the accounts status
		    accountStatus = account.getAccountStatus();

		    // Only non-XMPP accounts can show the primary marker.
		    if (mAccountsUiCtrl.isPrimaryAccount(account))
		    {
			    primaryAccount.setVisibility(View.VISIBLE);
		    }
            String regErrMsg = null;
		    switch (accountStatus)
		    {
			    case RegisteredOutboundOnly:
                    tvAccNickname2.setVisibility(View.GONE);
				    resourceId = R.drawable.account_status_registred_outgoing;
			    break;
			
			    // Both statuses show the registration error line and the failed icon.
			    case RegistrationFailed:
                case Unregistered:
					//Display the registration failed message for the above status values
					tvAccNickname2.setVisibility(View.VISIBLE);
					tvAccNickname2.setText(account.getRegistrationErrorMessage());
				    resourceId = R.drawable.account_status_registration_failed;
			    break;

			    case Registered: 
                    tvAccNickname2.setVisibility(View.GONE);
					resourceId = R.drawable.account_status_registred;
				break;

			    case TryingToRegister:
                    tvAccNickname2.setVisibility(View.GONE);
					resourceId = R.drawable.account_status_trying_to_register;
				break;
				case Disabled:					
				regErrMsg = account.getRegistrationErrorMessage();
				if(regErrMsg != null && regErrMsg.length()!=0)
				{
				tvAccNickname2.setText(regErrMsg);
				tvAccNickname2.setVisibility(View.VISIBLE);
				}else
					tvAccNickname2.setVisibility(View.GONE);
				resourceId = R.drawable.account_status_disabled;
			    break;

		    }  // end of switch

		
		    // Show the registration status icon
		    
		    accountStatusImage.setImageResource(resourceId);
		}
		
		ImageView isPushImage = (ImageView) itemLayout.findViewById(R.id.ivAccountPushStatus_MoreAccountListItem);
		// The push icon needs all three: push enabled globally, a non-XMPP account and a non-empty
		// push server URL; otherwise it is removed from the layout.
		if (mSettingsUiCtrl.getBool(ESetting.FeaturePush)
		        && account.getType() != EAccountType.Xmpp
                && ! TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.PushServerUrl)))
        {
		    isPushImage.setVisibility(View.VISIBLE);
	        // Shows the active push icon only when the account is enabled and has push turned on;
	        // for example, an enabled account with push off gets the disabled push icon.
	        if(account.isEnabled() && account.getBool(EAccSetting.UsePushNotifications))
	        {
	            isPushImage.setImageResource(R.drawable.account_status_registred_push);
	        }
	        else
	        {
	            isPushImage.setImageResource(R.drawable.account_status_disabled_push);
	        }
        }else{
        	isPushImage.setVisibility(View.GONE);
        }

        // Runs last so the font change also covers text set above.
        Utils.applyFontsToAllChildViews(itemLayout, true);

		return itemLayout;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		// Accounts shall be always enabled
		return true;
	}
	
	/**
	 * Handles taps on the row checkbox only; the enabled state is taken from the account status,
	 * not from the checkbox image.
	 */
	@Override
	public void onClick(View v)
	{
        //Disable or enable the account in case onclick is processed on checkbox view
        View list_Item = (View) v.getParent().getParent();
        final Account account = (Account)list_Item.getTag();
        EAccountStatus status = account.getAccountStatus();
        final ImageView checkBox = (ImageView) v;

        // Only the Disabled status counts as off; any other status, such as RegistrationFailed, is
        // treated as enabled and a tap disables it.
        if(status == EAccountStatus.Disabled)//enable 
        {
            // Enabling an XMPP account while IM presence is off only shows a toast; the checkbox
            // and account stay unchanged.
            if(account.getType() == EAccountType.Xmpp && 
                    !mSettingsUiCtrl.getBool(ESetting.ImPresence))
            {
                CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tIMDisabled), Toast.LENGTH_LONG).show();
            }
            else
            {
                // The checkbox is checked right away. The enable call is posted to run later on
                // the current thread's looper, so the tick is drawn before the work starts.
                checkBox.setImageResource(R.drawable.check_box_selected);
                Handler h = new Handler();
                h.post(new Runnable() {
                    public void run() {
                        EAccountResult enableAccRes = mAccountsUiCtrl.enableAccount(account);
                        // Success and LicenseCheckFailed keep the tick; CellDataNotEnabled clears
                        // it without a dialog; any other result clears it and shows that result's
                        // error message.
                        if (!EnumSet.of(EAccountResult.Success, EAccountResult.LicenseCheckFailed, EAccountResult.CellDataNotEnabled).contains(enableAccRes))
                        {	
                            checkBox.setImageResource(R.drawable.check_box_unselected);
                            showAlertDialog(enableAccRes.getErrorMessage());	
                        }
                        else if(enableAccRes == EAccountResult.CellDataNotEnabled)
                        {
                            checkBox.setImageResource(R.drawable.check_box_unselected);
                        }                            
                    };
                });
            }
        }
        else
        {
            // Disabling takes effect right away and ignores the controller's result.
            checkBox.setImageResource(R.drawable.check_box_unselected);
            mAccountsUiCtrl.disableAccount(account);
        }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// The position is a list index and is used against the controller's current list rather
		// than mAccounts.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		final List<Account> accountList = mAccountsUiCtrl.getAccounts();

		// If the index is beyond the current list, the cache is resynced and redrawn, and the menu
		// gets no items.
		if (info.position >= accountList.size()) // track accounts list overflow
		{
			Log.e("AccountsListAdapter2", "Unexpected case: account list not up to date!");
			synchronizeViewWithData(); // force sync
			notifyDataSetChanged();
		}
		else // create the context menu based upon the accounts list view
		{
			// get the account object based upon the selected list index
			final Account account = accountList.get(info.position);
			
			if (account.getType() != EAccountType.Xmpp)
			{
				// add the set primary account option to the context menu
				if(account.isEnabled() && !mAccountsUiCtrl.isPrimaryAccount(account) && !mSettingsUiCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount))
				    menu.add(0,R.id.miSetPrimaryAccount, 0, R.string.tSetAsPrimaryAccount).setOnMenuItemClickListener(this);
			}
	
			// add the delete account option unless it is hidden for provisioned accounts
			if(account.getTemplateType() != EAccTemplateType.Provisioned || !mSettingsUiCtrl.getBool(ESetting.FeatureHideDeleteProvAccount))
            menu.add(0,R.id.miDeleteAccount, 0, R.string.tDeleteAccount).setOnMenuItemClickListener(this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, 
			                View view, 
			                final int position, 
			                long id)
	{
		IGuiKey guikey;
		Map<?, ?> map = new HashMap<IGuiKey, EGuiVisibility>();
		EGuiVisibility guiVisibility;
		
		// Row taps are gated by the visibility of the root account settings screen for this
		// account. The account is looked up again by nickname from the cached row.
		guikey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("RootAccountPrefScreen");
		map = mAccountsUiCtrl.getAccGuiVisibilities(mAccountsUiCtrl.getAccount(mAccounts.get(position).getNickname()));
		guiVisibility = (EGuiVisibility) map.get(guikey);
		
		// A null visibility still opens the editor. Enabled opens it too, and any other visibility
		// value ignores the tap.
		if(guiVisibility != null)
		{
            // Launch AccountDetailsAct activity
            if(guiVisibility == EGuiVisibility.Enabled)
            {
                // The account is stored on the shared eEdit action before the activity starts, so
                // the details screen can read which account to edit.
                EAccountAction.eEdit.setAccount(mAccounts.get(position));
                mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
                _launchAccountDetailsActivity();
            }
		}
        else
        {   // this is not expected without setting RootAccountPRefScreen which is enabled by default in generic.xml
            Log.i("MoreTab onItemClick, It's not expected without setting RootAccountPRefScreen which is enabled by default in generic.xml");
            EAccountAction.eEdit.setAccount(mAccounts.get(position));
            mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
            
            // Launch AccountDetailsAct activity
            _launchAccountDetailsActivity();
        }
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Uses the position saved when the menu was built and indexes the controller's current
		// list with it.
		int index = ( (AdapterView.AdapterContextMenuInfo) item.getMenuInfo() ).position;
		final List<Account> accountList = mAccountsUiCtrl.getAccounts();
		final Account account = accountList.get(index);
		boolean processed = false;
		
		// determine which menu option was selected and process it
		if (item.getItemId() == R.id.miDeleteAccount)
		{
			createDeleteAccountDialog(account).show();
			processed = true;
		}
		else if (item.getItemId() == R.id.miSetPrimaryAccount)
		{
			// The type is checked again here, so an XMPP account is never made primary even if
			// this item is reached.
			if (account.getType() != EAccountType.Xmpp)
			{
				mAccountsUiCtrl.setPrimaryAccount(account);
			}
			processed = true;
		}
		else
		{
			Log.e("AccountsListAdapter2", "Unexpected context menu item clicked !");
		}
		
		// Returns true for the two known items so the menu treats the click as handled; false lets
		// other handlers try.
		return processed;
	}

	public void synchronizeViewWithData()
	{
		Log.d("AccountsListAdapter2", "synchronizeViewWithData()");
		// Replaces the cached list reference; the rows redraw only after notifyDataSetChanged.
		mAccounts = mAccountsUiCtrl.getAccounts();
	}

}
