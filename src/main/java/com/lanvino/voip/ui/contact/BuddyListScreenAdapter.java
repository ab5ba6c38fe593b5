/*
 * Feeds a ListView of IM buddies: it holds the current filtered list, builds each row, and acts on
 * taps and long-press menu items for those rows. refreshData is the entry point: it replaces the
 * list from the buddy controller, applies a name search, rebuilds the alphabetical section index
 * read by the SectionIndexer methods, and then notifies the owning screen and the list. getView,
 * the tap handler and the menu handlers all read the same mBuddyList, so what a row means depends
 * on the last refreshData call. Taps and menu items lead to vCard, contact, edit and IM
 * conversation screens through the screen manager and the UI controllers fetched in the
 * constructor.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The adapter is its own row-tap, context-menu and menu-item listener, so the item ids added in
 * onCreateContextMenu must match the switch in onMenuItemClick.
 */
public class BuddyListScreenAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, SectionIndexer {

    private MainActivity mMainActivity;
    /**
     * Buddies shown, in display order; refreshData replaces or refills this list, and every row
     * callback indexes into it.
     */
    private ArrayList<IBuddy> mBuddyList = new ArrayList<IBuddy>();
    private IImUICtrlEvents mImUIController;
    private IBuddyUICtrlEvents mBuddyUIController;
    private IContactsUICtrlEvents mContactsUIController;
    private ISettingsUiCtrlActions mSettingsUIController;
    private BuddyListScreen mBuddyListScreen;
    /**
     * Intrinsic width of the unknown-presence icon, read once in the constructor; half of it
     * becomes each avatar's left margin.
     */
    private int mPresenceIconWidth = 0;

    /**
     * Maps an upper-case section key (a letter or '#') to the index of the first buddy in
     * mBuddyList with that key.
     */
    private Map<String, Integer> mIndexer;
    /**
     * Keys of mIndexer sorted ascending; section numbers passed to getPositionForSection index
     * into this array.
     */
    private String[] mSections;

    public BuddyListScreenAdapter(MainActivity aMainActivity, BuddyListScreen aBuddyListScreen) {
        super();
        mMainActivity = aMainActivity;
        mImUIController = mMainActivity.getUIController().getImUICBase().getUICtrlEvents();
        mBuddyUIController = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        mContactsUIController = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mSettingsUIController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mBuddyListScreen = aBuddyListScreen;

        mPresenceIconWidth = mMainActivity.getResources().getDrawable(R.drawable.ic_presence_unknown).getIntrinsicWidth();

        // The list, index and sections start empty, so the count and section methods work before
        // the first refreshData.
        mBuddyList = new ArrayList<IBuddy>();
        mIndexer = new HashMap<String, Integer>();
        mSections = new String[0];
    }

    @Override
    public int getCount() {
        return mBuddyList.size();
    }

    @Override
    public Object getItem(int position) {
        return mBuddyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Reports the list position minus one, the same offset onItemClick and the menu handlers
        // subtract before indexing mBuddyList; position 3 gives 2.
        return position - 1;
    }

