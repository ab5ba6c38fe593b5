/*
 * Shows an XMPP buddy's vCard details: avatar, name, username, organization, email, phone numbers
 * and live presence. It also lets the user rename the buddy, start an IM session or send an email.
 * The constructor binds the views through BuddyVCardWrapper and VCardPhoneAdapter. onCreate then
 * reads the buddy from the buddy UI controller, fills every field and registers for presence
 * updates, which onPresenceStatusChanged applies while the screen is alive. The shared field
 * mXmppBuddy is set only when the displayed buddy is an XmppBuddy, so every handler checks it for
 * null first. Pressing back saves a changed name and returns to the contact list; onDestroy
 * detaches the presence observer.
 */
package com.lanvino.voip.ui.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;

public abstract class ViewVCardScreen extends ContactBaseScreen implements View.OnClickListener, View.OnKeyListener,
        IPresenceUIObserver {
    private final static String LOG_TAG = "ViewVCardScreen";

    private BuddyVCardWrapper mScreen;
    private VCardPhoneAdapter mAdapter;
    private LinearLayout mListView;
    /**
     * Stays null when the buddy for display is missing or is not an XmppBuddy, which leaves the
     * click, key and presence handlers inert.
     */
    private XmppBuddy mXmppBuddy;
    /**
     * Bitmap of the default avatar, decoded once here and reused whenever there is no vCard or the
     * vCard has no avatar.
     */
    private Bitmap mDefaultImageDrawable;
    private IImageUICtrlActions mImageUiCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;

    /**
     * The settings and image controllers are fetched first because onCreate and correctImageShape
     * depend on them. The phone container must be found before the adapter is built, since the
     * adapter receives it to fill with rows.
     */
    public ViewVCardScreen(MainActivity aMainActivity) {
        super(aMainActivity);

        mSettingsUiCtrl = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mImageUiCtrl = aMainActivity.getUIController().getImageUICBase().getUICtrlEvents();

        mListView = (LinearLayout) getScreenLayout().findViewById(R.id.buddy_vcard_llPhoneContainer);
        mAdapter = new VCardPhoneAdapter(getMainActivity(), mListView, this);
        mScreen = new BuddyVCardWrapper(getScreenLayout());
        mScreen.getDisplayName().setOnKeyListener(this);
        mScreen.getSendIMButton().setOnClickListener(this);
        mScreen.getSendEmailButton().setOnClickListener(this);
        // The cast requires the default_avatar resource to be a BitmapDrawable; any other drawable
        // type throws ClassCastException when the screen is constructed.
        mDefaultImageDrawable = ((BitmapDrawable)getMainActivity().getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        mScreen.getUsernameTitle().setText(getMainActivity().getText(R.string.tUserName));
    }

    /**
     * Takes whichever bitmap is currently on the contact image and replaces it with a circular
     * crop from the image controller. It must run after onCreate has set the avatar, and it does
     * nothing if the drawable is not a BitmapDrawable or holds no bitmap.
     */
    private void correctImageShape() {
        Bitmap bmp;
        if (mScreen.getContactImage().getDrawable() instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) this.mScreen.getContactImage().getDrawable()).getBitmap();
            if (bmp != null){
                bmp = mImageUiCtrl.cropToCircle(bmp);
                mScreen.getContactImage().setImageBitmap(bmp);
            }
        }

    }
    
    /**
     * Builds an ACTION_SEND intent of type text/plain whose recipient is passed as a one-element
     * array, as EXTRA_EMAIL expects. If no app can handle it, the exception is only logged and the
     * user sees nothing.
     */
    private void sendEmail(String aEmail) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{aEmail});
        try {
            getMainActivity().startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "No activity found to send email");
        }
        
    }
    

    @Override
    protected int getLayoutResourceId() {
        return R.layout.buddy_vcard;
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        // The top bar takes the nav bar colour, and its title and presence text use inverse mode
        // so they contrast with that background. Labels and the IM and email buttons take the
        // brand tint, with the buttons tinting only their icons.
        addColorViewMapping(R.id.buddy_vcard_topElementLayout, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.buddy_vcard_tvContactNameTitle, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.buddy_vcard_ivPresenceText, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);

        addColorViewMapping(R.id.buddy_vcard_tvDisplayName, ESetting.ColorBrandTint, null);
        addColorViewMapping(R.id.buddy_vcard_tvUsernameTitle, ESetting.ColorBrandTint, null);
        addColorViewMapping(R.id.buddy_vcard_tvSendIM, ESetting.ColorBrandTint, null);
        addColorViewMapping(R.id.buddy_vcard_ibSendIM, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
        addColorViewMapping(R.id.buddy_vcard_tvSendEmail, ESetting.ColorBrandTint, null);
        addColorViewMapping(R.id.buddy_vcard_ibSendEmail, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mScreen.getSendIMButton().getId() && mXmppBuddy != null) {
            // acts only when attached to XMPP buddy
            ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
                    .startImSession(mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), ImSession.ESessionType.eIM);
            // A null session means no IM session could be started for the buddy's account, so a
            // toast is shown instead of navigating. The nickname is set before navigating so the
            // conversation carries the buddy's display name.
            if(session != null){
                session.setNickname(mXmppBuddy.getDisplayName());
                onSendImClicked(v, session);
            } else {
                CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
            }
        } 
        
        else if (v.getId() == mScreen.getSendEmailButton().getId() && mXmppBuddy != null && mXmppBuddy.getVCard() != null && !TextUtils.isEmpty(mXmppBuddy.getVCard().getEmail())) {
            sendEmail(mXmppBuddy.getVCard().getEmail());
        }


    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The observer is attached before the buddy is checked, so the detach in onDestroy always
        // has a matching attach, even when no XMPP buddy is shown.
        getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
        
        IBuddy buddyForDisplay = getBuddyUICtrl().getBuddyForDisplay();
        
        if(buddyForDisplay == null){
            Log.e(LOG_TAG, "mXmppBuddy is NULL");
        } else if (!(buddyForDisplay instanceof XmppBuddy)){
            Log.e(LOG_TAG, "specified mXmppBuddy == " + buddyForDisplay);
        } else {
            
            mXmppBuddy = (XmppBuddy) getBuddyUICtrl().getBuddyForDisplay();
            
            VCard vCard = mXmppBuddy.getVCard();
            Presence presence = mXmppBuddy.getPresence();

            // Init / reset
            mScreen.getSendEmailButton().setVisibility(View.GONE);
            mScreen.getSendEmailTitle().setVisibility(View.GONE);
            mScreen.getCompany().setVisibility(View.GONE);
            
            // Starts as an empty list so that, without a vCard, the phone section is hidden and
            // the adapter receives zero numbers.
            ArrayList<VCard.PhoneNumberType> phoneNumbers = new ArrayList<VCard.PhoneNumberType>();
            if (vCard != null){
                phoneNumbers = vCard.getPhoneList();

                if(vCard.getAvatar() == null){
                    mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
                } else {
                    mScreen.getContactImage().setImageBitmap(vCard.getAvatar());
                }

                // An empty or null formatted name falls back to the buddy's display name; the same
                // text fills both the title bar and the info field.
                String displayName = TextUtils.isEmpty(vCard.getFormattedName()) ? mXmppBuddy.getDisplayName() : vCard
                        .getFormattedName();
                mScreen.getContactNameTitle().setText(displayName);
                mScreen.getContactNameInfo().setText(displayName);

                // Username not available for, e.g., Facebook chats
                if (vCard.getJid().matches(".*@chat.facebook.com")) {
                    mScreen.getUsername().setVisibility(View.GONE);
                    mScreen.getUsernameTitle().setVisibility(View.GONE);
                } else {
                    mScreen.getUsername().setVisibility(View.VISIBLE);
                    mScreen.getUsername().setText(vCard.getJid());
                    mScreen.getUsernameTitle().setVisibility(View.VISIBLE);
                }

                // Company container
                int visibility = TextUtils.isEmpty(vCard.getOrganization()) ? View.GONE : View.VISIBLE;
                mScreen.getCompany().setText(vCard.getOrganization());
                mScreen.getCompany().setVisibility(visibility);

                // Send E-Mail
                if (!TextUtils.isEmpty(vCard.getEmail())) {
                    mScreen.getSendEmailButton().setVisibility(View.VISIBLE);
                    mScreen.getSendEmailTitle().setVisibility(View.VISIBLE);
                    mScreen.getSendEmailButton().setText(vCard.getEmail());
                }
                
            } else {
                // Without a vCard, the username field shows the buddy's IM address instead of a
                // JID, and its visibility is left unchanged.
                mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
                mScreen.getContactNameTitle().setText(mXmppBuddy.getDisplayName());
                mScreen.getContactNameInfo().setText(mXmppBuddy.getDisplayName());
                mScreen.getUsername().setText(mXmppBuddy.getImAddress());
            }
            
            // Runs after both branches so that the default avatar and a vCard avatar are both
            // cropped to a circle.
            correctImageShape();

            // A missing presence shows the eUnknown icon, and that status's own string replaces
            // the note.
            if (presence != null) {
                mScreen.getPresenceImage().setImageResource(presence.getStatus().getIconResourceId());
                mScreen.getPresenceNote().setText(presence.getPresenceNote());
            } else {
                mScreen.getPresenceImage().setImageResource(Presence.EPresenceStatus.eUnknown.getIconResourceId());
                mScreen.getPresenceNote().setText(Presence.EPresenceStatus.eUnknown.getString());
            }
            
            // With two numbers the size is 2, so the container and divider become VISIBLE; with
            // zero they become GONE. The adapter is given the list in both cases so that any
            // earlier rows are replaced.
            int visibility = phoneNumbers.size() > 0 ? View.VISIBLE : View.GONE;
            mScreen.getPhoneContainerNew().setVisibility(visibility);
            mScreen.getPhonesDivider().setVisibility(visibility);
            mAdapter.assignData(phoneNumbers, mXmppBuddy.getDisplayName());

            // The current name placed here is what the back-key handlers compare against to detect
            // a rename.
            mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());
            mScreen.getDisplayName().clearFocus();
            // The icon is hidden and editing re-enabled first, so a provider icon or lock from an
            // earlier buddy does not carry over.
            mScreen.getPredefinedProviderIcon().setVisibility(View.GONE);
            mScreen.getDisplayName().setEnabled(true);

            // Facebook addresses get an icon and lose name editing; Gmail or Google Talk addresses
            // get an icon but stay editable. Both checks run only when the FeatureSpecialXmppIcons
            // setting is on.
            if(mXmppBuddy.getImAddress() != null && mSettingsUiCtrl.getBool(ESetting.FeatureSpecialXmppIcons)){
                if (mXmppBuddy.getImAddress().matches(".*@chat.facebook.com")) {
                    mScreen.getPredefinedProviderIcon().setImageDrawable(
                            getMainActivity().getResources().getDrawable(R.drawable.facebook_status_icon));
                    mScreen.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
                    mScreen.getDisplayName().setEnabled(false);
                } else if (mXmppBuddy.getImAddress().matches(".*@gmail.com")
                        || mXmppBuddy.getImAddress().matches(".*@public.talk.google.com")) {
                    mScreen.getPredefinedProviderIcon().setImageDrawable(
                            getMainActivity().getResources().getDrawable(R.drawable.gmail_status_icon));
                    mScreen.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
                }
            }
            
            mAdapter.refreshState();
        }


    }

    @Override
    protected void onDestroy() {
        // Detaches before the base teardown so no presence callback reaches a screen that is being
        // destroyed.
        getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent aEvent) {
        Log.d(LOG_TAG, "ViewVCardScreen:onKey is back? " + (keyCode == KeyEvent.KEYCODE_BACK));
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final String buddyName = mScreen.getDisplayName().getText().toString().trim();
            if (mXmppBuddy != null) {
                final String imAddress = mXmppBuddy.getImAddress();
                final String accountId = mXmppBuddy.getAccount();
                if (!TextUtils.isEmpty(buddyName) && !mXmppBuddy.getDisplayName().equals(buddyName)) {
                    getBuddyUICtrl().editBuddyName(accountId, imAddress, buddyName);
                }
            }
            
        }
        
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(LOG_TAG, "onKeyDown - is back? " + (keyCode == KeyEvent.KEYCODE_BACK));
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final String buddyName = mScreen.getDisplayName().getText().toString().trim();
            if (mXmppBuddy != null) {
                final String imAddress = mXmppBuddy.getImAddress();
                final String accountId = mXmppBuddy.getAccount();
                if (!TextUtils.isEmpty(buddyName) && !mXmppBuddy.getDisplayName().equals(buddyName)) {
                    getBuddyUICtrl().editBuddyName(accountId, imAddress, buddyName);
                }
            }
            
            getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            getMainActivity().getScreenManager().showScreen(
                    EScreenContainer.DetailsScreen,
                    mSettingsUiCtrl.genbandEnabled() ? EScreen.eGBFriendsContactListScreen : EScreen.BuddyListScreen,
                    false);
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
        

    }

    /**
     * Updates are filtered by comparing the buddy's IM address exactly. An empty note is replaced
     * by the status string, and if that is also empty, the previously shown note is kept.
     */
    @Override
    public void onPresenceStatusChanged(Account aAccount, String aBuddy, Presence.EPresenceStatus aStatus,
            String aNote) {
        if (mXmppBuddy != null && aBuddy.equals(mXmppBuddy.getImAddress())) {
            mScreen.getPresenceImage().setImageResource(aStatus.getIconResourceId());
            if(TextUtils.isEmpty(aNote)){
                aNote = aStatus.getString();
            }
            if(!TextUtils.isEmpty(aNote)){
                mScreen.getPresenceNote().setText(aNote);
            }
        }
    }

    /**
     * Nothing is restored because onCreate rebuilds the whole screen from the buddy controller.
     */
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {

    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) {

    }

    /**
     * Stores the session as the last IM session before showing the conversation screen, so that
     * screen can read it from the IM controller.
     */
    void onSendImClicked(View view, ImSession aSession) {
        Log.d(LOG_TAG, "onSendImClicked(" + aSession.getAccountId() + ", " + aSession.getRemoteAddress() + ")");
        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aSession);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
    }

    /**
     * Follows the same path as onSendImClicked: it records the session and opens the IM
     * conversation screen.
     */
    void onSendSmsClicked(View view, ImSession aSession) {
        Log.d(LOG_TAG, "onSendSmsClicked(" + aSession.getAccountId() + ", " + aSession.getRemoteAddress() + ")");
        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aSession);
        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
    }

    @Override
    protected void onStart() {
        // Hides the navigation screen while this screen is visible; onStop shows it again, so the
        // two calls must stay paired. The cast requires the NavigationScreen container to hold a
        // NavigationScreen.
        super.onStart();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen))
                .hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen))
                .showNavigationScreen();
    }

}
