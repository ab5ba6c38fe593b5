/*
 * Registry of every screen kind, each with a numeric ID, its implementing class (null where none
 * is given) and a flag read through cacheScreenInstance. The static block indexes all constants by
 * ID into SparseArrays, so getScreenByID maps an ID, such as the one inside a ScreenKey, back to
 * its constant. IDs are grouped by area in hundreds: phone 1xx, contacts 2xx, call log 3xx, IM
 * 4xx, more 5xx and the web view 600.
 */
package com.lanvino.voip.ui.base;

import android.util.SparseArray;

import com.lanvino.voip.ui.calllog.CallLogDetailsScreen;
import com.lanvino.voip.ui.calllog.CallLogMainScreen;
import com.lanvino.voip.ui.contact.AddXMPPBuddy;
import com.lanvino.voip.ui.contact.BWContactListScreen;
import com.lanvino.voip.ui.contact.BuddyListScreen;
import com.lanvino.voip.ui.contact.ContactListScreen;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.ContactsViewScreen;
import com.lanvino.voip.ui.contact.GBAllContactListScreen;
import com.lanvino.voip.ui.contact.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsEditScreen;
import com.lanvino.voip.ui.contact.LdapContactListScreen;
import com.lanvino.voip.ui.contact.LdapContactsViewScreen;
import com.lanvino.voip.ui.contact.ViewVCardBuddy;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.ui.im.ImConversationScreen;
import com.lanvino.voip.ui.im.ImListScreen;
import com.lanvino.voip.ui.im.ImSmsScreen;
import com.lanvino.voip.ui.im.ImStatusChangeScreen;
import com.lanvino.voip.ui.im.ImVCardScreen;
import com.lanvino.voip.ui.more.AccountTemplateSelectMoreScreen;
import com.lanvino.voip.ui.more.AccountsMoreScreen;
import com.lanvino.voip.ui.more.InAppBillingPremiumFeaturesMoreScreen;
import com.lanvino.voip.ui.more.LicenseMoreScreen;
import com.lanvino.voip.ui.more.MainMoreScreen;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.ui.phone.AddCallPhoneScreen;
import com.lanvino.voip.ui.phone.IdlePhoneScreen;
import com.lanvino.voip.ui.phone.InCall;
import com.lanvino.voip.ui.phone.InCallAndHold;
import com.lanvino.voip.ui.phone.InCallVideoPhoneScreen;
import com.lanvino.voip.ui.phone.InConference;
import com.lanvino.voip.ui.phone.IncomingCallPhoneScreen;
import com.lanvino.voip.ui.phone.OutgoingCallPhoneScreen;
import com.lanvino.voip.ui.phone.QuickStartInCallPhoneScreen;
import com.lanvino.voip.ui.phone.QuickStartPhoneScreen;

public enum EScreen {

	/**
	 * -1 is an ordinary key in the lookup, so getScreenByID(-1) returns DummyScreen.
	 */
	DummyScreen( -1, null ),
	MainScreen( 0, null ),
	MainActivity( 10, null ),
	NavigationScreen( 50, NavigationScreen.class ),
	DetailsScreen( 51, null ),
	
	PhoneBaseScreen( 99, null ),
	IdlePhoneScreen( 100, IdlePhoneScreen.class ),	
	AddCallPhoneScreen( 103, AddCallPhoneScreen.class ),
	/**
	 * An explicit false, the same value the two-argument constructor leaves.
	 */
	InCallVideoPhoneScreen( 104, InCallVideoPhoneScreen.class, false ),
	IncomingCallPhoneScreen( 105, IncomingCallPhoneScreen.class ),
	OutgoingCallPhoneScreen( 106, OutgoingCallPhoneScreen.class ),
	CallEnded( 107, null ),
	eQuickStart( 108, QuickStartPhoneScreen.class ),
	eQuickStartInCall( 109, QuickStartInCallPhoneScreen.class ),

	InCall( 110, InCall.class, true ),
	InCallAndHold( 111, InCallAndHold.class, true ),
	InConference( 112, InConference.class, true ),

