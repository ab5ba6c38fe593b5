/*
 * Declares the actions the accounts UI controller offers: account queries, lists filtered by
 * account type, create, change, enable, disable and remove operations returning EAccountResult,
 * and a getter and setter for the pending EAccountAction.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;
import java.util.Map;

public interface IAccountsUiCtrlActions extends IUICtrlEvents {

	/**
	 * Declares no constants, so this UI controller has no named states.
	 */
	public enum EAccountsUiCtrlState implements IUIStateEnum {
	}

	
	/**
	 * In AccountsUiCtrl this is false for null, disabled or unregistered accounts, and on cellular
	 * data unless both 3G and VoIP calling are allowed globally and per account.
	 */
	boolean accountCanMakeCall(Account acc);

	EAccountResult changeAccount(Account acc, boolean accIsPrimary);
	EAccountResult	 createAccount(AccTemplate accountTemplate);
	
	void disableAccount(Account acc);
	EAccountResult	enableAccount(Account acc);
	
	Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account acc);
	Account getAccount(String accountId);
	EAccountAction getAccountAction();
	List<Account> getAccounts();
	List<Account> getAccounts(EAccountType e);
	int getAccountsSize();
	/**
	 * The shown implementation passes the varargs type filters straight through to the accounts
	 * controller.
	 */
	List<Account> getAccountsWithActivePush(EAccountType... types);
    List<Account> getActiveAccounts(EAccountType... types);
	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types);
	List<Account> getActiveImAccounts();
	List<Account> getActiveImAccountsForDomain(String sipDomain);
	List<Account> getEnabledAccounts(EAccountType... types); 
	List<Account> getEnabledPushAccounts(EAccountType... types) ;
	int getNumberActiveAccounts(EAccountType... types);
	Account getPrimaryAccount();
	int getVMCountForAllMwiSubscribedActiveAccounts();

	boolean isPrimaryAccount(Account acc);
	boolean isThereVMForActiveAccounts();
	boolean isVideoEnabled(Account acc);

	void reInit();
	EAccountResult	 removeAccount(Account acc);

	/**
	 * Stores the value as is, so the same enum constant may still carry template or account data
	 * from an earlier use.
	 */
	void setAccountAction(EAccountAction accountAction);
	void setPrimaryAccount(Account acc);
	void unregisterAllAccounts();
	void updateAccountPoints(Account acc);

}
