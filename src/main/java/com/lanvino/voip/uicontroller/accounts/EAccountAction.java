/*
 * Names the pending account action, create or edit, and carries its data. Each constant holds one
 * mutable template and one account, shared by every user of that constant.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.util.Log;

public enum EAccountAction {
	
	eCreateNew,
	eEdit;
	
	private AccTemplate	 mAccountTemplateForCreateNew;
	private Account mAccountToEdit;
	
	public void setAccTemplate(AccTemplate accountTemplate) {
		// A null template is logged as an error but still stored.
		if(accountTemplate == null) {
			Log.e("EAccountAction", "not expected value: accountTemplate==null");
		}
		this.mAccountTemplateForCreateNew = accountTemplate;
	}
	public AccTemplate getAccountTemplate() {
		return mAccountTemplateForCreateNew;
	}
	public void setAccount(Account account) {
		this.mAccountToEdit = account;
	}
	public Account getAccount() {
		return mAccountToEdit;
	}


}
