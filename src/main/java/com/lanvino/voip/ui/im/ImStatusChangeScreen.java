/*
 * Screen where the user picks their own presence status from a list and edits a status note, then
 * publishes both. The constructor wires the list adapter and the note field, onCreate loads the
 * current presence into them, and publishPresence reads them back, sends a new Presence and stores
 * it in settings when the change is accepted. Publishing happens when Back is pressed, and also on
 * every list tap when passive presence is on. In passive mode the screen also listens for presence
 * updates and mirrors them into the list and the note field.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.solmetro.gd.R;

public class ImStatusChangeScreen extends IMBaseScreen implements View.OnKeyListener,
        AdapterView.OnItemClickListener, IImUICtrlObserver
{
    private static final String LOG_TAG = "ImStatusChangeScreen";
    private PresenceStatusScreenWrapper mScreen;
    private ImPresenceStatusAdapter mAdapter;
    /**
     * Holds the presence loaded in onCreate until publishPresence replaces it with a freshly built
     * object.
     */
    private Presence mPresence;
    private ListView mListView;
    
    public ImStatusChangeScreen(MainActivity aMainActivity)
    {
        super(aMainActivity);
        mAdapter = new ImPresenceStatusAdapter(getMainActivity());
        
        mListView = (ListView)getScreenLayout().findViewById(R.id.im_personal_status_lvStatusList);
        mScreen = new PresenceStatusScreenWrapper(getScreenLayout());
        mListView.setAdapter(mAdapter);
        
        // This is true when the FeatureDisableStatusChange setting is off, and a true value makes
        // the list clickable and registers the tap listener below. So list taps change the status
        // only in that case.
        boolean disableStatusChange = !mSettingsUICtrl.getBool(ESetting.FeatureDisableStatusChange);
        
        // With Genband enabled, the primary account's GenbandAccDisableChangeMyStatus setting
        // decides instead, inverted the same way. Without a primary account the global value
        // stays.
        if (mSettingsUICtrl.genbandEnabled())
        {
            Account account = mAccountsUICtrl.getPrimaryAccount();
            if (account != null)
            {
                disableStatusChange = !account.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
            }
        }
        
        mListView.setClickable(disableStatusChange);
        
        if (disableStatusChange)
        {
            mListView.setOnItemClickListener(this); 
        }
        
        // Lets Enter in the note field close the soft keyboard; see onKey.
        mScreen.getPresenceStatusText().setOnKeyListener(this);
        //fonts
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
    }
    
    /**
     * Reads the selected status from the adapter and the note from the text field, so both must
     * already reflect what the user chose. The result goes through the UI controller.
     */
    private void publishPresence()
    {
        Presence.EPresenceStatus status = mAdapter.getSelectedItem();
        String presenceNote = mScreen.getPresenceStatusText().getText().toString();
        
        // A new Presence is built on each call instead of changing the loaded one, so mPresence no
        // longer points to the object taken from the controller in onCreate.
        mPresence = new Presence(null, null);
        mPresence.setStatus(status);
        mPresence.setPresenceNote(presenceNote);
        mImUICtrl.updatePresence(mPresence);
        
        // The controller reports whether the update took effect. Only an accepted change is
        // written to settings. Otherwise a toast is shown and the stored presence is left as it
        // was.
        if (!mImUICtrl.isPresenceChanged())
        {            
            CustomToast.makeCustText(getMainActivity(), 
                    LocalString.getStr(R.string.tPresenceCannotBeChanged), 
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            // remember the published presence in the settings
            mImUICtrl.savePresenceToSettings(mPresence);
        }
    }
    
    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.im_personal_status;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.ImStatusChangeScreen;
    }

    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Im;
    }

    @Override
    protected void mapColoringViews() 
    {
        super.mapColoringViews();
        addColorViewMapping(R.id.im_personal_status_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.im_personal_status_tvMyPresence, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.im_personal_status_lvStatusList, null, ESetting.ColorSelection);
    }

    @Override
    public void onAccountChangedDeletedOrAdded()
    {
    }
    
    @Override
    protected void onCreate()
    {
        super.onCreate();
        // Whether the observer is registered depends on passive presence. onDestroy checks the
        // same setting, so attaching and detaching stay paired.
        if (mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))
        {
            getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
        }
        
        // Seeds the list selection and the note from the controller's current presence. clearFocus
        // keeps the note field from grabbing focus when the screen opens.
        mPresence = mImUICtrl.getPresence();
        mAdapter.setSelectedItem(mPresence.getStatus());
        mScreen.getPresenceStatusText().setText(mPresence.getRealPresenceNote());
        mScreen.getPresenceStatusText().clearFocus();
        
        // FeatureDisableMyStatusNote hides the caption and the note field together. The note is
        // still loaded into the hidden field and is still read back by publishPresence.
        int visibility = View.VISIBLE;
        if (mSettingsUICtrl.getBool(ESetting.FeatureDisableMyStatusNote))
        {
            visibility = View.GONE;            
        }

        mScreen.getPresenceStatusCaption().setVisibility(visibility);
        mScreen.getPresenceStatusText().setVisibility(visibility);
    }
    
    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroyUI() - ImStatusChangeScreen");

        if (mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))
        {
            getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
        }
        
        mAdapter = null;
        super.onDestroy();
    }
    
    @Override
    public void onMessageQueued(InstantMessage aMsg, String aTo)
    {
        // stub
    }

    @Override
    public void onMessageDeliveryFailed(final InstantMessage aMsg)
    {
        // stub    
    }

    @Override
    public void onError(IImManager.EImErrorType aType, BriaError aDetails, Object aData)
    {
        // stub
    }

    @Override
    public void onImUIShutdown()
    {
     // stub
    }

    @Override
    public void onMessageReceived(final InstantMessage aMsg)
    {
        // stub    
    }

    @Override
    public void onUnreadMessageNumberUpdated(int total)
    {
        // stub
    }
    
    @Override
    public void onUserTyping(ImSession aSessionOfTyping)
    {
        // stub
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only the key-down of Enter is consumed, and it hides the keyboard. Other keys return
        // false so the note field handles them as usual.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch(keyCode)
            {
                case KeyEvent.KEYCODE_ENTER:
                    InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
                    return true;
            }
        }

        return false;
    }
    
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // The adapter maps the tapped position to a status, and that status is read back to decide
        // whether to warn.
        mAdapter.setSelectedItem(position);
        Presence.EPresenceStatus status = mAdapter.getSelectedItem();
        
        int count = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().
                getNumberActiveAccounts(EAccountType.Sip, EAccountType.Xmpp);
        // Warns when Do Not Disturb is chosen while at least one SIP or XMPP account is active.
        // For example, one active SIP account gives a count of 1 and shows the toast. The warning
        // does not undo the selection.
        if (status == Presence.EPresenceStatus.eDoNotDisturb && count > 0)
        {
            CustomToast.makeCustText(getMainActivity(), R.string.pr_message_dnd_warning, 
                    Toast.LENGTH_LONG).show();
        }
        
        // In passive mode a tap publishes at once. Otherwise the choice is kept in the adapter
        // until Back is pressed.
        if (mSettingsUICtrl.getBool(ESetting.FeaturePassivePresence))
        {
            publishPresence();
        }
    }
    
    @Override
    public void onMessagesAddedToSession()
    {
    }

    @Override
    public void onImSessionListChanged()
    {
        Log.d(LOG_TAG, "onImSessionListChanged called");
    }

    @Override
    public void onPresenceUpdate(Presence aPresence)
    {
        // Mirrors a presence pushed by the controller. Updates arrive only while the observer is
        // attached, that is, in passive mode.
        mAdapter.setSelectedItem(aPresence.getStatus());
        mScreen.getPresenceStatusText().setText(aPresence.getRealPresenceNote());
        mScreen.getPresenceStatusText().clearFocus();
    }

    @Override
    public void onRemotePartyPresenceUpdate(Presence aPresence)
    {
        // stub
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) 
    {
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aState) 
    {
    }
    
    @Override
    protected void onStart() 
    {
        // Resize mode lets the layout shrink above the keyboard so the note field stays in view.
        // onStop switches back to ADJUST_NOTHING.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
        
        super.onStart();
        // hide NavigationScreen
        NavigationScreen navScreen = (NavigationScreen)getMainActivity().
                getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        
        // The navigation screen stays hidden while this screen is shown and is shown again in
        // onStop.
        navScreen.hideNavigationScreen();
    }

    @Override
    protected void onStop() 
    {
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        
        // show NavigationScreen
        NavigationScreen navScreen = (NavigationScreen)getMainActivity().
                getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        
        navScreen.showNavigationScreen();
        
        super.onStop();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back publishes the current selection and note before the usual back handling runs,
            // so leaving the screen is how changes take effect outside passive mode.
            publishPresence();
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
