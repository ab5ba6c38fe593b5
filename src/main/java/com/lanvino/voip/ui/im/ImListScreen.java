/*
 * Screen that lists the active IM and SMS sessions and lets the user start a new one, switch
 * between IM and SMS mode, and open the presence status editor. The session list is always rebuilt
 * from mImUICtrl.getAllActiveSessions() into mAdapter, and the IM, buddy and SMS-sync controller
 * callbacks refresh it as events arrive. The new-session button leads from onClick through its
 * account and buddy checks to activateBuddySelector. That method either opens a session directly
 * or shows a recipient dialog, whose item click goes through addNewSession and then switches to
 * the conversation or SMS screen. Observers are attached in onCreate and detached in onDestroy,
 * and onStart brings the IM/SMS tabs, the header and the list back in line with the controller.
 */
package com.lanvino.voip.ui.im;

import android.app.Dialog;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

public class ImListScreen extends IMBaseScreen implements OnClickListener, IBuddyUICtrlObserver, IContactsUICtrlObserver, IImUICtrlObserver, ISmsSyncUICtrlObserver
{
    /**
     * Tag for every log call in this class except the first one in onClick, which logs under
     * "ImScreen".
     */
    protected static final String LOG_TAG = "ImSessionScreen";
    
    private ListView mListView;
    private Button mSwitchToSMS;
    private Button mSwitchToIM;
    private ProgressBar mSmsSyncProgress;
    /**
     * Built when the field is initialised. It also serves as the list's item click and context
     * menu listener, and onDestroy sets it to null.
     */
    private ImSessionListAdapter mAdapter = new ImSessionListAdapter( this );
    private ImSessionScreenHeaderWrapper mHeader;
    /**
     * Holds the recipient dialog only while it is open. The item click handler clears it, and
     * onRemotePartyPresenceUpdate checks it before pushing presence into the dialog's list.
     */
    private Dialog mBuddySelectDialog;
    
    /**
     * One watcher is shared by every recipient dialog. Each call to activateBuddySelector hands it
     * that dialog's adapter and clear button before attaching it to the new search field.
     */
    private DialogSearchWatcher mBuddySearchTextWatcher = new DialogSearchWatcher(){
        
        private BuddyListAdapter dialogAdapter;
        private View clearButton;
        
        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
            // Null input counts as empty and the text is trimmed, so "  bob " filters on "bob".
            // Input made only of spaces clears the filter and hides the clear button.
            String filterString = (null == s)? "" : s.toString().trim();
            if( !filterString.isEmpty() )
            {
                if( null != dialogAdapter )
                    dialogAdapter.setSearchFilter( filterString );
                if( clearButton != null )   clearButton.setVisibility( View.VISIBLE );
            }
            else
            {
                if( null != dialogAdapter )
                    dialogAdapter.setSearchFilter( "" );
                if( clearButton != null )   clearButton.setVisibility( View.GONE );
            }
        }
        
        @Override
        public void setAdapter( BuddyListAdapter adapter )
        {
            dialogAdapter = adapter;
        }
    
        @Override
        public void setClearButton( View clearButton )
        {
            this.clearButton = clearButton;
        }
    
        @Override
        public void beforeTextChanged( CharSequence s, int start, int count,
                        int after )
        {
        }
    
