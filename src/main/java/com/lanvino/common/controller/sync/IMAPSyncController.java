/*
 * Mirrors instant messages and call-log folders between the app and an IMAP mailbox whose host,
 * mailbox and password come from settings. When the IMAP sync feature flag is set, the constructor
 * subscribes to account, settings and, if provisioning is on, provisioning events, then runs init.
 * init reads the settings, builds a JavaMail session and starts a new IMAPThread worker with
 * InitStore and CreateFolder tasks already queued. Later work (fetch on registration, append,
 * delete) is queued as QueueElement tasks on that thread, which is given this controller.
 * initStore fills the store, root folder and INBOX fields that the folder helpers and
 * fetchFromIMAP read. Fetched messages go to ImDatabaseHelper, which must be obtained before a
 * fetch runs.
 */
package com.lanvino.common.controller.sync;

import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.sync.im.IImIMAPSyncCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;

public class IMAPSyncController extends RCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions>
	implements IAccountsCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver, IIMAPSyncCtrlActions,
	ConnectionListener, FolderListener, StoreListener {
	
	/**
	 * INBOX of the connected store, set by initStore; while it is null the folder creation and
	 * lookup helpers do nothing.
	 */
	private Folder mInbox;
	private Session mIMAPSession;
	private Store mStore;
	/**
	 * Store root, against which full paths such as INBOX.IMSYNC.bob_sip_example_com are resolved
	 * when a folder is created.
	 */
	private Folder mDefaultFolder;
	/**
	 * Empty until init reads settings; checkIMAPAccount treats an empty mailbox, host or password
	 * as an unusable account.
	 */
	private String mUsername = "";
	private String mHost = "";
	private String mMailBox = "";
	private String mPassword = "";
	/**
	 * Folder name parts: makeFolderName copies the delimiter token unchanged and turns '@' and '.'
	 * into '_' in every other token.
	 */
	final String IM_FOLDER = "IMSYNC";
	final String INBOX_FOLDER = "INBOX";
	final String FOLDER_DELIMITER = ".";
	final String CALLLOG_FOLDER = "CALLSYNC";
	/**
	 * Updated only by the ConnectionListener callbacks; Default means no connection event has
	 * arrived yet.
	 */
	private EIMAPConnectionState mIMAPConnectionState = EIMAPConnectionState.Default;
	private Controller mController;
	private IAccountsCtrlActions mAccountsCtrl;
	private ImDatabaseHelper mIMDBHelper;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Returned by getPort when the host setting carries no explicit port; initStore reads this
	 * value as "no port given".
	 */
	private final int DEFAULT_PORT = 8080;
	private int mPort;
	private IMAPThread mIMAPThread;
	private IMAPAccount mIMAPAccount;
	/**
	 * Upper bound on messages read from one folder in fetchFromIMAP; larger folders are read from
	 * their newest end.
	 */
	private final int NUMBER_OF_MESSAGES_TO_FETCH = 500;
	
	/**
	 * One unit of work for the IMAP thread: the task plus whichever accounts, pattern, folder or
	 * messages it needs; init passes null for all the rest.
	 */
	public static class QueueElement {
		public List<Account> _accounts;
		public String _pattern;
		public Folder _folder;
		public Message[] _messages;
		public ETask _task;
		
		public QueueElement (ETask task, List<Account> accounts, String pattern, Folder folder, Message[] messages) {
			_accounts = accounts;
			_pattern = pattern;
			_folder = folder;
			_messages = messages;
			_task = task;
		}
	}
	
	/**
	 * Picks the target folder in getFolderForMessage: IM and SMS share the IMSYNC folder, Calllog
	 * uses CALLSYNC, and Contact or Default leave the folder name empty.
	 */
	public enum EIMAPMessageType {
		IM,
		SMS,
		Calllog,
		Contact,
		Default
	}
	
	public enum EIMAPConnectionState {
		Closed,
		Disconnected,
		Opened,
		Default
	}
	
	/**
	 * Kinds of queued work; this class queues InitStore and CreateFolder from init, FetchMessages
	 * on registration, AppendMessages from appendToIMAP and DeleteMessages from deleteMessages.
	 */
	public enum ETask {
		CreateFolder,
		CreateAccountFolder,
		GetFolder,
		AppendMessages,
		FetchMessages,
		InitStore,
		DeleteMessages,
		DeleteAllMessagesForAccount,
		Default,
	}
	
	/**
	 * With the feature flag off, only the accounts and settings controllers are fetched: no
	 * observer is attached, init is not run and no thread starts.
	 */
	public IMAPSyncController(Controller ctrl) {
		mController = ctrl;
		mAccountsCtrl = mController.getAccountsCtrl().getEvents();
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		
		if (!mSettingsCtrl.getBool(ESetting.FeatureIMAPSync)) {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		} else {
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			// Only the IMAPSyncSettings group is observed, so onSettingsChanged fires for IMAP
			// setting changes.
			mSettingsCtrl.attachObserver(this, new ESettingGroup[] {ESettingGroup.IMAPSyncSettings});
			if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
				mController.getProvisioningCtrl().getObservable().attachObserver(this);
			} else {
				// if no provisioning is used, we need to init it here:
				mIMDBHelper = ImDatabaseHelper.getInstance(ctrl);
			}	
			init();
		}
	}
	
	@Override
	public IIMAPSyncCtrlActions getEvents()
	{
		return this;
	}
	
	private boolean textIsHtml = false;
	/**
     * Return the primary text content of the message.
     */
    @Override
    public String getText(Part p) throws MessagingException, IOException {
        if (p.isMimeType("text/*")) {
            String s = (String)p.getContent();
            textIsHtml = p.isMimeType("text/html");
            return s;
        }

        if (p.isMimeType("multipart/alternative")) {
            // prefer html text over plain text
            Multipart mp = (Multipart)p.getContent();
            String text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) {
                    // Only the first plain alternative is kept; later ones are ignored.
                    if (text == null)
                        text = getText(bp);
                    continue;
                } else if (bp.isMimeType("text/html")) {
                    String s = getText(bp);
                    if (s != null)
                        return s;
                } else {
                    return getText(bp);
                }
            }
            return text;
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart)p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = getText(mp.getBodyPart(i));
                if (s != null)
                    return s;
            }
        }

        return null;
    }
	
	@Override
	public boolean checkIMAPAccount() {
		// Only checks that the three settings are non-empty; no network call is made, so wrong
		// credentials show up only when the store connects.
		if (TextUtils.isEmpty(mMailBox) || TextUtils.isEmpty(mHost) || TextUtils.isEmpty(mPassword)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the connection settings and stops early if sync is off or the account is incomplete;
	 * otherwise builds the session and a new worker thread. It runs again on every observed
	 * settings change, each time creating and starting a new IMAPThread.
	 */
	private void init() {
		mMailBox = mSettingsCtrl.getStr(ESetting.IMAPSyncMailbox);
		mPassword = mSettingsCtrl.getStr(ESetting.IMAPSyncPassword);
		mHost = mSettingsCtrl.getStr(ESetting.IMAPSyncHost);
		// getPort also re-reads mHost from settings as a side effect.
		mPort = getPort();
		Log.d("IMAPSyncController", "mMailBox: " + mMailBox + ", mHost: " + mHost + ", mPort: " + mPort);
		
		if (!isSyncEnabled())  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
			return;
		} else if (!checkIMAPAccount()) {
			return;
		} else {
			mIMAPAccount = new IMAPAccount(mMailBox, mPassword, mHost, mPort);
			initProtocol();
		}
		
		mIMAPThread = new IMAPThread(this);
		
		// we need to init store on every start:
		QueueElement initStore = new QueueElement(ETask.InitStore, null, null, null, null);
		mIMAPThread.addToQueue(initStore);
		
		// create folders on every start:
		QueueElement createFolder = new QueueElement(ETask.CreateFolder, null, null, null, null);
		mIMAPThread.addToQueue(createFolder);
		
		// Started only after both startup tasks are queued.
		mIMAPThread.start();
    }
	
	/**
	 * Sets only protocol and host; port and credentials are passed later to Store.connect in
	 * initStore.
	 */
	private void initProtocol() {
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", "imap");
		props.setProperty("mail.imaps.host", mIMAPAccount.mHost);
		props.setProperty("mail.smtp.socketFactory.fallback", "true");
		// Session.getInstance builds a new session on each call, unlike the shared default
		// instance.
		mIMAPSession = Session.getInstance(props);
	}
	
	public int getPort() {
		int ret = DEFAULT_PORT;
		mHost = mSettingsCtrl.getStr(ESetting.IMAPSyncHost);
		
		String host = mHost;
		if (!host.startsWith("http://") && !host.startsWith("https://")) {
			host = "http://" + host;
		}
		try {
			URL url = new URL(host);
			int port = url.getPort();
			if (port > 0) {
				ret = port;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public void onVpnConnectionFailed(int errorCode, String info) {
		
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		
	}

	/**
	 * The database helper is keyed by the provisioned user name: login opens that user's instance
	 * and logout destroys it, so with provisioning on a login must come before fetchFromIMAP.
	 */
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		if (state == EProvisioningLoginState.LoggedIn) {
			mIMDBHelper = ImDatabaseHelper.getInstance(mController, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
		} else if (state == EProvisioningLoginState.LoggedOut) {
			ImDatabaseHelper.destroyInstance(mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
		}
	}
	
	@Override
	public void shutDown() throws Throwable {
		if (!isSyncEnabled())  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
			return;
		}
		
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mSettingsCtrl.detachObserver(this);
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
		} else {
			ImDatabaseHelper.destroyInstance();
		}
		
		// The store and its listeners exist only once initStore has run, hence the null check.
		if (mStore != null) removeStoreListeners();
		
		close();
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		
	}

	/**
	 * A change that turns IMAPSyncEnabled off closes the connection; any other IMAP setting
	 * change, including switching sync on, reruns init with the new values.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> sets) {
		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync))  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
			return;
		}
		
		if (sets.contains(ESetting.IMAPSyncEnabled) && !mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled)) {
			close();
		} else {
			init();
		}
	}

	/**
	 * Both the global feature flag and the user's sync switch must be on.
	 */
	public boolean isSyncEnabled() {
		return mSettingsCtrl.getBool(ESetting.FeatureIMAPSync) && mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled);
	}
	
	@Override
	public boolean isSyncEnabledForAccount(Account account) {
		return account.isEnabled() && isSyncEnabled() && account.getBool(EAccSetting.AccountIMAPSyncEnabled);
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded(Account acc) {
		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync))  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
	}

	@Override
	public void onAccountStatusChanged(Account acc, EAccountStatus status, int StatusCode, String info) {
		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync))  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
			return;
		} else {
			// Fetching starts only once the account reaches Registered and sync applies to it.
			if (isSyncEnabledForAccount(acc) && checkIMAPAccount() && status == EAccountStatus.Registered) {
				List<Account> accounts = new ArrayList<Account>();
				accounts.add(acc);
				
				QueueElement fetchMessages = new QueueElement(ETask.FetchMessages, accounts, null, null, null);
				mIMAPThread.addToQueue(fetchMessages);
				
				Log.d("IMAPSyncController", "thread state: " + mIMAPThread.getState().name());
				Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
				// check again, if thread still alive
				if (!mIMAPThread.isAlive()) {
					mIMAPThread = new IMAPThread(this);
					mIMAPThread.addToQueue(fetchMessages);
					mIMAPThread.start();
				}
			}
		}
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
		
	}

	@Override
	public void onPrimaryAccountChanged(Account acc) {
		
	}
	
	/**
	 * Looks among INBOX's subscribed folders for IMSYNC.<user>_<domain> by its INBOX-relative name
	 * and, only if none is found, creates INBOX.IMSYNC.<user>_<domain> from the root. For user
	 * "bob" at "sip.example.com" the lookup name is IMSYNC.bob_sip_example_com. A
	 * MessagingException is logged and swallowed.
	 */
	void createIMSingleAccountFolder(Account account){
		if (mInbox != null) {
			try {
				// don't create if folder already exists:
				String mLocalIMAPName = makeFolderName(IM_FOLDER, FOLDER_DELIMITER, account.getUserName() + "@" + account.getDomain());
				int size = mInbox.listSubscribed(mLocalIMAPName).length;
				if (size == 0) {
					String mIMAPName = makeFolderName(INBOX_FOLDER, FOLDER_DELIMITER, IM_FOLDER, FOLDER_DELIMITER, account.getUserName() + "@" + account.getDomain());
					Folder individualAccountThread = mDefaultFolder.getFolder(mIMAPName);
					// IM folders are created as HOLDS_FOLDERS, while call-log folders are
					// HOLDS_MESSAGES.
					boolean created = individualAccountThread.create(Folder.HOLDS_FOLDERS);
					// Subscribing is what lets the existence check above and getFolderForMessage
					// find this folder later.
					individualAccountThread.setSubscribed(true);
					Log.d("IMAPSyncController", "isCreated im sync folder: " + created + ", " + mIMAPName);
				}
			} catch (MessagingException e) {
				Log.e("IMAPSyncController", "Error creating accounts folder: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same existence check and creation as the IM folder, under CALLSYNC, for example
	 * INBOX.CALLSYNC.bob_sip_example_com.
	 */
	private void createCallLogSingleAccountFolder(Account account){
		if (mInbox == null) return;
		
		String mIMAPName = account.getUserName() + "@" + account.getDomain();
		try {
			String mLocalIMAPName = makeFolderName(CALLLOG_FOLDER, FOLDER_DELIMITER, mIMAPName);
			int size = mInbox.listSubscribed(mLocalIMAPName).length;
			// don't create if folder already exists:
			if (size == 0) {
				String completeIMAPName = makeFolderName(INBOX_FOLDER, FOLDER_DELIMITER, CALLLOG_FOLDER, FOLDER_DELIMITER, mIMAPName);
				Folder individualAccountThread = mDefaultFolder.getFolder(completeIMAPName);
				boolean created = individualAccountThread.create(Folder.HOLDS_MESSAGES);
				individualAccountThread.setSubscribed(true);
				Log.d("IMAPSyncController", "isCreated call log sync folder: " + created + ", " + completeIMAPName);
			}
		} catch (MessagingException e) {
			Log.e("IMAPSyncController", "Error creating accounts folder: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * IM folders use the IMAP-enabled SIP and XMPP account list; call-log folders use the list
	 * getAccounts returns for SIP.
	 */
	private void createMultiAccountFolders() {
		List<Account> accounts = mAccountsCtrl.getAccountsWithIMAPEnabled(EAccountType.Sip, EAccountType.Xmpp);
		for(int i = 0; i < accounts.size(); i++){
			Account account = accounts.get(i);
			createIMSingleAccountFolder(account);
		}
		final List<Account> callLogAccounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
		for(int i = 0; i < callLogAccounts.size(); i++){
			Account account = callLogAccounts.get(i);
			createCallLogSingleAccountFolder(account);
		}
	}
	
	@Override
	public Session getIMAPSession() {
		return mIMAPSession;
	}
	
	/**
	 * Joins the tokens without adding separators, so callers pass FOLDER_DELIMITER explicitly.
	 * Every other token has '@' and '.' turned into '_', so an address cannot add path levels.
	 * Only a token exactly equal to the delimiter is kept as is, and a null token throws
	 * NullPointerException.
	 */
	String makeFolderName(String ...tokens) {
		String folderName = "";
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];

			if (!token.equals(FOLDER_DELIMITER)) {
				token = token.replace("@", "_").replace(".", "_");
			}
			folderName += token;
		}
			
		return folderName;
	}
	
	/**
	 * Creates the per-account IM and call-log folders rather than one named folder. It returns
	 * false before initStore has set mInbox, or when a runtime exception escapes;
	 * MessagingExceptions are already caught and logged per account.
	 */
	private boolean createFolder(Folder f, String pattern) {
		if (mInbox == null) return false;
		
		try {
			// create folders for each account
			createMultiAccountFolders();
			return true;
		} catch (Exception e) {
			Log.e("IMAPSyncController", "Error creating folder: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean createFolder(String name) throws MessagingException {
		return createFolder(mDefaultFolder, name);
	}
	
	/**
	 * Ensures the account folder exists, then looks it up among INBOX's subscribed folders by its
	 * relative name. Every type but Calllog goes through IM folder creation. Null is returned
	 * unless exactly one folder matches, which includes the case where the store was never
	 * connected.
	 */
	public Folder getFolderForMessage(Account account, EIMAPMessageType msgType) throws MessagingException {
		String mAccountsFolder = "";
		
		Folder ret = null;
		
		switch(msgType){
		case IM:
			// fall through
		case SMS:
			mAccountsFolder = makeFolderName(IM_FOLDER, FOLDER_DELIMITER, account.getUserName() + "@" + account.getDomain());
			break;
		case Contact:
			break;
		case Calllog:
			mAccountsFolder = makeFolderName(CALLLOG_FOLDER, FOLDER_DELIMITER, account.getUserName() + "@" + account.getDomain());
			break;
		}
		
		if (msgType == EIMAPMessageType.Calllog) createCallLogSingleAccountFolder(account);
		else createIMSingleAccountFolder(account);
		if (mInbox != null) {
			Folder[] folders = mInbox.listSubscribed(mAccountsFolder);
			if (folders.length == 1) {
				ret = folders[0];
			}
		}
		
		return ret;
	}
	
	/**
	 * Closes INBOX without expunging, then the store. Any exception is printed and swallowed, so
	 * shutDown and onSettingsChanged never see it.
	 */
	public void close(){
		try {
			if (mInbox != null) {
				mInbox.close(false);
			}
			if (mStore != null) {
				mStore.close();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void appendToIMAP(Message msg, Account account, EIMAPMessageType msgType) throws MessagingException {
		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync) || mIMAPThread == null)  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		} else {
			List<Account> tmpAccounts = new ArrayList<Account>();
			tmpAccounts.add(account);				
			
			QueueElement appendMessages = new QueueElement(ETask.AppendMessages, tmpAccounts, null, null, new Message[] {msg});
			mIMAPThread.addToQueue(appendMessages);
			
			Log.d("IMAPSyncController", "thread state: " + mIMAPThread.getState().name());
			Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
			
			// check again, if thread still alive
			if (!mIMAPThread.isAlive()) {
				mIMAPThread = new IMAPThread(this);
				mIMAPThread.addToQueue(appendMessages);
				mIMAPThread.start();
			}					
		}
	}
	
	/**
	 * Needs the session and account built by init. Listeners are attached before connect so the
	 * opened event reaches this controller. The root folder and INBOX are fetched only after a
	 * successful connect; a failed connect throws and leaves them as they were.
	 */
	void initStore() throws MessagingException {
		mStore = mIMAPSession.getStore("imap");
		addStoreListeners();
		Log.d("IMAPSyncController", "connecting store..");
		// A port given in the host setting ("host:993") is passed apart from the host name.
		mStore.connect(mIMAPAccount.mHost.replaceFirst(":\\d+$", ""), mPort != DEFAULT_PORT ? mPort : 9143, mIMAPAccount.mMailbox, mIMAPAccount.mPassword);
		Log.d("IMAPSyncController", "connected");
		mDefaultFolder = mStore.getDefaultFolder();
		// INBOX is looked up here but not opened; fetchFromIMAP opens only the per-account
		// subfolders it reads.
		mInbox = mStore.getFolder("INBOX");
	}
	
	public EIMAPConnectionState getIMAPConnectionState() {
		return mIMAPConnectionState;
	}

	@Override
	public void opened(ConnectionEvent e) {
		mIMAPConnectionState = EIMAPConnectionState.Opened;
		Log.d("IMAPSyncController", "connection opened: " + e.getType());
	}

	@Override
	public void disconnected(ConnectionEvent e) {
		mIMAPConnectionState = EIMAPConnectionState.Disconnected;
		Log.d("IMAPSyncController", "connection disconnected: " + e.getType());
	}

	@Override
	public void closed(ConnectionEvent e) {
		mIMAPConnectionState = EIMAPConnectionState.Closed;
		Log.d("IMAPSyncController", "connection closed: " + e.getType());
	}
	
	@Override
	public void notification(StoreEvent event) {
		Log.d("IMAPSyncController", "notification: " + event.getMessage());
		Log.d("IMAPSyncController", "notification: " + event.getMessageType());
	}

	@Override
	public void folderCreated(FolderEvent e) {
		
	}

	@Override
	public void folderDeleted(FolderEvent e) {
		
	}

	@Override
	public void folderRenamed(FolderEvent e) {
		
	}

	/**
	 * For each account with its IMAP sync flag set, opens its IM folder read-only and imports
	 * every message whose UID is at least the stored next-sync UID. That UID advances per message,
	 * and messages whose external id is already in the database are not stored again. Accounts
	 * with no folder, an empty folder or no newer UID are skipped, closing their folder first.
	 * mIMDBHelper must already be set.
	 */
	public void fetchFromIMAP(List<Account> accounts) throws MessagingException {
		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync))  {
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
			return;
		}
		
		for (Account account: accounts) {
			
			if (!account.getBool(EAccSetting.AccountIMAPSyncEnabled)) {
				continue;
			}
			
			// Keyed by nickname; holds the first UID not yet imported.
			long nextSyncUid = mIMDBHelper.getImNextSyncUidForAccount(account.getNickname());
			Folder folder = getFolderForMessage(account, EIMAPMessageType.IM);
			
			if (folder == null) {
				continue;
			}
			
			// open folder
			folder.open(Folder.READ_ONLY);
			
			int messageCount = folder.getMessageCount();
			if (messageCount == 0) {
				folder.close(false);
				continue;
			}
			
			UIDFolder uidFolder = (UIDFolder)folder;
			long uidValidity = uidFolder.getUIDValidity();
			Log.d("IMAPSyncController", "getUIDValidity: " + uidFolder.getUIDValidity());
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);
			Message[] messages = null;
			
			// For a folder of 1200 messages, sequence numbers 701 to 1200 are read, the newest
			// 500; smaller folders are read by UID from 1 to the last UID.
			if (messageCount > NUMBER_OF_MESSAGES_TO_FETCH) {
				messages = folder.getMessages(messageCount - NUMBER_OF_MESSAGES_TO_FETCH + 1, messageCount);
			} else {
				messages = uidFolder.getMessagesByUID(1, UIDFolder.LASTUID);
			}
			
			int numMessages = messages.length;			
			long lastUid = 0;
			
			if (numMessages != 0) {					
				// IMAP UIDs rise with sequence order, so the last message has the highest UID; if
				// even that is below nextSyncUid, nothing is new.
				lastUid = uidFolder.getUID(messages[numMessages - 1]);
				if (lastUid < nextSyncUid) {
					// no new messages since the last sync
					folder.close(false);
					continue;
				}
			} else {
				folder.close(false);
				continue;
			}
			
			for (int i = 0; i <= numMessages - 1; i++) {
				Message message = messages[i];
				long uid = uidFolder.getUID(message);
				if (uid >= nextSyncUid) {
					// The next uid is stored only once the message is read, so a failed read is
					// retried on the next fetch.
					IImIMAPSyncCtrlActions evSync = mController.getImIMAPSyncCtrl().getEvents();
					InstantMessage im = evSync.convertIMAPToIMMessage(uidFolder, message, account);
					// With nextSyncUid 40 and UIDs 38 to 42, only 40, 41 and 42 are imported and
					// 43 is stored; the folder's UIDVALIDITY is saved alongside.
					nextSyncUid = uid + 1;
					// create next uid
					mIMDBHelper.updateImNextSyncUid(nextSyncUid, uidValidity, account.getNickname());
					String externalId = im.getExternalId();
					// A positive id means the message already exists for this nickname, so only
					// the UID advances.
					if (mIMDBHelper.getMessageIdWithExternalId(externalId, account.getNickname()) <= 0) {
						mIMDBHelper.createImMessage(im);
						Log.d("IMAPSyncController", "message: " + message.getSubject());
					}
				}
			}
			IImCtrlEvents ev = mController.getImCtrl().getEvents();
			// Sent once per account that reached the import loop, after all its messages are
			// handled.
			ev.newIMAPMessagesArrived();
			folder.close(false);
		}
	}
	
	/**
	 * Registers this controller for all three store event kinds; removeStoreListeners removes
	 * exactly these.
	 */
	private void addStoreListeners() {
		mStore.addConnectionListener(this);
		mStore.addStoreListener(this);
		mStore.addFolderListener(this);
	}
	
	private void removeStoreListeners() {
		mStore.removeConnectionListener(this);
		mStore.removeStoreListener(this);
		mStore.removeFolderListener(this);
	}
	
	@Override
	public void deleteMessages(Message[] messages, List<Account> accounts) {
		for (Account account: accounts) {
			// stop at the first account that is not synced
			if (!isSyncEnabledForAccount(account) || !checkIMAPAccount()) {
				break;
			}
			List<Account> tmpAccounts = new ArrayList<Account>();
			tmpAccounts.add(account);
			QueueElement deleteMessages = new QueueElement(ETask.DeleteMessages, tmpAccounts, null, null, messages);
			mIMAPThread.addToQueue(deleteMessages);
			
			Log.d("IMAPSyncController", "thread state: " + mIMAPThread.getState().name());
			Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
			// check again, if thread still alive
			if (!mIMAPThread.isAlive()) {
				mIMAPThread = new IMAPThread(this);
				mIMAPThread.addToQueue(deleteMessages);
				mIMAPThread.start();
			}
		}
	}
}
