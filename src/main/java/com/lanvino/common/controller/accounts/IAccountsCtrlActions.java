package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;

import java.util.List;
import java.util.Map;

/**
 * Actions of the accounts controller: the account list and its filters, adding, changing,
 * enabling and removing accounts, the primary account, battery saver and voicemail counts.
 */
public interface IAccountsCtrlActions {

	void reInit();

	Map<String, EGuiVisibility> getAccGuiVisibilities(Account account);

	List<Account> getAccounts();

	List<Account> getAccounts(EAccountType accountType);

	List<Account> getAccountsWithEnabledPWA();

	List<Account> getActiveAccounts(EAccountType... accountTypes);

	List<Account> getEnabledAccounts(EAccountType... accountTypes);

	List<Account> getEnabledPushAccounts(EAccountType... accountTypes);

	List<Account> getAccountsWithActivePush(EAccountType... accountTypes);

	List<Account> getAccountsWithIMAPEnabled(EAccountType... accountTypes);

	List<Account> getActiveImAccounts();

	List<Account> getActiveAccountsWithEnabledSMS(EAccountType... accountTypes);

	List<Account> getActiveImAccountsForDomain(String domain);

	int getNumberActiveAccounts(EAccountType... accountTypes);

	Account getAccount(String nickname);

	Account getAccount(int index);

	EAccountResult changeAccount(Account account, boolean unregister);

	EAccountResult createAccount(AccTemplate accTemplate);

	EAccountResult enableAccount(Account accountToEnable);

	void disableAccount(Account accountToDisable);

	EAccountResult removeAccount(Account accountToRemove);

	void unregisterAllAccounts();

	void updateAccountPushState(Account account, boolean isActive);

	void enterBatterySaver(boolean unprompted);

	void exitBatterySaver();

	void updateBatterySaverStatus();

	boolean getInBatterySaver();

	void unsubscribeAllGenbandFriends(boolean force);

	void setAccountBuddySubscribed(String nickname, boolean subscribed);

	boolean getAccountBuddySubscribed(String accountNickname);

	void setPrimaryAccount(Account account);

	Account getMatchingAccount(EAccountType type, String userName, String domain);

	boolean isPrimaryAccount(Account account);

	Account getPrimaryAccount();

	int getAccountsSize();

	boolean isVideoEnabled(Account account);

	void updateAccountPoints(Account account);

	void setUnregisterInProgress(String accountNickname, boolean unregisterInProgress);

	int getVMCountForAllMwiSubscribedActiveAccounts();

	boolean isThereVMForActiveAccounts();
}
