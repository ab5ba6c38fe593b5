/*
 * Backs the list of IM and SMS conversations. assignData copies and sorts the sessions, and
 * getView fills each recycled row from the ImSession at that position. A long press builds a
 * context menu whose item ids 1 to 7 are dispatched by onMenuItemClick. Presence, display names
 * and contact ids are looked up through the buddy, contact, phone and genband controllers taken
 * from the activity's UI controller in the constructor, and some of these lookups write their
 * result back into the session. Adding a number to an existing contact takes two steps: menu item
 * 7 stores the session in mImSessionForAddToExisting and opens a picker, and the picker's
 * onExistingContactSelected callback later reads that field.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the list's data source, its item click listener, its context menu builder, the click
 * listener of every menu item it adds and the callback of the contact picker, so all these events
 * reach the same instance and its fields.
 */
class ImSessionListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener,
        IContactsAddToExistingCallback {
    private static final String TAG = "ImSessionListAdapter";
    private MainActivity mMainActivity;
    private List<ImSession> mSessionList;
    /**
     * Session of the row currently being bound by getView; it is overwritten for each row, so its
     * value only has meaning during one getView call.
     */
    private ImSession mImSession;
    private IMBaseScreen mImScreen;
    /**
     * Status icon chosen for the row being bound; for a non-SMS row whose presence is not shown it
     * is set to null, which clears the icon on that row.
     */
    private Drawable mDrawableStatusIcon;
    /**
     * Default avatar decoded once in the constructor and reused for each one-to-one row that has
     * no contact photo.
     */
    private Bitmap mDefaultImageDrawable;
    /**
     * Controller interfaces fetched once in the constructor from the activity's UI controller and
     * shared by all the handlers below.
     */
    private IContactsUICtrlEvents mContactCtrl;
    private IPhoneUIEvents mPhoneCtrl;
    private IImUICtrlEvents mIMController;
    private IBuddyUICtrlEvents mBuddyEvents;
    private IUIBaseType.GenbandContact mGenbandController;
    private IUIController mUIController;
    private ISettingsUiCtrlActions mSettings;
    /**
     * Session picked by menu item 7, held until the picker calls onExistingContactSelected; that
     * callback reads it without a null check, so it must be set before the picker is shown.
     */
    private ImSession mImSessionForAddToExisting;

    /**
     * Caches the activity and each controller interface the adapter uses; the list starts empty,
     * so getCount returns 0 until assignData runs.
     */
    public ImSessionListAdapter(IMBaseScreen imScreen) {
        mImScreen = imScreen;
        mMainActivity = mImScreen.getMainActivity();
        mUIController = mImScreen.getMainActivity().getUIController();
        mGenbandController = mUIController.getGenbandContactUICBase();
        mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
        mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
        mIMController = mUIController.getImUICBase().getUICtrlEvents();
        mContactCtrl = mUIController.getContactsUICBase().getUICtrlEvents();
        mPhoneCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();
        mSessionList = new ArrayList<ImSession>();
        // The cast requires default_avatar to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        mDefaultImageDrawable = ((BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
    }

    /**
     * Splits a display name at single spaces: the first word goes into fname, and the rest,
     * rejoined with spaces, goes into lname; an empty part hides its view. For example 'Anna Maria
     * Lopez' shows 'Anna' and 'Maria Lopez', and 'Anna' hides lname. A null view or a null name
     * leaves both views untouched, so a recycled row keeps the previous row's text.
     */
    private void changeGuiForFirstLastName(TextView fname, TextView lname, String displayName) {
        if ((fname != null) && (lname != null) && displayName != null) {
            if (displayName.contains(" ")) {
                // split on the trimmed name keeps empty strings between double spaces, so 'A  B'
                // gives ['A', '', 'B'] and last becomes '  B', which the trim below turns into
                // 'B'.
                String[] displayNameArr = displayName.trim().split(" ");
                String first = displayNameArr[0].trim();
                String last = "";
                for (int i = 1; i < displayNameArr.length; i++) {
                    last += " " + displayNameArr[i];
                }
                // A name like ' Bob' contains a space but trims to one word, so last stays empty
                // and only fname is shown.
                if (first.trim().isEmpty()) {
                    fname.setVisibility(View.GONE);
                } else {
                    fname.setText(first.trim());
                    fname.setVisibility(View.VISIBLE);
                }
                if (last.trim().isEmpty()) {
                    lname.setVisibility(View.GONE);
                } else {

                    lname.setText(last.trim());
                    lname.setVisibility(View.VISIBLE);
                }
            } else {

                lname.setVisibility(View.GONE);

                if (displayName.trim().isEmpty()) {
                    fname.setVisibility(View.GONE);
                } else {
                    fname.setText(displayName.trim());
                    fname.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the name shown for a one-to-one session. When the session has no contact id yet, the
     * contact name is looked up by remote address; otherwise the session nickname is used, run
     * through the number formatter while no contact is linked. A found id and name are written
     * back into the session, so later calls take the cached branch and skip the lookup.
     */
    private String getCleanDisplayName(ImSession imSession) {
        String fullname = null;
        int contId = imSession.getContactId();
        String displayName = imSession.getNickname();
        // A contact id of -1 or below means the session is unlinked; only then is the contacts
        // store searched.
        if (contId<=-1) {
            contId = mContactCtrl.getContactIDByNumber(imSession.getRemoteAddress());
            fullname = mContactCtrl.getDisplayName(contId);
            // The id is stored only when the lookup finds one, so a miss leaves the session
            // unlinked and the lookup runs again on the next bind.
            if(contId > -1) {
                imSession.setContactId(contId);
            }
            if(!TextUtils.isEmpty(fullname)) {
                imSession.setNickname(fullname);
            }
        }
        // This checks the session's id after any write-back above; a session that is still
        // unlinked shows its nickname formatted by the phone controller.
        if(imSession.getContactId()<0) {
            displayName = mPhoneCtrl.getFormattedNumber(displayName, false);
        }
        // A freshly found contact name wins over the nickname for this call; once both id and name
        // are stored, later calls return that nickname unformatted.
        if (!TextUtils.isEmpty(fullname)) {
            displayName = fullname;
        }
        return displayName;
    }

    /**
     * Replaces the list with a copy of the given sessions, so later changes to the caller's
     * collection do not reach the adapter; no change notification is sent here.
     */
    public void assignData(Collection<ImSession> sessions) {
        mSessionList = new ArrayList<ImSession>(sessions);
        // newest message first, sessions without messages last
        Collections.sort(mSessionList, new Comparator<ImSession>() {
            // Dated sessions sort before undated ones, and two undated sessions compare equal;
            // Collections.sort is stable, so equal sessions keep their incoming order.
            public int compare(ImSession object1, ImSession object2) {
                int ret = 0;
                if(object1.getLastMessageDate()!=null && object2.getLastMessageDate()== null) {
                    ret=-1;
                } else if(object1.getLastMessageDate()== null && object2.getLastMessageDate()!=null ) {
                    ret=1;
                } else if(object1.getLastMessageDate()!=null && object2.getLastMessageDate()!= null) {
                    // Multiplying by -1 reverses the date order: a later date compared with an
                    // earlier one yields a positive result, which becomes negative and puts the
                    // later session first.
                    ret = (object1.getLastMessageDate().compareTo(object2.getLastMessageDate())* -1);
                }
                return ret;
            }
        });
    }

    public int getCount() {
        return mSessionList.size();
    }

    public Object getItem(int position) {
        return mSessionList.get(position);
    }

    /**
     * The position doubles as the id, so ids change whenever assignData reorders the list.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row: it reuses the holder kept in the view's tag and refreshes presence for SIP
     * sessions. It then sets the avatar, unread badge, status icon, name, shortened last message,
     * date and font style. Because convertView may come from another position, any value left
     * unset here would show the earlier session's content.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ImSessionItemWrapper wrapper = null;
        // A new row is inflated without attaching it to parent and gets its wrapper as its tag; a
        // recycled row is expected to carry the ImSessionItemWrapper set in this branch.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.im_session_item, parent, false);
            wrapper = new ImSessionItemWrapper(convertView);
            convertView.setTag(wrapper);
        } else {
            wrapper = (ImSessionItemWrapper) convertView.getTag();
        }

        mImSession = mSessionList.get(position);

        // refresh bean if its SIP type
        if (mImSession.getAccountType() == EAccountType.Sip) {
            SipBuddy buddy = (SipBuddy) mBuddyEvents.getBuddy(mImSession.getRemoteAddress(), mImSession.getAccountId());
            if (buddy != null) {
                mImSession.setPresence(buddy.getPresence());
            } else {//If there is Genband option enabled try to check with Genband list
                if (mSettings.genbandEnabled()) {
                    List<GenbandContactDataObject> friends = mGenbandController.getUICtrlEvents()
                                                                    .getContactByNumber(mImSession.getRemoteAddress(), mImSession.getAccountId());
                    // The result of getContactByNumber is used without a null check, so a miss has
                    // to come back as an empty list.
                    if (friends.isEmpty()) {
                        friends = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getUser(),
                                                                                                                         mImSession.getAccountId());
                    }
                    if (!friends.isEmpty()) {
                        GenbandContactDataObject friend = friends.get(0);
                        if (friend.getPresence() != null) {
                            // The friend's photo is copied into its presence object before that
                            // object is handed to the session.
                            friend.getPresence().setImage(friend.getPhotoBitmap());
                        }
                        mImSession.setPresence(friend.getPresence());
                    } else {
                        Log.w("There is no Genband friend with address " + mImSession.getRemoteAddress());
                        // The presence is changed in place, so any other holder of the same
                        // Presence instance also sees the unknown status.
                        Presence p = mImSession.getPresence();
                        if (p != null)
                            p.setStatus(Presence.EPresenceStatus.eUnknown);
                        mImSession.setPresence(p);
                    }
                } else { //Genband is not applied
                    Presence p = mImSession.getPresence();
                    if (p != null)
                        p.setStatus(Presence.EPresenceStatus.eUnknown);

                    mImSession.setPresence(p);
                }
            }
        }
        ImageView imgView = (ImageView) convertView.findViewById(R.id.im_session_item_ivContactImage);
        // Group chats, recognised by a non-null MUC room, show an available or disabled group icon
        // chosen by getMUCRoomActive; one-to-one sessions show their contact photo or the cached
        // default avatar.
        if (mImSession.getMUCRoom() != null) {
            imgView.setImageBitmap(((BitmapDrawable) mMainActivity.getResources().getDrawable(
                    mImSession.getMUCRoomActive() ? R.drawable.icon_group_available50x50 : R.drawable.icon_group_disabled50x50)).getBitmap());
        } else { // regular contact
            if (mImSession.getContactPhoto() == null) {
                imgView.setImageBitmap(mDefaultImageDrawable);
            } else {
                imgView.setImageBitmap(mImSession.getContactPhoto());
            }
        }
        // Handle number of unread messages
        int unreadMessages = mImSession.getNumberOfUnreadMessages();
        // A count above zero shows the badge and, further down, bold text; zero hides the badge.
        if (unreadMessages > 0) {
            wrapper.getUnreadMessages().setText(String.valueOf(unreadMessages));
            wrapper.getUnreadMessages().setVisibility(View.VISIBLE);
        } else {
            wrapper.getUnreadMessages().setVisibility(View.GONE);
        }
        // Get status drawable

        if (mImSession.getSessionType() == ImSession.ESessionType.eSMS) {
            mDrawableStatusIcon = mMainActivity.getResources().getDrawable(R.drawable.im_sms_icon);
        } else {
            Presence pres = mImSession.getPresence();
            if (GenbandUIUtil.showPresenceStatus(pres)) {
                int drawableIconID = Presence.EPresenceStatus.eUnknown.getIconResourceId();
                if (pres != null) {
                    Presence.EPresenceStatus status = pres.getStatus();
                    if (status != null) {
                        drawableIconID = status.getIconResourceId();
                    }
                }
                mDrawableStatusIcon = mMainActivity.getResources().getDrawable(drawableIconID);
            } else {
                mDrawableStatusIcon = null;
            }
            // INVISIBLE rather than GONE keeps the space the icon takes on group rows.
            if(mImSession.getMUCRoom() == null) {
            wrapper.getContactPresence().setVisibility(View.VISIBLE);
            } else {
                wrapper.getContactPresence().setVisibility(View.INVISIBLE);
            }
        }
        // A null drawable clears the image left on the view by a previous row.
        wrapper.getContactPresence().setImageDrawable(mDrawableStatusIcon);
        if (mImSession.getMUCRoom() == null)// regular contact
        {
            // getCleanDisplayName may write a found contact id and name back into the session
            // while the row is drawn.
            String displayName = getCleanDisplayName(mImSession);
            changeGuiForFirstLastName(wrapper.getContactFirstName(), wrapper.getContactLastName(), displayName);
        } else {
            // Group rows show the participants string in the first-name view and hide the
            // last-name view.
            String participants = mImSession.getParticipants();
            wrapper.getContactFirstName().setVisibility(View.VISIBLE);
            wrapper.getContactFirstName().setText(participants);

            wrapper.getContactLastName().setVisibility(View.GONE);
        }

        CharSequence messageText = "";
        if (mImSession.getLastMessage() != null && mImSession.getLastMessage().getMessage() != null) {
            // Only the first 50 characters go through emoticon conversion: a 120-character message
            // is cut to 50, and a 30-character one is kept whole.
            int len = mImSession.getLastMessage().getMessage().length() > 50 ? 50 : mImSession.getLastMessage().getMessage().length();
            String cheapStolenCopy = new String(mImSession.getLastMessage().getMessage().substring(0, len));
            messageText = EMessageEmoticon.getMessageWithUTF8Emoticons(mMainActivity, cheapStolenCopy, false);
        }
        wrapper.getLastMessageText().setText(messageText);
        wrapper.getLastMessageDate().setText(mImSession.getLastMessageDateString());
        // Both branches set a style, so a recycled row that was bold returns to normal once its
        // session has no unread messages.
        if (unreadMessages > 0) {
            wrapper.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
            wrapper.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
        } else {
            wrapper.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
            wrapper.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
        }
        return convertView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ImSession imSession = mSessionList.get(info.position);
        // The display-name title is set first and replaced by the participants for group rooms;
        // computing it may still link the session to a contact as a side effect.
        menu.setHeaderTitle(getCleanDisplayName(imSession));
        if (imSession.getMUCRoom() != null) {
            menu.setHeaderTitle(imSession.getParticipants());
        }
        // XMPP group rooms get no add or view items here, only delete when that item is enabled.
        if (imSession.getAccountType() == EAccountType.Xmpp) {
            if (imSession.getMUCRoom() == null) {
                XmppBuddy buddyIm = (XmppBuddy) mBuddyEvents.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());
                if (buddyIm != null) {
                    menu.add(0, 2, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                } else {
                    menu.add(0, 1, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                }
            }
        } else {
            // With genband on, a friend is searched by remote address and then by user, the same
            // two-step lookup getView uses.
            if (mSettings.genbandEnabled() && mGenbandController != null) { //Enterprise Sip account
                List<GenbandContactDataObject> friends = mGenbandController.getUICtrlEvents()
                                                                 .getContactByNumber(imSession.getRemoteAddress(), imSession.getAccountId());
                if (friends.isEmpty()) {
                    friends = mGenbandController.getUICtrlEvents().getContactByNumber(imSession.getUser(),
                                                                                                                      imSession.getAccountId());
                }
                GenbandContactDataObject friend = null;
                if (friends != null && !friends.isEmpty()) {
                    friend = friends.get(0);
                }
                // IM sessions with a friend offer view card and call buddy; without one, they
                // offer add-to-existing, add buddy and call number. SMS sessions offer view card
                // when linked to a contact or a friend, otherwise new contact and add-to-existing,
                // and in both cases call number.
                if (imSession.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                    if (friend != null) {
                        menu.add(0, 2, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                        menu.add(0, 4, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
                    } else {
                        menu.add(0, 7, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                        menu.add(0, 1, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                        menu.add(0, 5, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                    }
                } else if (imSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()) {
                    if ((imSession.getContactId() > -1) || (friend != null)) {
                        menu.add(0, 2, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                    } else {
                        menu.add(0, 6, 0, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
                        menu.add(0, 7, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                    }
                    menu.add(0, 5, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                }

            } else if (imSession.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {

                // Without genband, an IM session counts as known only if its SIP buddy has a
                // contact id above 0; otherwise add-to-existing is offered only when no contact
                // matches the remote address.
                SipBuddy sipBuddy = (SipBuddy) mBuddyEvents.getBuddy(imSession.getRemoteAddress(), imSession.getAccountId());
                if (sipBuddy != null && sipBuddy.getContactId() > 0) {
                    menu.add(0, 2, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                    menu.add(0, 4, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
                } else {

                    int contactIDByNumber = mContactCtrl.getContactIDByNumber(imSession.getRemoteAddress());
                    if(contactIDByNumber == -1) {
                        menu.add(0, 7, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                    }
                    menu.add(0, 1, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
                    menu.add(0, 5, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
                }
            } else if (imSession.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()) {
                // For SMS, the session's own contact id decides, with -1 or below meaning
                // unlinked, as in getCleanDisplayName.
                if ((imSession.getContactId() > -1)) {
                    menu.add(0, 2, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                } else {
                    menu.add(0, 6, 0, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
                    menu.add(0, 7, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).setOnMenuItemClickListener(this);
                }
                menu.add(0, 5, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
            }
        }
        String title = LocalString.getStr(R.string.tDeleteImSession);
        if (imSession.getSessionType() == ImSession.ESessionType.eSMS) {
            title = LocalString.getStr(R.string.tDeleteSmsSession);
        }
        // Delete is shown only when the GUI key DeleteSessionMenuItem maps to Enabled; a null or
        // any other visibility hides it.
        EGuiVisibility visibility = mSettings.getGuiVisibility(mSettings.getGuiKeyMap().getGuiKeyByName("DeleteSessionMenuItem"));
        if (visibility != null && visibility == EGuiVisibility.Enabled) {
            menu.add(0, 3, 1, title).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onExistingContactSelected(ContactFullInfo contactInfo, String tag) {
        if (contactInfo != null) {
            PhoneNumber number = new PhoneNumber();
            number.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
            number.setNumber(mImSessionForAddToExisting.getUser());

            if (!mSettings.getBool(ESetting.HaveSoftphoneType)) {
                number.setSubType(Phone.TYPE_MOBILE); // default
            } else {
                // With the softphone type setting on, IM sessions add the number with subtype -999
                // and also set the contact's extension and domain. SMS sessions, and everything
                // when the setting is off, use Phone.TYPE_MOBILE.
                if (mImSessionForAddToExisting.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                    number.setSubType(-999);
                    contactInfo.setExtension(mImSessionForAddToExisting.getUser());
                    contactInfo.setDomain(mImSessionForAddToExisting.getDomain());
                } else {
                    number.setSubType(Phone.TYPE_MOBILE); // default
                }
            }
            // The number is added to the picked contact object itself before that object is handed
            // to the contact controller.
            contactInfo.addPhone(number);

            // The screen type follows the genband setting and is passed both to the contact
            // controller and to the screen key used to show the edit screen.
            ContactsEditScreen.ContactEditScreenType screenType = ContactsEditScreen.ContactEditScreenType.Regular;
            if (mSettings.genbandEnabled()) {
                screenType = ContactsEditScreen.ContactEditScreenType.Genband;
            }
            mContactCtrl.setContactType(screenType);
            mContactCtrl.setContactForScreens(contactInfo);
            ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), screenType);
            mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Clicked item View:" + view.getId() + " on position: " + position + " rowID: " + id);
        ImSession imSession = mSessionList.get(position);
        mIMController.setLastIMSession(imSession);
        mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                // Item 1 adds an XMPP buddy; for other accounts it opens the contact editor
                // prefilled with the remote number.
                ImSession imSession = mSessionList.get(info.position);
                if (imSession.getAccountType() == EAccountType.Xmpp) {
                    XmppBuddy buddy = new XmppBuddy();
                    String address = imSession.getRemoteAddress();
                    String domain = imSession.getDomain();
                    String displayName = address;
                    // An address 'name@host' gives display name 'name' and domain 'host'; an
                    // address with no '@' or with more than one keeps the whole address as its
                    // name and the session's domain.
                    if (address.contains("@")) {
                        String split[] = address.split("@");
                        if (split.length == 2) {
                            displayName = split[0];
                            domain = split[1];
                        }
                    }
                    String account = imSession.getAccountId();
                    Account acc = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(account);
                    // If the session's account is missing, unregistered or disabled, the first
                    // registered and enabled XMPP account with the same domain is used instead,
                    // identified by its nickname; if none matches, the original account id stays.
                    if (acc == null || !acc.isRegistered() || (acc.isEnabled() == false)) {
                        // change account to proper domain
                        List<Account> xmpp_accounts = mUIController.getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Xmpp);
                        for (Account account_loop : xmpp_accounts) {
                            if (account_loop.getDomain().equals(domain) && account_loop.isRegistered() && account_loop.isEnabled()) {
                                account = account_loop.getNickname();
                                break;
                            }
                        }
                    }
                    buddy.setAccount(account);
                    buddy.setDisplayName(displayName);
                    buddy.setImAddress(address);

                    // On success the new buddy is set for display and the vCard screen opens; a
                    // false result or an empty address shows a failure toast instead.
                    if (!TextUtils.isEmpty(buddy.getImAddress())) {
                        if (mBuddyEvents.addNewBuddyWithName(buddy.getAccount(), buddy.getImAddress(), -1, buddy.getDisplayName(), "",
                                EAccountType.Xmpp) == false) {
                            CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
                        } else {

                            mBuddyEvents.setBuddyForDisplay(buddy);
                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
                        }

                    } else {
                        CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
                    }
                } else // menu option on SIP conversation
                {
                    // ShowUriDomain decides the number form: when it is on, 'name' becomes
                    // 'name@domain' using the session's domain; when it is off, 'name@host' is cut
                    // to 'name'. An address already in the right form is kept.
                    boolean showUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
                    String listNumber = imSession.getRemoteAddress();
                    if (showUriDomain && !listNumber.contains("@")) {
                        listNumber = listNumber + "@" + imSession.getDomain();
                    } else if (!showUriDomain) {
                        if (listNumber.contains("@")) {
                            listNumber = listNumber.substring(0, listNumber.indexOf("@"));
                        }
                    }

                    // The contact found by this number is reused only if one of its softphone
                    // numbers equals the number exactly; otherwise a new contact is built holding
                    // the number with subtype -999.
                    int contactID = mContactCtrl.getContactIDByNumber(listNumber);
                    ContactFullInfo contact = mContactCtrl.getFullContactData(contactID);

                    boolean contactIsDetected = false;

                    if (contact != null) {
                        List<PhoneNumber> cellphones = contact.getSoftphones();

                        // Stops at the first softphone number equal to listNumber.
                        l: for (PhoneNumber n : cellphones) {
                            if (listNumber.equals(n.getNumber())) {
                                contactIsDetected = true;
                                break l;
                            }
                        }
                    }

                    // A matched contact only receives the session's user as extension and the
                    // session's domain; its numbers stay unchanged.
                    if (contactIsDetected && contact != null) {
                        contact.setExtension(imSession.getUser());
                        contact.setDomain(imSession.getDomain());
                    } else {

                        PhoneNumber number = new PhoneNumber();
                        number.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
                        number.setSubType(-999);
                        number.setNumber(listNumber);
                        contact = new ContactFullInfo();
                        contact.setExtension(imSession.getUser());
                        contact.setDomain(imSession.getDomain());
                        contact.setDisplayName(imSession.getRemoteName());
                        contact.addPhone(number);
                    }
                    // Shows the editor with the matched or newly built contact, using the genband
                    // edit screen type when that setting is on.
                    ContactsEditScreen.ContactEditScreenType screenType = ContactsEditScreen.ContactEditScreenType.Regular;
                    if (mSettings.genbandEnabled()) {
                        screenType = ContactsEditScreen.ContactEditScreenType.Genband;
                    }
                    mContactCtrl.setContactType(screenType);
                    mContactCtrl.setContactForScreens(contact);
                    ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), screenType);
                    mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
                }
                break;
            case 2:
                // Item 2 opens the contact card. XMPP sessions show their buddy's vCard. Other
                // sessions look for a local contact by user, then a genband friend, then the SIP
                // buddy's linked contact or the session's own contact id.
                ImSession imSessionVcard = mSessionList.get(info.position);
                if (imSessionVcard.getAccountType() == EAccountType.Xmpp) {
                    XmppBuddy imBuddy = (XmppBuddy) mBuddyEvents.getBuddy(imSessionVcard.getRemoteAddress(), imSessionVcard.getAccountId());
                    if (imBuddy != null) {
                        mBuddyEvents.setBuddyForDisplay(imBuddy);
                        mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
                    }
                } else {
                    ContactFullInfo contact = null;
                    // Only with genband on is the local contact searched by user and the first
                    // genband friend converted into a ContactFullInfo.
                    if (mSettings.genbandEnabled() && mGenbandController != null) {

                        int contactId = mContactCtrl.getContactIDByNumber(imSessionVcard.getUser());
                        if (contactId > -1) {
                            contact = mContactCtrl.getFullContactData(contactId);
                        } else {

                            List<GenbandContactDataObject> friends = mGenbandController.getUICtrlEvents()
                                                                             .getContactByNumber(imSessionVcard.getRemoteAddress(),
                                                                                                 imSessionVcard.getAccountId());
                            if (friends.isEmpty()) {
                                friends = mGenbandController.getUICtrlEvents().getContactByNumber(
                                        imSessionVcard.getUser(), imSessionVcard.getAccountId());
                            }
                            if (!friends.isEmpty()) {
                                contact = GenbandContactDataConversion.getFriendsContactFullInfo(friends.get(0));

                            }
                        }
                    }

                    // Fallback when no contact was found above: IM sessions use the buddy's linked
                    // contact when its id is above 0, and SMS sessions use the session's contact
                    // id.
                    if (contact == null) {
                        if (imSessionVcard.getSessionType().ordinal() == ImSession.ESessionType.eIM.ordinal()) {
                            SipBuddy imBuddy = (SipBuddy) mBuddyEvents.getBuddy(imSessionVcard.getRemoteAddress(), imSessionVcard.getAccountId());
                            contact = (imBuddy != null && imBuddy.getContactId() > 0 ? mContactCtrl.getFullContactData(imBuddy.getContactId()) : contact);
                        } else if (imSessionVcard.getSessionType().ordinal() == ImSession.ESessionType.eSMS.ordinal()) {
                            contact = mContactCtrl.getFullContactData(imSessionVcard.getContactId());
                        }
                    }

                    // If every source failed, only an error is logged and no screen opens.
                    if (contact != null) {
                        mContactCtrl.setContactForScreens(contact);
                        ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                                mSettings.genbandEnabled() ? ContactDetailsScreen.ContactViewScreenType.Genband : ContactDetailsScreen.ContactViewScreenType.Regular);
                        mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
                    } else
                        Log.e(TAG, "Contact is NULL!!");
                }
                break;
            case 3:
                // Item 3 hands the session to the IM controller for deletion, then calls
                // notifyDataSetChanged so the list redraws from mSessionList.
                ImSession imSessionDelete = mSessionList.get(info.position);
                mIMController.deleteImSession(imSessionDelete);
                notifyDataSetChanged();
                break;
            case 4: {
                // Item 4 calls a SIP session's remote address. The display name comes from the
                // buddy, else from the first genband friend, else it stays an empty string.
                ImSession imSessionCallBuddy = mSessionList.get(info.position);
                if (imSessionCallBuddy.getRemoteAddress() != null && imSessionCallBuddy.getAccountType() == EAccountType.Sip) {// menu option on SIP conversation
                    String displayName = "";
                    IBuddy buddy = mBuddyEvents.getBuddy(imSessionCallBuddy.getRemoteAddress(), imSessionCallBuddy.getAccountId());
                    if (buddy != null) {
                        displayName = buddy.getDisplayName();
                    } else if (mSettings.genbandEnabled()) {
                        List<GenbandContactDataObject> friends = mGenbandController.getUICtrlEvents()
                                                                         .getContactByNumber(imSessionCallBuddy.getRemoteAddress(), imSessionCallBuddy.getAccountId());
                        if (friends.isEmpty()) {
                            friends = mGenbandController.getUICtrlEvents().getContactByNumber(imSessionCallBuddy.getUser(),
                                                                                                                              imSessionCallBuddy.getAccountId());
                        }
                        if (!friends.isEmpty()) {
                            GenbandContactDataObject friend = friends.get(0);
                            displayName = friend.getDisplayName();
                        }else {
                            Log.w("There is no Genband firend with address "+ imSessionCallBuddy.getRemoteAddress());
                        }
                    }

                    // When the call fails, the phone controller's last error is posted to the
                    // status bar as an OTHER_CATEGORY message.
                    if (mPhoneCtrl.call(imSessionCallBuddy.getRemoteAddress(), imSessionCallBuddy.getNickname(), displayName) == false) {

                        BriaError err = mPhoneCtrl.getLastError();
                        mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        break;
                    }
                }
            }

                break;
            case 5:
                // Item 5 calls the number of a SIP session. The '#SMS_SESSION#' prefix is removed
                // from SMS addresses, so '#SMS_SESSION#123' becomes '123', and a null address
                // becomes an empty callee. Non-SIP sessions place no call.
                ImSession imSessionCallNumber = mSessionList.get(info.position);
                if (imSessionCallNumber != null) {
                    String callee = "";
                    if (imSessionCallNumber.getRemoteAddress() != null) {
                        callee = imSessionCallNumber.getRemoteAddress();
                    }

                    if (imSessionCallNumber.getSessionType() == ImSession.ESessionType.eSMS && callee.startsWith("#SMS_SESSION#")) {
                        callee = callee.substring("#SMS_SESSION#".length(), callee.length());
                    }
                    String displayName = "";
                    if (imSessionCallNumber.getNickname() != null) {
                        displayName = imSessionCallNumber.getNickname();
                    }
                    if (imSessionCallNumber.getAccountType() == EAccountType.Sip) {
                        if (!mPhoneCtrl.call(callee, displayName)) {
                            BriaError err = mPhoneCtrl.getLastError();
                            mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(err, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        }

                    }
                }
                break;
            case 6:
                ImSession imSessionAddContact = mSessionList.get(info.position);

                // Prefills a new contact with the session user as a mobile number and the
                // remote name as display name.
                PhoneNumber sessionNumber = new PhoneNumber();
                sessionNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
                sessionNumber.setSubType(Phone.TYPE_MOBILE);
                sessionNumber.setNumber(imSessionAddContact.getUser());
                ContactFullInfo newContact = new ContactFullInfo();
                newContact.setDisplayName(imSessionAddContact.getRemoteName());
                newContact.addPhone(sessionNumber);
                mContactCtrl.setContactForScreens(newContact);
                // The genband setting selects the edit screen type carried in the screen key.
                ContactsEditScreen.ContactEditScreenType screenType = (mSettings.genbandEnabled())? ContactsEditScreen.ContactEditScreenType.Genband: ContactsEditScreen.ContactEditScreenType.Regular;
                ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.eEditContacts.getScreenID(), screenType);
                mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
                break;
            case 7:
                // Item 7 stores the session for onExistingContactSelected and shows the contact
                // picker dialog; on API level 10 or lower the dialog gets the CustomDialog_v10
                // style, otherwise style 0.
                mImSessionForAddToExisting = mSessionList.get(info.position);
                try {

                    int style = 0;
                    if (Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        style = R.style.CustomDialog_v10;
                    }

                    ContactsAddToExisting addToExisting = new ContactsAddToExisting(mMainActivity, this, null, style);
                    addToExisting.setTitle(R.string.tSelectContact);
                    mUIController.getDialogUICBase().getUICtrlEvents().show(addToExisting);
                } catch (Exception e) {
                    Log.e(TAG, "caught exception #01");
                    throw new RuntimeException(e);
                }
            // Control reaches this case after item 7's block as well, and it only breaks.
            default:
                break;
        }
        return false;
    }
}