        @Override
        public void afterTextChanged( Editable s )
        {
        }
    };

    /**
     * Finds the list, the SMS/IM tab buttons and the sync progress bar in the screen layout. The
     * header's presence icon, new-session button and personal status all route their clicks to
     * onClick.
     */
    public ImListScreen(MainActivity activity)
    {
        super(activity);
                
        mListView = (ListView) getScreenLayout().findViewById( R.id.im_session_screen_lvSessionList );
        mSwitchToSMS = (Button) getScreenLayout().findViewById( R.id.im_session_screen_b_switch_to_sms );
        mSwitchToIM = (Button) getScreenLayout().findViewById( R.id.im_session_screen_b_switch_to_im );
        mSmsSyncProgress = (ProgressBar) getScreenLayout().findViewById( R.id.im_session_screen_pbSmsSyncing );
        mSwitchToSMS.setOnClickListener( this );
        mSwitchToIM.setOnClickListener( this );
        
        mHeader = new ImSessionScreenHeaderWrapper( getScreenLayout() );
        mHeader.getPresenceStatus().setOnClickListener( this );
        mHeader.getNewImSession().setOnClickListener( this );
        mHeader.getPersonalStatus().setOnClickListener( this );
        
        mListView.setAdapter( mAdapter );
        mListView.setOnItemClickListener( mAdapter );
        mListView.setOnCreateContextMenuListener( mAdapter );
    }
    
    /**
     * When sms is true the left (SMS) tab gets the pressed background and the right (IM) tab the
     * normal one; when false it is the reverse. The tabs are recoloured afterwards because setting
     * the background resource replaces the drawable the coloring was applied to.
     */
    private void _updateSwitchToImAndSmsButtons(boolean sms)
    {
    	mSwitchToSMS.setBackgroundResource(sms?  R.drawable.btn_filter_left_pressed : R.drawable.btn_filter_left_normal);
    	mSwitchToIM.setBackgroundResource(sms? R.drawable.btn_filter_right_normal : R.drawable.btn_filter_right_pressed);
    	recolorTabs();
    }
    
    /**
     * aBuddies is null on the SMS path and on the genband path of onClick, and is a
     * subscribed-buddy list otherwise. The session type is read once here, and the dialog's click
     * handler captures that value.
     */
    private void activateBuddySelector( ArrayList<IBuddy> aBuddies )
    {
        //If there are only one SMS acc just create the SMS Session
        boolean startDialog = true;
        int message = R.string.tChooseBuddyRecipient;

        
        final BuddyListAdapter buddyListAdapter = new BuddyListAdapter(getMainActivity(), aBuddies, mSettingsUICtrl.getBool( ESetting.Sms ));
        final ESessionType sessionType =  mImUICtrl.getSessionType();
        
        // In SMS mode, when the adapter holds exactly one entry, no dialog is shown. A session
        // opens at once, using the entry's account id as its own identity, whereas the dialog path
        // uses the account nickname.
        if (sessionType == ESessionType.eSMS)
        {
        	message = R.string.tChooseAccountRecipient;
        	// one account only -> keep using simple recipient if there's only one SMS account
        	if (buddyListAdapter.getCount()==1)
        	{
        		startDialog = false;
        		
        		Presence parcel = (Presence) buddyListAdapter.getItem(0);
            	ImSession session = addNewSession(parcel.getAccountId(), parcel.getAddress(), sessionType);
            	session.setPresence( parcel );
            	mImUICtrl.setLastIMSession( session );
            	getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ImSmsScreen, false );
        	}
        }
        
        if ( startDialog )
        {
            // API levels above 10 use the default dialog theme, and older ones use the
            // CustomDialog_v10 style.
            if( Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1 )
                mBuddySelectDialog = new Dialog( getMainActivity() );
            else
                // old Android, temporary not supported themes aren't working in some Android versions
                mBuddySelectDialog = new Dialog( getMainActivity(), R.style.CustomDialog_v10 );
            
            mBuddySelectDialog.setContentView( R.layout.im_buddy_list );
            mBuddySelectDialog.getWindow().setBackgroundDrawableResource( R.color.white );
            mBuddySelectDialog.setTitle( message );
           
            final EditText searchView = (EditText)mBuddySelectDialog.findViewById( R.id.im_buddy_list_search_edit );
    
            View clearButton = mBuddySelectDialog.findViewById( R.id.im_buddy_list_search_cancel );
            clearButton.setOnClickListener( null );//need setOnClick before userDefined listeners
            clearButton.setOnClickListener( new OnClickListener(){
                
                @Override
                public void onClick( View v )
                {
                    if( null != searchView )
                        searchView.setText( "" );
                }
            } );
            
            // Rebinds the shared watcher to this dialog's clear button and adapter, so filtering
            // never touches a previous dialog's list.
            mBuddySearchTextWatcher.setClearButton( clearButton );
            mBuddySearchTextWatcher.setAdapter( buddyListAdapter );
            
            // Removing the watcher before adding it keeps this shared instance registered at most
            // once on the field.
            searchView.removeTextChangedListener( mBuddySearchTextWatcher );
            searchView.addTextChangedListener( mBuddySearchTextWatcher );
            
            
            final ListView listView = (ListView) mBuddySelectDialog.findViewById( R.id.im_buddy_list_lvBuddies );
            listView.setAdapter( buddyListAdapter );
            
            System.gc();
            
            // apply coloring scheme to the dialog list
            ViewGroup rootView = (ViewGroup) mBuddySelectDialog.findViewById( android.R.id.content );
            ArrayList<ColoringData> coloringData = new ArrayList<ColoringData>();
            coloringData.add( new ColoringData( R.id.im_buddy_list_lvBuddies, null, ESetting.ColorSelection, EColoringMode.Simple, true));
            ColoringHelper.colorViews( rootView, coloringData );
    
            // The dialog is shown through the dialog UI controller under the tag "buddy_selector",
            // and the click handler dismisses it through the same controller.
            final IDialogUiCtrlActions dialogUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
            
            dialogUiCtrl.show( mBuddySelectDialog, "buddy_selector" );
    
            // Resolves which account sends to the chosen entry, starts the session, and opens its
            // screen.
            listView.setOnItemClickListener( new OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                {
                    Presence item = (Presence) buddyListAdapter.getItem( position );
                    
                    Account account = mAccountsUICtrl.getAccount( item.getAccountId() );
    
                    // If the entry's own account is missing or unregistered, the first active IM
                    // account for the entry's domain is used instead. For example, with two such
                    // accounts the one at index 0 wins. When that list is empty, account stays as
                    // it was.
                    if( null == account || !account.isRegistered() )
                    {
                        // Account of existing buddy is not registered now. Try to send IM with default account
                        List<Account> accountList = mAccountsUICtrl.getActiveImAccountsForDomain( item.getDomain() );
                        if( 0 != accountList.size() )
                        {
                            account = accountList.get( 0 );
                        }
                    }
                    
                    // The fallback account is checked again, so an unregistered or absent account
                    // ends in the "no account active" toast and no session.
                    if( null != account && account.isRegistered() )
                    {
                        ImSession session = addNewSession(account.getNickname(), item.getAddress(), sessionType);
                        session.setPresence( item );
                        
                        // Only SIP entries are looked up as buddies. The contact id is linked only
                        // when that lookup returns a buddy.
                        if (item.getAccountType() == EAccountType.Sip) {
                            SipBuddy buddy = (SipBuddy) mBuddyUICtrl.getBuddy(item.getAddress(), item.getAccountId());
                            if (buddy != null) {
                                session.setContactId(buddy.getContactId());
                            }                            
                        }
                        
                        mImUICtrl.setLastIMSession( session );
                        // The session's own type, not the mode captured earlier, decides between
                        // the SMS screen and the IM conversation screen.
                        EScreen requestedScreen = (session.getSessionType() == ESessionType.eSMS) ? EScreen.ImSmsScreen : EScreen.ImConversationScreen;
                        getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, requestedScreen );
                    }
                    else
                    {
                        CustomToast.makeCustText( getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG ).show();
                    }
                    
                    // The dialog is dismissed whether or not a session started. The field is
                    // cleared so that later presence updates no longer try to refresh this
                    // dialog's list.
                    dialogUiCtrl.dismiss( mBuddySelectDialog );
                    mBuddySelectDialog = null;
                }
    
            } );
            //hide Search Title for SMS Recipient selection
            if(sessionType == ESessionType.eSMS){
                // Only the search container is hidden for SMS recipients; the text watcher stays
                // attached.
                View searchLayout = mBuddySelectDialog.findViewById( R.id.im_buddy_list_searchContainer );
                searchLayout.setVisibility( View.GONE );
            }
            
        }
    }
    
    /**
     * A null type falls back to the controller's current session type. The list is reassigned
     * right after the session starts, so the new entry appears before the detail screen opens.
     */
    private ImSession addNewSession( String ownIdentity, String recipientUri, ESessionType type )
    {
        Log.d( LOG_TAG, "addNewSession " + ownIdentity + " address " + recipientUri );

        if (type == null)
        	type = mImUICtrl.getSessionType();
        
        ImSession session = mImUICtrl.startImSession( ownIdentity, recipientUri, type);

        mAdapter.assignData( mImUICtrl.getAllActiveSessions() );
        mAdapter.notifyDataSetChanged();
        
        return session;
    }
    
    /**
     * Picks one of three header layouts from the IM presence and SMS settings. With both enabled,
     * the IM/SMS filter row is shown and the session type is left alone. With only one enabled,
     * the filter row is hidden and the controller's session type is forced to eIM or eSMS. With
     * neither enabled, nothing in the header or the controller changes.
     */
    private void setSessionScreenHeader(Presence aPresence)
    {
        boolean im_presence_allowed   = mSettingsUICtrl.getBool(ESetting.ImPresence);
        boolean sms_enabled          = mSettingsUICtrl.getBool(ESetting.Sms);
    
        if (im_presence_allowed && sms_enabled)
        {
            mHeader.getSessionFilter().            setVisibility(View.VISIBLE);
            mHeader.getPresenceStatus().        setVisibility(View.VISIBLE);
            mHeader.getPresenceStatus().        setImageResource(aPresence.getStatus().getIconResourceId());
            mHeader.getPersonalStatusLayout().    setVisibility(View.VISIBLE);
            mHeader.getPersonalStatus().        setVisibility(View.VISIBLE);
            mHeader.getPersonalStatus().        setText(aPresence.getPresenceNote());
            mHeader.getSmsTitle().                setVisibility(View.INVISIBLE);
        }
        else if (im_presence_allowed)
        {
            mImUICtrl.setSessionType(ESessionType.eIM);
            mHeader.getSessionFilter().            setVisibility(View.GONE);
            mHeader.getPresenceStatus().        setVisibility(View.VISIBLE);
            mHeader.getPresenceStatus().        setImageResource(aPresence.getStatus().getIconResourceId());
            mHeader.getPersonalStatus().        setVisibility(View.VISIBLE);
            mHeader.getPersonalStatusLayout().    setVisibility(View.VISIBLE);
            // In the IM-only layout the presence note gets a trailing space, unlike the layout
            // with both enabled.
            mHeader.getPersonalStatus().        setText(aPresence.getPresenceNote() + " ");
            mHeader.getSmsTitle().                setVisibility(View.INVISIBLE);
        }
        else if (sms_enabled)
        {
            mImUICtrl.setSessionType(ESessionType.eSMS);
            mHeader.getSessionFilter().            setVisibility(View.GONE);
            mHeader.getPersonalStatus().        setVisibility(View.GONE);
            mHeader.getPersonalStatusLayout().    setVisibility(View.INVISIBLE);
            mHeader.getPresenceStatus().        setVisibility(View.GONE);
            mHeader.getSmsTitle().                setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.im_session_screen;
    }

    @Override
    public EScreen getScreen()
    {
        return EScreen.ImSessionScreen;
    }
    
    @Override
    public EScreenGroup getScreenGroup()
    {
        return EScreenGroup.Im;
    }
        
    /**
     * Adds this screen's views to the base coloring map. Most header elements use the nav bar
     * color, some with inverse mode so they contrast with the bar.
     */
    @Override
    protected void mapColoringViews()
    {
        super.mapColoringViews();
        
        addColorViewMapping( R.id.im_session_screen_navigationBar, (ESetting)null, ESetting.ColorNavBar );
        addColorViewMapping( R.id.im_session_screen_sms_title, (ESetting)null, ESetting.ColorNavBar, EColoringMode.Inverse );
        addColorViewMapping( R.id.im_session_screen_ibPresenceStatus, (ESetting)null, ESetting.ColorBrandDefault );
        addColorViewMapping( R.id.im_session_screen_tvMyStatus, (ESetting)null, ESetting.ColorNavBar, EColoringMode.Inverse );
        addColorViewMapping( R.id.im_session_screen_tvPersonalStatus, (ESetting)null, ESetting.ColorNavBar, EColoringMode.Inverse );
        addColorViewMapping( R.id.im_session_screen_ibNewSession, (ESetting)null, ESetting.ColorNavBar, EColoringMode.Inverse);
        // The filter row takes ColorFilterBar when the Utils build check returns true, and the nav
        // bar color otherwise.
        if( Utils.isRogersAny() )
            addColorViewMapping( R.id.im_session_screen_llSessionFilter, (ESetting)null, ESetting.ColorFilterBar );
        else
            addColorViewMapping( R.id.im_session_screen_llSessionFilter, (ESetting)null, ESetting.ColorNavBar );
        addColorViewMapping( R.id.im_session_screen_lvSessionList, (ESetting)null, ESetting.ColorSelection);        
    }
    

    /**
     * Only invalidates the rows so they are redrawn with current account data; the session list
     * itself is not reloaded.
     */
    @Override
    public void onAccountChangedDeletedOrAdded()
    {
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onBuddyFilterChanged( EBuddyFilterType aFilterType )
    {    
    }
    
    /**
     * Buddy list changes redraw the rows without reloading sessions, just like account changes.
     */
    @Override
    public void onBuddyListUpdated()
    {
        mAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onBuddyRequestNumberChanged( int aPendingInviteCount, int aPendingRequestCount )
    {
    }
    
    /**
     * Dispatches on the clicked view's id. The new-session branch decides whether the recipient
     * selector may open and, if not, which toast explains why.
     */
    @Override
    public void onClick( View aView )
    {
    	// Default toast text, which stays in place on the SMS path and when buddies exist.
    	int messageNoAccountsOrBuddies = R.string.tNoBuddiesToastAccountsSMS;
        Log.d( "ImScreen", "OnClick clicked !!!!" );
        
       
        if( aView.getId() == R.id.im_session_screen_ibNewSession ) // Create new IM Session
        {
            Log.d( LOG_TAG, "Create new IM Session !" );
            boolean isAllowed = false;
            ArrayList<IBuddy> buddies = null;
            ESessionType type = mImUICtrl.getSessionType();
            
            if (type == ESessionType.eIM)    
            {
                // Counts IM-capable accounts as all active XMPP accounts plus active SIP accounts
                // with IM presence. For example, one XMPP account and two SIP accounts, one with
                // IM presence, give 2.
                int numAccounts = mAccountsUICtrl.getActiveAccounts( EAccountType.Xmpp ).size(); // activeXmmpAccounts
                
                for( Account account: mAccountsUICtrl.getActiveAccounts( EAccountType.Sip ) ) // activeSipAccounts
                    if( account.getIsIMPresence() )
                        numAccounts++;
                
                if ( numAccounts > 0 )
                {
                    // Collect buddies/contacts
                    if ( mSettingsUICtrl.genbandEnabled() )
                    {
                        try
                        {
                            isAllowed = mGenbandContactUICtrl.getListSize( true, true ) != 0;
                            if (!isAllowed) {
                                messageNoAccountsOrBuddies = R.string.tNoBuddiesToast;
                            } else {
                                messageNoAccountsOrBuddies = R.string.tNoBuddiesToastAccountsSMS;
                            }

                        }
                        catch( GenbandException e )
                        {
                            // A genband failure shows the exception message and leaves the click
                            // without opening anything.
                            CustomToast.makeCustText( getMainActivity(), e.getMessage(), Toast.LENGTH_LONG ).show();
                            Log.e( LOG_TAG, "", e );
                            return;
                        }
                    }
                    else
                    {
                        buddies = mBuddyUICtrl.getListOfSubscribedBuddies();
                        isAllowed = buddies.size() != 0;
                        if (!isAllowed) {
                            messageNoAccountsOrBuddies = R.string.tNoBuddiesToast;
                        } else {
                            messageNoAccountsOrBuddies = R.string.tNoBuddiesToastAccountsSMS;
                        }
                    }
                }
                else
                {
                	messageNoAccountsOrBuddies = R.string.tNoBuddiesToastAccountsIM;
                }
            }
            else
            {
                // SMS needs both the Sms setting and at least one active SIP account with SMS
                // enabled. The compose-SMS analytics event is sent only when both hold.
                isAllowed = mSettingsUICtrl.getBool( ESetting.Sms );
                
                boolean accountFound = false;
                for (Account account: mAccountsUICtrl.getActiveAccounts(EAccountType.Sip))
                {
                	if (account.getIsSms()) accountFound = true;
                }
                
                isAllowed = isAllowed && accountFound;
                
                if ( isAllowed )
                {
                    sendAnalyticsReport( AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS );
                }
            }
            
            // Toast choice when blocked: no IM-capable accounts gives tNoBuddiesToastAccountsIM,
            // and accounts without buddies give tNoBuddiesToast. A blocked SMS click keeps the
            // default text.
            if ( isAllowed )
            {
                activateBuddySelector( buddies );
            }
            else
            {
                CustomToast.makeCustText( getMainActivity(), messageNoAccountsOrBuddies, Toast.LENGTH_SHORT ).show();
            }
        }
        
        else if (aView.getId() == R.id.im_session_screen_ibPresenceStatus || aView.getId() == R.id.im_session_screen_tvPersonalStatus)
        {
            // With genband enabled and a primary account present, that account's setting replaces
            // the global flag for disabling status changes.
            boolean changePresenceDisabled = mSettingsUICtrl.getBool( ESetting.FeatureDisableStatusChange );
            if( mSettingsUICtrl.genbandEnabled() )
            {
                Account account = mAccountsUICtrl.getPrimaryAccount();
                if( null != account )
                    changePresenceDisabled = account.getBool( EAccSetting.GenbandAccDisableChangeMyStatus );
            }
            
            boolean changeNoteDisabled = mSettingsUICtrl.getBool( ESetting.FeatureDisableMyStatusNote );
            
            IAccountsUiCtrlActions accUiCtrlA = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
            
            int numActiveImAccs = accUiCtrlA.getActiveImAccounts().size();
            
            // The status screen is skipped only when both status and note changes are disabled.
            // Otherwise at least one active IM account is required, and with none a toast is shown
            // instead.
            if( changePresenceDisabled && changeNoteDisabled )
            {
                Log.d( LOG_TAG, "Both Status and CustomNote change are disabled, so no ImStatusChangeScreen screen!" );
            }
            else
            {
                // if there are no registered accounts, do not allow to open ImStatusChangeScreen
                if( 0 == numActiveImAccs )
                {
                    Log.d( LOG_TAG, "There are no registered accounts, so no ImStatusChangeScreen screen!" );
                    CustomToast.makeCustText( getMainActivity(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG ).show();
                }
                else
                {
                    Log.d( LOG_TAG, "Change presence status dialog!" );
                    getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ImStatusChangeScreen );
                }
            }
        }
        else if (aView.getId() == R.id.im_session_screen_b_switch_to_sms)
        {
            // The tabs only change the highlight and the controller's session type; the session
            // list is not reloaded here.
            _updateSwitchToImAndSmsButtons(true);
            mImUICtrl.setSessionType(ESessionType.eSMS);
        }
        else if (aView.getId() == R.id.im_session_screen_b_switch_to_im)
        {
            _updateSwitchToImAndSmsButtons(false);
            mImUICtrl.setSessionType(ESessionType.eIM);
        }
    }
    
    @Override
    public void onContactDeleted()
    {
    }
    
    @Override
    public void onContactFilterChanged( EContactFilterType aFilterType )
    {
    }

    /**
     * Unlike the account and buddy callbacks, a contact change rebuilds the data from the active
     * sessions before redrawing.
     */
    @Override
    public void onContactListChanged()
    {
        mAdapter.assignData( mImUICtrl.getAllActiveSessions() );
        mAdapter.notifyDataSetInvalidated();
    }
    
    @Override
    public void onContactsLoaded()
    {
    }
    
    /**
     * Registers with the IM and buddy controllers. The SMS sync controller may be null, so it is
     * registered only when it exists.
     */
    @Override
    protected void onCreate()
    {
        super.onCreate();
        getMainActivity().getUIController().getImUICBase().getObservable().attachObserver( this );
        getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver( this );
        if(getMainActivity().getUIController().getSmsSyncUICBase()!=null)
            getMainActivity().getUIController().getSmsSyncUICBase().getObservable().attachObserver(this);
    }
    
    /**
     * The adapter reference is dropped first. Detaching mirrors onCreate, including the null check
     * on the SMS sync controller, and the base teardown runs last.
     */
    @Override
    protected void onDestroy()
    {
    	Log.d( LOG_TAG, "onDestroy() - ImSessionScreen" );
        mAdapter = null;
        getMainActivity().getUIController().getImUICBase().getObservable().detachObserver( this );
        getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver( this );
        if(getMainActivity().getUIController().getSmsSyncUICBase()!=null)
            getMainActivity().getUIController().getSmsSyncUICBase().getObservable().detachObserver(this);
        super.onDestroy();
    }

    @Override
    public void onError( EImErrorType aError, BriaError aOptionalError, Object aOptionalData )
    {
    }

    /**
     * Any exception while reloading the list is caught and only logged.
     */
    @Override
    public void onImSessionListChanged()
    {
    	Log.d( LOG_TAG, "onImSessionListChanged called");
    	try
    	{
	        mAdapter.assignData( mImUICtrl.getAllActiveSessions() );
	        mAdapter.notifyDataSetInvalidated();
    	}
    	catch(Exception e)
    	{
    		Log.e(LOG_TAG, e.getMessage());
    	}
    }
    
    @Override
    public void onImUIShutdown()
    {
    }

    /**
     * Maps the message's error type to a toast: eNotFound and eNotImplemented get their own texts,
     * and every other type gets the generic failure text.
     */
    @Override
    public void onMessageDeliveryFailed(InstantMessage msg)
    {
    	Log.e( LOG_TAG, "onMessageDeliveryFailed " + msg.getErrorType() );
        if (msg.getErrorType() == EImErrorType.eNotFound)
        {
            CustomToast.makeCustText( getMainActivity(), R.string.tMessageDeliveryNotFound, Toast.LENGTH_SHORT ).show();
        }
        else if (msg.getErrorType() == EImErrorType.eNotImplemented)
        {
            CustomToast.makeCustText( getMainActivity(), R.string.tMessageDeliveryNotImplemented, Toast.LENGTH_SHORT ).show();
        }
        else
        {
            CustomToast.makeCustText( getMainActivity(), R.string.tMessageDeliveryFailed, Toast.LENGTH_SHORT ).show();
        }
    }
    
    @Override
    public void onMessageQueued( InstantMessage aMsg, String aNewSessionIdOrNull )
    {
    }
    
    /**
     * Redraws the rows without reassigning data and scrolls to the first row.
     */
    @Override
    public void onMessageReceived( InstantMessage msg )
    {
        mAdapter.notifyDataSetInvalidated();
        mListView.setSelection(0);
    }
    
    @Override
    public void onMessagesAddedToSession()
    {
    }
    
    public void onNewContactAdded( ContactData data )
    {
    }
    /**
     * Presence changes for the local user update this header and the IM tab indicator on the
     * navigation screen. The cast assumes that container holds a NavigationScreen.
     */
    @Override
    public void onPresenceUpdate(Presence aPresense)
    {
    	setSessionScreenHeader(aPresense);
        
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
        navigationScreen.updateNotificationInIMTab( aPresense );
        
    }
    
    /**
     * Reloads the session list. If the recipient dialog is open, the presence is also passed to
     * the adapter attached to the dialog's list so its presence icons update.
     */
    @Override
    public void onRemotePartyPresenceUpdate( Presence aPresence )
    {
    	try
    	{
            mAdapter.assignData( mImUICtrl.getAllActiveSessions() );
            mAdapter.notifyDataSetInvalidated();
            
            //if present update for buddy occurs while dialog is shown update adapter for it's list and notify data set changed
            //to attach new presence icons etc.
            if( null != mBuddySelectDialog && mBuddySelectDialog.isShowing() )
            {
                ListView view = (ListView) mBuddySelectDialog.findViewById( R.id.im_buddy_list_lvBuddies );
                BuddyListAdapter adapter = (BuddyListAdapter) view.getAdapter();
                adapter.updateBuddyPresence( aPresence );
                adapter.notifyDataSetInvalidated();
            }  
    	}
    	catch(Exception e)
    	{
    		Log.e(LOG_TAG, e.getMessage());
    	}
    }
    
    @Override
    protected void onRestoreScreenState( ScreenState state )
    {
    }
    
    @Override
    protected void onSaveScreenState( ScreenState state )
    {
    }
    /**
     * The sync progress bar is visible only from onSmsSyncStarted until failure, pause or success
     * hides it.
     */
    @Override
    public void onSmsSyncFailed()
    {
        mSmsSyncProgress.setVisibility( View.GONE );
    }
    @Override
    public void onSmsSyncPaused()
    {
        mSmsSyncProgress.setVisibility( View.GONE );
    }
    @Override
    public void onSmsSyncStarted()
    {
        mSmsSyncProgress.setVisibility( View.VISIBLE );
    }
    @Override
    public void onSmsSyncSucceeded()
    {
        mSmsSyncProgress.setVisibility( View.GONE );
    }
    /**
     * Re-syncs the screen each time it starts: tab highlight, fonts, header and session list.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        ESessionType sessionType =  mImUICtrl.getSessionType();
    
        // A null or unexpected session type is logged and treated as eIM only for drawing the tabs
        // here; the controller value is not changed.
        if (sessionType == null || !(sessionType == ESessionType.eIM || sessionType == ESessionType.eSMS))
        {
            Log.e(LOG_TAG,"ESessionType is not set properly");
            sessionType = ESessionType.eIM;
        }

        _updateSwitchToImAndSmsButtons( sessionType == ESessionType.eSMS );

        // Apply fonts throughout the layout
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        
        // The header can reset the controller's session type in the IM-only and SMS-only cases. In
        // those cases the filter row holding the tabs is hidden.
        setSessionScreenHeader(mImUICtrl.getPresence() );
    
        mAdapter.assignData( mImUICtrl.getAllActiveSessions() );
        mAdapter.notifyDataSetInvalidated();
    }
    
    @Override
    protected void onStop()
    {
        // The recipient dialog is dismissed through the base helper whenever the screen stops.
        dismissDialog( mBuddySelectDialog );
        super.onStop();
    }

    public void onSubscriptionRequest( String aAddress, String aNickname, String aNote )
    {
    }
    
    /**
     * Forwards the unread count to the IM tab indicator on the navigation screen. The cast assumes
     * that container holds a NavigationScreen.
     */
    @Override
    public void onUnreadMessageNumberUpdated( int aNumberOfUnreadMessages )
    {
        NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
        navigationScreen.updateNotificationInIMTab( aNumberOfUnreadMessages );
    }
    
    @Override
    public void onUserTyping( ImSession aImSession )
    {
    }
    
    /**
     * After the base recolouring, the two filter tabs are coloured as one row inside the filter
     * container.
     */
    @Override
    protected void recolorTabs()
    {
        super.recolorTabs();
        int[] tabs = { R.id.im_session_screen_b_switch_to_sms, R.id.im_session_screen_b_switch_to_im };
        ViewGroup container = (ViewGroup) getScreenLayout().findViewById( R.id.im_session_screen_llSessionFilter );
        ColoringHelper.colorTabsRow( tabs, container );
    }
    
    /**
     * TextWatcher that also receives the adapter to filter and the clear button to show or hide.
     * This lets the one shared instance be re-pointed at each new recipient dialog.
     */
    public abstract class DialogSearchWatcher implements TextWatcher{
        
        public abstract void setAdapter( BuddyListAdapter adapter );

        public abstract void setClearButton( View clearButton );
    }

}