	BuddyListScreen( 200, BuddyListScreen.class, true ),
	eEditContacts( 201, ContactsEditScreen.class ),
	eAddXMPPBuddy( 202, AddXMPPBuddy.class ),
	eViewVCard( 203, ViewVCardBuddy.class ),
	AllContacts( 204, ContactListScreen.class, true ),
	GBAllContacts( 205, GBAllContactListScreen.class, true ),
	ViewContacts( 207, ContactsViewScreen.class, true ),
	eBWContactListScreen( 208, BWContactListScreen.class ),
	eGBFriendsContactListScreen( 209, GBFriendsContactListScreen.class ),
	eGBDirectoryContactListScreen( 212, GBDirectoryContactListScreen.class ),
	eEditGBFriendScreen( 213, GBFriendsEditScreen.class ),
	eViewLdapContact( 216, LdapContactsViewScreen.class ),
	eLdapContactListScreen( 217, LdapContactListScreen.class ),

	CommLogMainScreen( 300, CallLogMainScreen.class, true ),
	CommLogDetailScreen2( 301, CallLogDetailsScreen.class, true ),

	ImSessionScreen( 400, ImListScreen.class, true ),
	ImConversationScreen( 401, ImConversationScreen.class ),
	ImStatusChangeScreen( 402, ImStatusChangeScreen.class ),
	ImSmsScreen( 403, ImSmsScreen.class ),
	ImVCardScreen( 404, ImVCardScreen.class ),

	MainMoreScreen( 500, MainMoreScreen.class, true ),
	AccountsMoreScreen2( 502, AccountsMoreScreen.class ),
	LicenseMoreScreen( 503, LicenseMoreScreen.class ),
	/**
	 * LicenseMoreScreen, UpgradeToPremium and G729LicenceKey share one class but have distinct IDs
	 * (503, 504, 507), so getScreenByID tells them apart while getScreenClass does not.
	 */
	UpgradeToPremium( 504, LicenseMoreScreen.class ),
	InAppBillingPremiumFeaturesMoreScreen( 505, InAppBillingPremiumFeaturesMoreScreen.class ),
	AccountTemplateSelectMoreScreen( 506, AccountTemplateSelectMoreScreen.class ),
	G729LicenceKey( 507, LicenseMoreScreen.class ),

	CustomWebViewScreen( 600, CustomWebViewScreen.class, true );

	private int _screenID;
	private Class<?> _screenClass;
	/**
	 * False for every constant built with the two-argument constructor, and true only for those
	 * passing true.
	 */
	private boolean _cacheScreenInstance;

	/**
	 * Filled once in the static block, because enum constructors cannot touch static fields; the
	 * block runs after all constants exist, so values() is complete there.
	 */
	private static SparseArray<EScreen> mScreens;
	private static SparseArray<Class<?>> mScreenClasses;

	static {
		mScreens = new SparseArray<EScreen>();
		mScreenClasses = new SparseArray<Class<?>>();

		EScreen[] screens = values();
		for( EScreen currentScreen : screens ) {
			// IDs must stay unique, because put replaces an earlier entry with the same key and a
			// duplicate would make getScreenByID return only the last constant declared with it.
			mScreens.put( currentScreen.getScreenID(), currentScreen );
			mScreenClasses.put( currentScreen.getScreenID(), currentScreen.getScreenClass() );
		}
	}

	public static EScreen getScreenByID( int screenID ) {
		// Returns null for an ID with no constant, such as 501 or 206, while 503 gives
		// LicenseMoreScreen.
		return mScreens.get( screenID );
	}

	public boolean cacheScreenInstance() {
		return _cacheScreenInstance;
	}

	/**
	 * Leaves _cacheScreenInstance at its default of false.
	 */
	EScreen( int screenID, Class<?> screenClass ) {
		_screenClass = screenClass;
		_screenID = screenID;
	}

	EScreen( int screenID, Class<?> screenClass, boolean cacheScreenInstance ) {
		_screenID = screenID;
		_screenClass = screenClass;
		_cacheScreenInstance = cacheScreenInstance;
	}

	public Class<?> getScreenClass() {
		return _screenClass;
	}

	public int getScreenID() {
		return _screenID;
	}
}