    /**
     * Fills the two name views by the display-order setting: order 1 puts the first name in the
     * first view and the last name in the second, and any other value swaps them. An empty name
     * hides its view instead of setting text. Nothing changes when either view is null.
     */
    private void changeGuiForFirstLastName(TextView aFirstNameTextView, TextView aLastNameTextView, IBuddy aBuddy) {
        if (aFirstNameTextView == null || aLastNameTextView == null) {
            return;
        }
        String firstName = aBuddy.getFirstName();
        String lastName = aBuddy.getLastName();
        if (null == aBuddy) {
            //nothing to do
        } else if (Utils.getContactDisplayOrder() == 1) {
            if (!TextUtils.isEmpty(firstName)) {
                aFirstNameTextView.setText(firstName);
                aFirstNameTextView.setVisibility(View.VISIBLE);
            } else {
                aFirstNameTextView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(lastName)) {
                aLastNameTextView.setText(lastName);
                aLastNameTextView.setVisibility(View.VISIBLE);
            } else {
                aLastNameTextView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(lastName)) {
                aFirstNameTextView.setText(lastName);
                aFirstNameTextView.setVisibility(View.VISIBLE);
            } else {
                aFirstNameTextView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(firstName)) {
                aLastNameTextView.setText(firstName);
                aLastNameTextView.setVisibility(View.VISIBLE);
            } else {
                aLastNameTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the index of the first buddy in the given section, or -1 when no buddy falls in it;
     * the key must be upper case or '#', as refreshData stores it.
     */
    public int getListPositionForSection(String section) {
        if (mIndexer.containsKey("" + section))
            return mIndexer.get(section);
        else
            return -1;
    }

    @Override
    public int getPositionForSection(int section) {
        // Every entry of mSections is a key of mIndexer, so any in-range section number finds its
        // first row; an out-of-range number throws.
        return mIndexer.get(mSections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * Builds or recycles a row: a new row is inflated and gets a BuddyItemWrapper holder stored as
     * the view's tag, and a recycled row reuses that holder. Names are set for every buddy; the
     * note, avatar and provider icon are set only when the buddy has a presence.
     */
    @Override
    public View getView(int position, View aConvertView, ViewGroup aParent) {
        View v = aConvertView;
        BuddyItemWrapper holder = null;
        if (aConvertView == null) {
            v = View.inflate(mMainActivity, R.layout.buddy_list_item, null);
            holder = new BuddyItemWrapper(v);
            // shift the avatar so the presence icon can overlap it
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.getBuddyImage().getLayoutParams();
            // Only done on inflate, since a recycled view keeps its layout params; with a 24 px
            // icon the avatar's left margin becomes 12 px.
            lp.setMargins(mPresenceIconWidth / 2, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            v.setTag(holder);
        } else
            holder = (BuddyItemWrapper) v.getTag();

        IBuddy b = mBuddyList.get(position);
        changeGuiForFirstLastName(holder.getBuddyFirstName(), holder.getBuddyLastName(), b);

        Presence presence = b.getPresence();

        if (presence != null) {
            // Shows the presence note, falling back to the real presence note when the former is
            // empty.
            if (TextUtils.isEmpty(presence.getPresenceNote()))
                holder.getBuddyNote().setText(presence.getRealPresenceNote());
            else
                holder.getBuddyNote().setText(presence.getPresenceNote());

            holder.getPresenceStatus().setImageDrawable(presence.getStatus().getIcon());
            // Hidden first, so a recycled row shows no provider icon unless the XMPP checks below
            // turn it back on.
            holder.getPredefinedProviderIcon().setVisibility(View.GONE);

            boolean avatarSet = false;

            // For XMPP buddies a vCard avatar wins over the presence image; avatarSet records this
            // so the fallback below does not replace it.
            if (b.getBuddyType() == IBuddy.EBuddyType.XMPP) {
                VCard vCard = ((XmppBuddy) b).getVCard();
                if (vCard != null && vCard.getAvatar() != null) {
                    holder.getBuddyImage().setImageBitmap(vCard.getAvatar());
                    avatarSet = true;
                }
                if (b.getImAddress() != null) {
                    holder.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
                    // The icon is chosen by the IM address suffix: a Facebook chat address gets
                    // the Facebook icon, a Gmail or public Google Talk address gets the Gmail
                    // icon, and anything else hides it again.
                    if (b.getImAddress().matches(".*@chat.facebook.com"))
                        holder.getPredefinedProviderIcon().setBackgroundResource(R.drawable.facebook_status_icon);
                    else if (b.getImAddress().matches(".*@gmail.com") || b.getImAddress().matches(".*@public.talk.google.com"))
                        holder.getPredefinedProviderIcon().setBackgroundResource(R.drawable.gmail_status_icon);
                    else
                        holder.getPredefinedProviderIcon().setVisibility(View.GONE);
                }
            }

            // Without a vCard avatar the presence image is used, and without that the default
            // avatar.
            if (!avatarSet) {
                if (presence.getImage() != null)
                    holder.getBuddyImage().setImageBitmap(presence.getImage());
                else
                    holder.getBuddyImage().setImageResource(R.drawable.default_avatar);
            }
        } else {
            // With no presence, only the status icon is set, to the unknown icon.
            holder.getPresenceStatus().setImageDrawable(Presence.EPresenceStatus.eUnknown.getIcon());
        }

        // Fonts are applied to the whole row on every call, recycled rows included.
        Utils.applyFontsToAllChildViews((ViewGroup) v, true);
        return v;
    }

    /**
     * Builds the long-press menu for the buddy at the menu's list position minus one. Ids 2 (send
     * IM, only when the IM presence setting is on) and 3 (remove) are offered for any buddy, 4
     * (vCard) for XMPP buddies that have a vCard, and 6 (view) and 5 (edit) for SIP buddies.
     */
    @Override
    public void onCreateContextMenu(ContextMenu aMenu, View aV, ContextMenu.ContextMenuInfo aMenuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;

        IBuddy buddy = mBuddyList.get(info.position - 1);
        aMenu.setHeaderTitle(buddy.getDisplayName());

        if (mSettingsUIController.getBool(ESetting.ImPresence))
            aMenu.add(0, 2, 0, LocalString.getStr(R.string.tBuddySendIM)).setOnMenuItemClickListener(this);
        aMenu.add(0, 3, 0, LocalString.getStr(R.string.tBuddyRemove)).setOnMenuItemClickListener(this);

        if (buddy.getBuddyType() == IBuddy.EBuddyType.XMPP) {
            VCard vCard = ((XmppBuddy) buddy).getVCard();
            if (vCard != null) {
                aMenu.add(0, 4, 0, LocalString.getStr(R.string.tShowVCardView)).setOnMenuItemClickListener(this);
            }
        } else if (buddy.getBuddyType() == IBuddy.EBuddyType.SIP) {
            aMenu.add(0, 6, 0, LocalString.getStr(R.string.cl_context_view)).setOnMenuItemClickListener(this);
            aMenu.add(0, 5, 0, LocalString.getStr(R.string.tBuddyEdit)).setOnMenuItemClickListener(this);
        }
    }

    /**
     * Opens the tapped buddy: XMPP buddies go to the vCard screen, SIP buddies with a positive
     * contact id go to the contact details screen in buddy mode, and SIP buddies without one are
     * only logged. For every buddy type the search field is then cleared and the keyboard hidden.
     */
    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        IBuddy b = mBuddyList.get(aPosition - 1);
        if (b.getBuddyType() == IBuddy.EBuddyType.XMPP) {
            mBuddyUIController.setBuddyForDisplay(b);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
        } else if (b.getBuddyType() == IBuddy.EBuddyType.SIP) {
            int contactId = ((SipBuddy) b).getContactId();
            if (contactId > 0) {
                ContactFullInfo ci = mContactsUIController.getFullContactData(contactId);
                mContactsUIController.setContactForScreens(ci);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
                        new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Buddy));
            } else {
                Log.e("BuddyListScreenAdapter", "ContactId for " + b.getImAddress() + " is NULL!");
            }
        }
        if (mBuddyListScreen.mSearchEdit != null) 
        	mBuddyListScreen.mSearchEdit.setText("");
        mMainActivity.forceHideKeyboard();
    }

    /**
     * Runs the action for a context-menu item on the buddy at the menu's position minus one. It
     * returns true on every path, so the click counts as handled even when the buddy is missing or
     * the id is unknown.
     */
    @Override
    public boolean onMenuItemClick(MenuItem aItem) {
        ArrayList<IBuddy> l = mBuddyList;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
        IBuddy b;
        // An index outside the list throws and is caught below, and a null entry is ignored; both
        // end the handling.
        try {
            b = l.get(info.position - 1);
            if (b == null) {
                return true;
            }
        } catch (Exception e) {
            Log.e("BuddyListScreenAdapter", "Unexpected case. There is no buddy in list at position " + info.position);
            return true;
        }
        switch (aItem.getItemId()) {
            case 2:
                // For non-SIP buddies this is the session that gets opened; a null result leads to
                // the no-active-account toast further down.
                ImSession s = mImUIController.startImSession(b.getAccount(), b.getImAddress(), ImSession.ESessionType.eIM);
                if (b.getBuddyType() == IBuddy.EBuddyType.SIP) {
                    Account account = null;
                    String accountName = b.getAccount();
                    account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(accountName);
                    SipBuddy sbuddy = (SipBuddy) b;
                    // The contact record supplies the domain for the account fallback, and the
                    // address, nickname and id for the session.
                    ContactFullInfo ci = mContactsUIController.getFullContactData(sbuddy.getContactId());
                    // fall back to an active IM account for the contact's domain
                    if ((account == null || !account.isRegistered() || !account.getIsIMPresence()) && ci.getDomain() != null) {
                        List<Account> accounts = mMainActivity.getUIController().getAccountsUICBase()
                                .getUICtrlEvents().getActiveImAccountsForDomain(ci.getDomain());
                        if (accounts.size() != 0)
                            account = accounts.get(0);
                    }

                    // Checked again because the fallback may find no account, leaving the original
                    // unusable one in place.
                    if (account == null || !account.isRegistered() || !account.getIsIMPresence()) {
                        CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                    } else {
                        // The session goes to the contact's extension with domain under the chosen
                        // account's nickname, and carries the contact's display name and id; an
                        // empty address shows the no-extension toast instead.
                        String imAddress = ci.getExtensionWithDomain();
                        String nickname = ci.getDisplayNameForUI();
                        if (!TextUtils.isEmpty(imAddress)) {
                            ImSession sess = mMainActivity
                                    .getUIController()
                                    .getImUICBase()
                                    .getUICtrlEvents()
                                    .startImSession(account.getNickname(), imAddress,
                                            ImSession.ESessionType.eIM);
                            sess.setNickname(nickname);
                            sess.setContactId(ci.getId());
                            mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
                                    .setLastIMSession(sess);
                            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                        } else {
                            CustomToast.makeCustText(mMainActivity, R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (s != null) {
                        s.setNickname(b.getDisplayName());
                        mImUIController.setLastIMSession(s);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    } else {
                        CustomToast.makeCustText(Utils.getContext(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 3:
                // XMPP buddies are removed at once; any other buddy is cast to SipBuddy and
                // removed only after the confirmation dialog.
                if (b.getBuddyType() == IBuddy.EBuddyType.XMPP) {
                    mBuddyUIController.removeBuddy(b.getAccount(), b.getImAddress());
                } else {
                    AlertDialog dialog = createDeleteContactDialog(((SipBuddy) b).getContactId());
                    dialog.show();
                }
                break;
            case 4:
                // Items 4 to 6 check the buddy's class before casting, so an id that does not fit
                // the buddy's type does nothing.
                if (b instanceof XmppBuddy) {
                    XmppBuddy xb = (XmppBuddy) b;
                    mBuddyUIController.setBuddyForDisplay(xb);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
                }
                break;
            // Edit (5) and view (6) both load the full contact for the SIP buddy's contact id and
            // hand it to the contacts controller; only the target screen differs.
            case 5:
                if (b instanceof SipBuddy) {
                    SipBuddy sb = (SipBuddy) b;
                    ContactFullInfo ci = mContactsUIController.getFullContactData(sb.getContactId());
                    mContactsUIController.setContactForScreens(ci);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
                }
                break;
            case 6:
                if (b instanceof SipBuddy) {
                    SipBuddy sb = (SipBuddy) b;
                    ContactFullInfo ci = mContactsUIController.getFullContactData(sb.getContactId());
                    mContactsUIController.setContactForScreens(ci);
                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * function that updates internal structures of the buddy list
     * 
     * @param aType type of data for the buddy list
     */
    public void refreshData(IBuddyCtrlEvents.EBuddyFilterType aType, String searchedNameBegin) {
        // The filter picks the controller's full or online list; with a null or empty search
        // string that list becomes mBuddyList as it stands.
        Log.d("BuddyListScreenAdapter", "updateBuddyList(" + aType.name() + ")");
        ArrayList<IBuddy> newList = null;
        switch (aType) {
            case eAll:
                newList = mBuddyUIController.getListOfBuddies();
                break;
            case eOnline:
                newList = mBuddyUIController.getListOfOnlineBuddies();
                break;
            default:
                break;
        }

        // With a search string, a buddy matches when its lower-cased display name starts with it
        // or any space-separated word does, the search string lower-cased too. For example, "Le"
        // matches "Ann Lee" through " le".
        if (TextUtils.isEmpty(searchedNameBegin))
            mBuddyList = newList;
        else {
            searchedNameBegin = searchedNameBegin.toLowerCase();
            // With a search string, mBuddyList is emptied and refilled with the matches, keeping
            // the controller's order.
            mBuddyList.clear();
            for (IBuddy i : newList) {
                String name = i.getDisplayName().toLowerCase();
                if (name.startsWith(searchedNameBegin) || name.indexOf(" " + searchedNameBegin) >= 0)
                    mBuddyList.add(i);
            }
        }

        // Rebuilt on each refresh: a buddy's key is the upper-cased first character of its display
        // name, or '#' when that is not a letter, and only the first index per key is kept. For
        // Anna, bob, Bea and 3com in that order the map is A→0, B→1, #→3. Display names must be
        // non-empty, as charAt(0) throws on an empty one.
        mIndexer = new HashMap<String, Integer>();
        int size = mBuddyList.size();
        for (int i = 0; i < size; i++) {
            char sectionChar = mBuddyList.get(i).getDisplayName().charAt(0);
            if (!Character.isLetter(sectionChar)) {
                sectionChar = '#';
            }
            String sectionKey = new String("" + sectionChar).toUpperCase();
            if (!mIndexer.containsKey(sectionKey)) {
                mIndexer.put(sectionKey, i);
            }
        }
        Set<String> sectionLetters = mIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // Sorting puts '#' before the letters because its character code is lower; the example
        // above gives sections #, A, B.
        Collections.sort(sectionList);
        mSections = new String[sectionList.size()];
        mSections = sectionList.toArray(mSections);

        // The screen and the list are notified only after mBuddyList, mIndexer and mSections all
        // describe the new data.
        mBuddyListScreen.onBuddiesChanged();
        notifyDataSetChanged();
    }

    /**
     * Builds a confirmation dialog that the back key cannot dismiss; the caller shows it. Yes
     * looks up the contact's extension with domain in ContactsDB and, when one is found, removes
     * that buddy under the stored account and deletes the extension; it then closes the database
     * and refreshes with the full, unsearched list whether or not anything was deleted. No just
     * cancels the dialog.
     */
    private AlertDialog createDeleteContactDialog(final int aContactId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
        builder.setMessage(LocalString.getStr(R.string.tAreYouSureDialog)).setCancelable(false)
                .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ContactsDB db = new ContactsDB(Utils.getContext());
                        String ext = db.getExtensionWithDomainForUser(aContactId);
                        if (ext != null) {
                            String acc = db.getAccountForUser(aContactId);
                            mBuddyUIController.removeBuddy(acc, ext);
                            db.deleteExtension(aContactId);
                        }
                        db.close();
                        refreshData(IBuddyCtrlEvents.EBuddyFilterType.eAll, null);
                    }
                })
                .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
}
