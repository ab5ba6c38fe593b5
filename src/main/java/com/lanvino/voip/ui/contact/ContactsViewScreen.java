/*
 * Read-only contact details screen that, on top of the parent details screen, follows presence and
 * Facebook changes and routes the edit action to the matching edit screen. onCreate attaches this
 * screen as an observer of the presence and Facebook observables, and onDestroy detaches it from
 * both before the parent teardown. Facebook friend status and picture events refresh the parent's
 * status and picture views, while login, current-user and publish events do nothing. onStart hides
 * the navigation screen and onStop shows it again.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.facebook.model.GraphUser;
import com.solmetro.gd.R;

public class ContactsViewScreen extends ContactDetailsScreen implements IPresenceUIObserver, IFacebookUiCtrlObserver {
	
	public ContactsViewScreen(MainActivity activity) {
		super(activity);
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.ViewContacts;		
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		// Each attach here is matched by a detach in onDestroy; dropping one would leave that
		// observable calling this screen after it is destroyed.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		// Returns null, so this screen supplies no list adapter to the parent.
		return null;
	}

	@Override
	protected void onDestroy() {
		// Observers are removed before super.onDestroy so no presence or Facebook callback arrives
		// while the parent tears down.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}

	@Override
	public void onEditContactClicked(View buttonPushed, ContactFullInfo info) {
		
		ContactFullInfo contact = info;
		
		// A friends-type contact with a negative id is fetched again by raw key and account id,
		// and the fetched record, converted to a ContactFullInfo, replaces the one passed in.
		if (contact.getType() == ContactFullInfo.ContactFullInfoType.eGenbandFriends && contact.getId() < 0) {
			
			try {
				GenbandContactDataObject gbFriend = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents().getContact(info.getRawKey(), info.getAccountId());
				
				// A null result means no record matched: instead of opening the editor, the
				// friends contact list screen is shown with a toast.
				if (gbFriend != null) {
					
					contact = GenbandContactDataConversion.getFriendsContactFullInfo(gbFriend);
					getContactUICtrl().setContactForScreens(contact);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
				}
				else {
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eGBFriendsContactListScreen);
					CustomToast.makeCustText(getMainActivity(), R.string.tSynchronizationWithTheServerHasHappened, Toast.LENGTH_LONG).show();
				}
				
			} catch (GenbandException e) {
				// On a lookup exception only its message is shown; the current screen stays.
				CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
			}

		} else if (contact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookMerged || contact.getType() == ContactFullInfo.ContactFullInfoType.eFacebookOnly){
			// Facebook contacts go to the edit screen as passed, without reloading by id.
			getContactUICtrl().setContactForScreens(contact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		} else {
			// Other contacts are reloaded in full by id, so the editor works on the stored data
			// rather than the object held by this screen.
			contact = getContactUICtrl().getFullContactData(contact.getId());
			getContactUICtrl().setContactForScreens(contact);
			
			// Compares by ordinal: a Regular view opens the Regular editor, and any other view
			// type selects ContactEditScreenType.Genband.
			ContactsEditScreen.ContactEditScreenType type = getContactViewScreenType().ordinal() == ContactDetailsScreen.ContactViewScreenType.Regular.ordinal() ? 
					ContactsEditScreen.ContactEditScreenType.Regular : ContactsEditScreen.ContactEditScreenType.Genband;
			// The key combines the edit screen id with that type, so the screen manager can tell
			// the two edit modes apart.
			ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), type);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
		}
	}
	
	@Override
	protected void searchContacts(CharSequence s) {
	}

	@Override
	public void onPresenceStatusChanged(Account account, String uri, Presence.EPresenceStatus status, String statusNote) {
		super.onPresenceStatusChanged(account, uri, status, statusNote);
	}

	@Override
	public void onFacebookLoginStateChanged() {
	}

	public void onFacebookCurrentUserChanged(GraphUser currentUser) {
	}

	@Override
	public void onFacebookFriendStatusChanged() {
		// Friend status changes re-run the parent's status rendering; picture changes below reload
		// the profile picture with true.
		super.setStatus();
	}

	@Override
	public void onFacebookFriendPictureChanged() {
		super.setProfilePicture(true);
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState publishState) {
	}
	

	@Override
	protected void onStart() {
		// The navigation screen is hidden once the parent has started and shown again in onStop,
		// so these two overrides must stay paired.
		super.onStart();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}
	
	@Override
	protected void onStop() {
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		super.onStop();
	}
}
