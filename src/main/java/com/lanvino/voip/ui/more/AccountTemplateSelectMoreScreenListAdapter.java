/*
 * Backs the list where the user picks an account template to start creating a new account.
 * Templates from the settings controller are filtered by feature settings, ordered by template
 * type, and mixed with localized section headers and an optional loading row, all kept in mItems,
 * which getView draws with one recycled layout per row kind. On construction the adapter registers
 * as a settings observer and schedules an ITSP refresh; each ITSP result rebuilds mItems through
 * synchronizeViewWithData and redraws the list. A click on a template checks per-type account
 * limits and, for XMPP, license and presence settings before opening the account details screen in
 * create mode.
 */
package com.lanvino.voip.ui.more;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.IAccountTemplatesUiObserver;
import com.lanvino.voip.uicontroller.settings.IItspUiObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AccountTemplateSelectMoreScreenListAdapter extends BaseAdapter 
																 implements AdapterView.OnItemClickListener, IAccountTemplatesUiObserver, IItspUiObserver
{
	private static String LOG_TAG = "AccountTemplateSelectMoreScreenListAdapter";
	
	private Context mContext;
	private MainActivity mMainActivity;
	private ISettingsUiCtrlActions mSettingsCtrl;
	private IAccountsUiCtrlActions mAccountsCtrl;
	private ArrayList<AccTemplate> mItems = new ArrayList<AccTemplate>();
	/**
	 * Sentinel row shown while ITSP templates load; it is recognized by reference identity, not by
	 * content, so only this exact instance counts as the progress row.
	 */
	private AccTemplate loadingProgressItem; 
	private ArrayList<Account> mAccounts = new ArrayList<Account>();
	/**
	 * Read once in the constructor, so a change to these settings is not seen until a new adapter
	 * is built.
	 */
	private int mMaxSipAccounts, mMaxXmppAccounts;
	
    /**
     * Ordinals serve as the adapter's view type ids, so getViewTypeCount is 3 and each id stays in
     * the range 0 to 2 that the list view requires.
     */
    enum EItemType {
        commonAccountTemplate, 
        sectionHeader,
        loadingProgressItem
    }
	
	/**
	 * Cached child views stored in a row's tag, so recycled rows skip findViewById; icon stays
	 * null for header rows.
	 */
	static class ItemWrapper {
		ImageView icon;
		TextView title;
	}
	
	public AccountTemplateSelectMoreScreenListAdapter(MainActivity ma, AccountTemplateSelectMoreScreen accountTemplateSelectMoreScreen){
		mMainActivity = ma;
		mContext = ma;
				
		mSettingsCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		
		// The label is the localized progress message, which the progress layout does not read,
		// since getView binds nothing for this row.
		loadingProgressItem = new AccTemplate(null);
		loadingProgressItem.setName( LocalString.getStr(R.string.tProgressDialogMessage) );
		
		mMaxSipAccounts = mSettingsCtrl.getInt(ESetting.MaxSipAccounts);
		mMaxXmppAccounts = mSettingsCtrl.getInt(ESetting.MaxXmppAccounts);
		
		// Observer registration comes before the refresh request, so the ITSP result callback
		// reaches this adapter.
		mSettingsCtrl.attachObserver(this); 
		mSettingsCtrl.scheduleItspRefresh();	
	
	}
	
	/**
	 * The section header test runs first, so a header object is never taken for the progress row
	 * or a template.
	 */
	private EItemType _getAccountType(AccTemplate el){
	    if (el.isSectionHeader())
	        return EItemType.sectionHeader;
	    else if(el == loadingProgressItem)
	        return EItemType.loadingProgressItem;
	    else   
	        return EItemType.commonAccountTemplate;
	}
	
    /**
     * The skip flag is set before the activity starts, so that going back from the details screen
     * bypasses the template list.
     */
    private void _launchAccountDetailsActivity() {
        // Set flag to remove Account Templates List Screen from the stack
        mMainActivity.getUIController().getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(true);
        
        Intent intent = new Intent().setClass(mMainActivity, AccountDetailsAct.class);
        mMainActivity.startActivity(intent);
    }
    
    
    private void createNewAccount(AccTemplate selectedAccountTemplate){
        // The template is stored on the shared eCreateNew enum constant, so it is global state
        // that the details screen reads; a later create call overwrites it.
        EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
        mAccountsCtrl.setAccountAction(EAccountAction.eCreateNew);
        _launchAccountDetailsActivity();
    }

	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int location) {
		return mItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever synchronizeViewWithData inserts headers or
		// the loading row.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
	    return EItemType.values().length;
	}
	
	@Override
	public int getItemViewType(int position){
	    AccTemplate el = mItems.get(position);
	    EItemType type = _getAccountType(el);
	    return type.ordinal();
	}

	@Override
	public boolean isEnabled(int position) {
	    // Headers and the progress row stay clickable here; onItemClick filters them out instead.
	    return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemWrapper wrapper;
		View v = convertView;
		
		AccTemplate el = mItems.get(position);
		EItemType type = _getAccountType(el);
		// A recycled convertView always matches this row's kind because getItemViewType returns
		// the same ordinal, so its tag can be cast to ItemWrapper safely.
		if (v == null) {
		    switch (type) {
                case commonAccountTemplate: 
                    v = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_account, null); 
                    break;
                case sectionHeader:       
                    v = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_sect_header, null);
                    break;
                case loadingProgressItem:       
                    v = mMainActivity.getLayoutInflater().inflate(R.layout.acc_teml_list_item_progress, null);  
                    break;
                default:
                    throw new RuntimeException("unexpected item type #1");
		    }		    
            Utils.applyFontsToAllChildViews((ViewGroup) v, true);
			
			wrapper = new ItemWrapper();
			switch (type) {
                case commonAccountTemplate: 
                    wrapper.icon 	= (ImageView)v.findViewById(R.id.accTemplListItemAccount_iv);
                    wrapper.title 	= (TextView)v.findViewById(R.id.accTemplListItemAccount_tv);
                    break;
                case sectionHeader:       
                    wrapper.title 	= (TextView)v.findViewById(R.id.AccountTemplates_SectionHeader);
                    break;
                case loadingProgressItem:         
                    break;
                default:
                    throw new RuntimeException("unexpected item type #1");
            }           
			v.setTag(wrapper);
		}
		else {
			wrapper = (ItemWrapper) v.getTag();
		}
		
		// Binding runs for both new and recycled views; the progress row has no data to bind.
		switch (type) {
            case commonAccountTemplate: 
                wrapper.title.setText(el.getName());
                wrapper.icon.setImageDrawable(el.getIcon());
                break;
            case sectionHeader:       
                wrapper.title.setText(el.getSectionHeader());
                break;
            case loadingProgressItem:         
                break;
            default:
                throw new RuntimeException("unexpected item type #2");
        } 
		
		return v;
	}
	
	@Override
	public void onAccTemplateAdded(AccTemplate atemplate) {}

	@Override
	public void onAccTemplateChanged(AccTemplate atemplate) {
		notifyDataSetChanged();
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate atemplate) {}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	    AccTemplate selectedAccountTemplate = mItems.get(position);
	    if(selectedAccountTemplate==null){
	        Log.e(LOG_TAG, "not expected: selectedAccountTemplate==null");
	        return;
	    }
	    
	    // Headers and the loading row are list entries too, so clicks on them must end here before
	    // any account logic runs.
	    if(selectedAccountTemplate.isSectionHeader() || selectedAccountTemplate==loadingProgressItem)
	        return; // ignore click
	    
		//Check if number of accounts is under the limit
	    mAccounts = (ArrayList<Account>) mAccountsCtrl.getAccounts();
		// Counts run only over accounts of the selected template's type before refusing; for
		// example with mMaxSipAccounts 2 and two SIP accounts, the count reaches 2 on the second
		// one, the toast names the limit 2 and no account is created.
		int sipAccountsAmount = 0;
		int xmppAccountsAmount = 0;
		
		for (Account account : mAccounts) {
			if(account.getType() == EAccountType.Sip){
				sipAccountsAmount++;
				if(sipAccountsAmount >= mMaxSipAccounts && selectedAccountTemplate.getAccountType() == EAccountType.Sip){
					String toastString = String.format(LocalString.getStr(R.string.tNotPossibleToAddSipAccount), mMaxSipAccounts);
					CustomToast ct = CustomToast.makeCustText(mMainActivity, toastString, Toast.LENGTH_LONG);
					ct.show();
					return;
				}
			}else if (account.getType() == EAccountType.Xmpp){
				xmppAccountsAmount++;
				if(xmppAccountsAmount >= mMaxXmppAccounts && selectedAccountTemplate.getAccountType() == EAccountType.Xmpp){
					String toastString = String.format(LocalString.getStr(R.string.tNotPossibleToAddXmppAccount), mMaxXmppAccounts);
					CustomToast ct = CustomToast.makeCustText(mMainActivity, toastString, Toast.LENGTH_LONG);
					ct.show();
					return;
				}
			}
		}
		
		//Verify selected account template type
		IBillingUiCtrlActions billingCtrl = mMainActivity.getUIController()
	    										.getBillingUICBase().getUICtrlEvents();
		
		// Non-XMPP templates skip every license check. For XMPP, a disabled FeatureImps setting
		// means the click does nothing and shows no message.
		if(selectedAccountTemplate.getAccountType() == EAccountType.Xmpp){	
			if(LicenseUtil.getAppBaseLicenseType() != EBaseLicenseType.eTrial){
				if(mSettingsCtrl.getBool(ESetting.FeatureImps)){
					// A paid license counts as IM licensed when auto-buy is on or the IMPS billing
					// item was bought; presence must also be enabled before creation goes ahead.
					boolean isIMPSLicensed = mSettingsCtrl.getBool(ESetting.FeatureAutoBuyImps) || billingCtrl.isPurchased(EBillingItem.IMPSFeature);
					if(!isIMPSLicensed) {
						CustomToast ct = CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppPremiumFeatureAlert), Toast.LENGTH_LONG);
						ct.show();
					}else{
						if(!mSettingsCtrl.getBool(ESetting.ImPresence)){
							CustomToast ct = CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppEnableIMPSAlert), Toast.LENGTH_LONG);
							ct.show();
						} else
							createNewAccount(selectedAccountTemplate);
					}
				}
			} else if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial){
				if(mSettingsCtrl.getBool(ESetting.FeatureImps)){
					if(!mSettingsCtrl.getBool(ESetting.ImPresence)){
						CustomToast ct = CustomToast.makeCustText(mContext, LocalString.getStr(R.string.tXmppEnableIMPSAlert), Toast.LENGTH_LONG);
						ct.show();
					}else
						createNewAccount(selectedAccountTemplate);
				}
			}
		} else	
			createNewAccount(selectedAccountTemplate);
		
	}

	/**
	 * Rebuilds the item list from the account templates and inserts the section headers.
	 */
	public void synchronizeViewWithData() {
		
		// Locks the adapter so that overlapping rebuilds, such as one from onItspResult, do not
		// interleave their clears and inserts on mItems.
		synchronized (this) {
			mItems.clear();
			List<AccTemplate> itspAccTemplates = mSettingsCtrl.getAccountTemplates();
			List<AccTemplate> genericTemplates = new ArrayList<AccTemplate>();
			
			for(int i = 0; i < itspAccTemplates.size(); i++){
				AccTemplate template = itspAccTemplates.get(i);
				boolean isImpsFeatureEnabled = mSettingsCtrl.getBool(ESetting.FeatureImps);
				boolean xmppFeatureHidden = mSettingsCtrl.getBool(ESetting.FeatureHideXmppAcc);
			
				// Non-generic templates go straight into mItems, but non-XMPP ones are left out
				// when provisioning login options are on; generic templates are collected apart so
				// that they can be placed as one block at the start or the end.
				if(template.getTemplateType() != EAccTemplateType.Generic){
					if (template.getAccountType() == EAccountType.Xmpp){
						if(isImpsFeatureEnabled && !xmppFeatureHidden)
							mItems.add(template);
					} else if(!mSettingsCtrl.getBool(ESetting.FeatureProvisioningLoginOptions))
						mItems.add(template);
				} else {
					if (template.getAccountType() == EAccountType.Xmpp){
						if(isImpsFeatureEnabled && !xmppFeatureHidden)
							genericTemplates.add(template);
					} else 
						genericTemplates.add(template);
				}
			}
			
			// Sort account templates according to TemplateType
			Collections.sort(mItems, new AccTemplateOrderComparator());
			// Both lists sort by template type enum order; Collections.sort is stable, so
			// templates of equal type keep the controller's order.
			Collections.sort(genericTemplates, new AccTemplateOrderComparator());
			
			if(!mSettingsCtrl.getBool(ESetting.FeatureHideGenericAcc)){
				// In the else branch, walking backwards while inserting at index 0 keeps the
				// generic block in sorted order at the head; for generic templates A, B and C,
				// inserting C, then B, then A gives A, B, C.
				if(mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)){
					for(int i = 0; i < genericTemplates.size(); i++)
						mItems.add(genericTemplates.get(i));
				} else
					for(int i = genericTemplates.size() - 1; i >= 0; i--)
						mItems.add(0, genericTemplates.get(i));
			}
			
			// Positions for headers
			int genericHeaderPos = -1, itspTemplateHeaderPos = -1, xmppTemplateHeaderPos = -1;
			
			// Records the first index of each section in the list before any headers exist; the
			// XMPP header goes one row after the generic "Presence and IM" template, so that row
			// stays above the header.
			for (int j = 0; j < mItems.size(); j++) {
				AccTemplate templ = mItems.get(j);
				//find positions for headers
				if(templ.getTemplateType() == EAccTemplateType.Generic){
					if(templ.getAccountType() == EAccountType.Xmpp && templ.getName().equalsIgnoreCase("Presence and IM")){
						if(xmppTemplateHeaderPos == -1)
							xmppTemplateHeaderPos = j + 1;
					} else {
						if(genericHeaderPos == -1)
							genericHeaderPos = j;
					}
				} else if(templ.getTemplateType() == EAccTemplateType.Itsp){
					if(itspTemplateHeaderPos == -1)
						itspTemplateHeaderPos = j;
				}
				
				//Do not scroll all items if already found positions
				if(itspTemplateHeaderPos != -1 && xmppTemplateHeaderPos != -1 && genericHeaderPos != -1)
					break;
			}

			//Generate section headers
			AccTemplate sectionHeader_itspTempl = new AccTemplate(LocalString.getStr(R.string.tAccountTemplatesSectionHeaderSipTemplate), false); 
			AccTemplate sectionHeader_xmpp = new AccTemplate(LocalString.getStr(R.string.tAccountTemplatesSectionHeaderXMPPTemplate), false);
			AccTemplate sectionHeader_noTemplate = new AccTemplate(LocalString.getStr(R.string.tAccountTemplatesSectionHeaderNoTemplate), false);

			//Add section headers to mItems
			if(mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)){
				// Each insert shifts later rows down by one, so headers go in from the section
				// that appears last in the list to the one that appears first, which keeps the
				// stored positions valid for the inserts that follow.
				if(xmppTemplateHeaderPos != -1)
					mItems.add(xmppTemplateHeaderPos, sectionHeader_xmpp);
				
				if(genericHeaderPos != -1)
					mItems.add(genericHeaderPos, sectionHeader_noTemplate);
				
				if(itspTemplateHeaderPos != -1)
					mItems.add(itspTemplateHeaderPos, sectionHeader_itspTempl);
			} else {
				// With generic templates first, the ITSP section sits last and takes its header
				// first, and the generic header at the lowest index goes in last.
				if(itspTemplateHeaderPos != -1)
					mItems.add(itspTemplateHeaderPos, sectionHeader_itspTempl);
				
				if(xmppTemplateHeaderPos != -1)
					mItems.add(xmppTemplateHeaderPos, sectionHeader_xmpp);
				
				if(genericHeaderPos != -1)
					mItems.add(genericHeaderPos, sectionHeader_noTemplate);
			}
			
			// Remove Chat Accounts if Hidden
			if(mSettingsCtrl.getBool(ESetting.FeatureHidePredefinedChatAccounts)) {
				// Removes the three rows right after the XMPP header, looking it up again because
				// earlier inserts moved it; the header itself stays in the list.
				if(xmppTemplateHeaderPos != -1)
					for(int n = 0; n < 3; ++n)
						mItems.remove(mItems.indexOf(sectionHeader_xmpp) + 1);
			}

			//Add loading section
			if (mSettingsCtrl.getBool(ESetting.FeatureItsp) && !mSettingsCtrl.isItspRefreshed()) { //ITSP feature is enabled, ITSP templates not refreshed yet
				mItems.add(loadingProgressItem);
				mSettingsCtrl.refreshItsp();
			}
		}
	}
	
	@Override
	public void onItspResult(EItspResult result) {
		
		// A failure still leads to a rebuild below, so the loading row is redrawn as long as the
		// templates are not marked as refreshed.
		if (result == EItspResult.Failure)
			CustomToast.makeCustText(mMainActivity, R.string.tItspError, Toast.LENGTH_SHORT).show();

		// The rebuild must finish before the notify, or the list view would read a half-built
		// mItems.
		synchronizeViewWithData();
		notifyDataSetChanged();
	}
	
	/**
	 * Orders templates by the declaration order of their template type enum; templates of the same
	 * type compare as equal.
	 */
	public class AccTemplateOrderComparator implements Comparator<AccTemplate> {
		@Override
		public int compare(AccTemplate lhs, AccTemplate rhs) {
			return lhs.getTemplateType().compareTo(rhs.getTemplateType());
		}
	}

}
