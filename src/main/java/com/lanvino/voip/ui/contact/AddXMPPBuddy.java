/*
 * Collects an XMPP address and display name from a form and asks the buddy UI controller to add
 * them as a new buddy. onCreate takes the buddy currently chosen for display and keeps it only if
 * it is an XmppBuddy; its account is the fallback account for the new buddy. On save,
 * collectPageData fills a fresh XmppBuddy and prefers the XMPP account whose domain matches the
 * text after "@". Success or cancel removes the details screen. onStart hides the navigation
 * screen and onStop shows it again.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * Screen for adding an XMPP buddy. Specified by {@link com.lanvino.voip.ui.base.EScreen eAddXMPPBuddy}
 * 
 * A page retrieve XMPP buddy data from the user
 */
public class AddXMPPBuddy extends ContactBaseScreen implements View.OnClickListener
{
	private static final String 		LOG_TAG = "AddXMPPBuddy";
	
	/**
	 * Form views, looked up lazily by the wrapper; set to null in onDestroy.
	 */
	private AddXmppBuddyScreenWrapper	mScreen;
	private IAccountsUiCtrlActions		mAccountsUIController;
	/**
	 * Set in onCreate only when the displayed buddy is an XmppBuddy; while null, collectPageData
	 * sets nothing on the new buddy, so saving shows the empty-address toast.
	 */
	private XmppBuddy 					mXmppBuddy;
	
	public AddXMPPBuddy(MainActivity aActivity) 
	{
		super(aActivity);		
		
		mScreen = new AddXmppBuddyScreenWrapper(getScreenLayout());
		mScreen.getSaveButton().setOnClickListener(this);
		mScreen.getCancelButton().setOnClickListener(this);
		
		mAccountsUIController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();		
	}

	
	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.eAddXMPPBuddy;
	}
	
	
	@Override
	public void onClick(View aV) 
	{
		if(aV.getId() == R.id.b_save_xmpp_buddy)
		{
			XmppBuddy    buddy = new XmppBuddy();
			// collectPageData sets the address only when there is a fallback account and a
			// non-blank username, so the check below covers both a blank field and a missing
			// account.
			collectPageData(buddy);
			
			if(TextUtils.isEmpty(buddy.getImAddress()))
			{
				CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Account, address and display name come from the form; -1 and "" are fixed
				// values. On failure the screen stays open with a toast so the user can try again.
				if(!getBuddyUICtrl().addNewBuddyWithName(buddy.getAccount(), buddy.getImAddress(), -1, buddy.getDisplayName(), "", EAccountType.Xmpp))
					CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
				else
					getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen,false);
			}
		}
		else if(aV.getId() == R.id.b_cancel_add_to_xmpp_buddy_list)
		{
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen,false);
		}		
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.add_xmpp_buddy_screen;
	}

	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		addColorViewMapping(R.id.add_xmpp_buddy_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.b_save_xmpp_buddy, ESetting.ColorBrandDefault,ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.b_cancel_add_to_xmpp_buddy_list, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.add_xmpp_buddy_topActionBar, null, ESetting.ColorNavBar);
	}
	
	private boolean collectPageData(XmppBuddy buddy)
	{
		boolean res = false;
		String selectedAcctName = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;

		if(!TextUtils.isEmpty(selectedAcctName))
		{
			// Trimmed, so a field holding only spaces counts as empty.
			String username = mScreen.getUsername().getText().toString().trim();
			if(!TextUtils.isEmpty(username))
			{
				String displayName = mScreen.getDisplayName().getText().toString().trim();
			
				buddy.setImAddress(username);
				buddy.setDisplayName(displayName);

				String domain = null;
				Account acct = null;
				if (username.contains("@"))
				{
					String parts[] = username.split("@");
					if (parts.length == 2)
					{
						domain = parts[1];

						for(Account account : mAccountsUIController.getAccounts(EAccountType.Xmpp))
						{
							if (account.getDomain().equals(domain))
							{
								acct = account;
								break;
							}
						}
					}
				}
				
				buddy.setAccount(acct != null ? acct.getNickname() : selectedAcctName);
				res = true;
			}
		}
		return res;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// The cast assumes the navigation container always holds a NavigationScreen.
		NavigationScreen nav = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		nav.hideNavigationScreen();
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();
		
		// If there is no buddy, or it is of another type, this only logs. mXmppBuddy stays as it
		// was and the fields are not cleared.
		IBuddy buddy = getBuddyUICtrl().getBuddyForDisplay();
		if(buddy == null)
		{
			Log.e(LOG_TAG,"buddy is null");
		}
		else if(!(buddy instanceof XmppBuddy))
		{
			Log.e(LOG_TAG,"Specified XmppBuddy == " + buddy);
		}
		else
		{
			mXmppBuddy = (XmppBuddy)buddy;
			// Starts each creation with a blank form.
			mScreen.getUsername().setText("");
			mScreen.getDisplayName().setText("");
			Utils.applyFontsToAllChildViews(getScreenLayout(), false);
		}
	}
	
	@Override
	protected void onStop()
	{
		// Hides the soft keyboard that the text fields may have opened, using the screen layout's
		// window token.
		InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
	    
	    NavigationScreen nav = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
	    nav.showNavigationScreen();
	    
		// The base onStop runs only after the keyboard and navigation screen are handled.
		super.onStop();
	}
		
	@Override
	protected void onDestroy()
	{
		mScreen = null;
		super.onDestroy();
	}
	
	/**
	 * This screen has no list, so search and saved state do nothing and there is no adapter.
	 */
	@Override
	protected void searchContacts(CharSequence aQuery)
	{
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState data)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState data)
	{
	}
	
	@Override 
	protected BaseAdapter getCurrentAdapter()
	{
		return null;
	}
	

}
