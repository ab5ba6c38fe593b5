/*
 * Shows a searchable contact list with a side bar of index letters, a context menu of contact
 * actions and an optional contact sync button, leaving tab visibility, the delete dialog, item
 * views, presence handling and the log tag to subclasses. The constructor finds the views, builds
 * the nested list adapter and attaches the screen as observer to the settings, contacts, accounts,
 * buddy and Facebook contact controllers, plus the sync controller when that feature is on;
 * onDestroy detaches them again. Controller callbacks refill or refresh the adapter, which copies
 * the controller's contacts, indexes them by first letter and narrows them through its filter.
 * After each change the screen rebuilds the letter bar and the empty and progress views. Taps and
 * context-menu choices hand the chosen contact to the contacts controller before a details, edit,
 * IM or SMS screen is shown.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.RefreshBarHandler;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One instance acts as click, item-click and context-menu listener for its own views and as
 * observer of several controllers. Every controller registration made in the constructor is undone
 * in onDestroy, so a screen that is never destroyed keeps receiving callbacks.
 */
public abstract class ContactScreen 
    extends ContactBaseScreen
    implements
    MenuItem.OnMenuItemClickListener, 
    View.OnClickListener, 
    View.OnCreateContextMenuListener, 
    AdapterView.OnItemClickListener,
    IAccountsUiCtrlObserver,
    IBuddyUICtrlObserver,
    IFacebookContactUICtrlObserver,
    IContactsUICtrlObserver,
    INabSyncUICtrlObserver,
    ISettingsUiObserver 
{
    /**
     * Item ids given to menu.add in onCreateContextMenu and matched by item id in onMenuItemClick,
     * which handles the view, edit, delete, send IM and send SMS ids. The values must stay
     * distinct, since the switch in onMenuItemClick picks its case by this number alone.
     */
    protected static final int      CONTEXT_ADD_BUDDY_ID            = 7;
    protected static final int      CONTEXT_CALL_ID                 = 2;
    protected static final int      CONTEXT_DELETE_ID               = 4;
    protected static final int      CONTEXT_EDIT_ID                 = 3;
    protected static final int      CONTEXT_SEND_IM_ID              = 8;
    protected static final int      CONTEXT_SEND_SMS_ID             = 6;
    protected static final int      CONTEXT_TRANSFER_ID             = 5;
    protected static final int      CONTEXT_VIEW_ID                 = 1;

    private static final String     LOG_TAG 		                    = "ContactScreen";
    public static final int 	    RESET_EDIT_CONTACT_DETAIL_ID 	= -100;

    /**
     * This state is shared by every ContactScreen instance and by ContactsFilter. It holds the
     * last non-empty filter and its length; mFilter is null once the contact list has changed.
     */
    static protected int 		    mFilterSize 		            = 0;
    static protected CharSequence 	mFilter 			            = "";
	
    protected String[] 			    mColumns;
    protected int[] 			    mNames;

    /**
     * List position of the last row opened or picked from the context menu. The position counts
     * the spacer header that onCreate adds. onCreate passes it to repositionList and then resets
     * it to -1, a value repositionList ignores.
     */
    protected int 				    mItemIndexSelected              = -1;
    /**
     * Contact id taken from the context menu for the SMS action. It is read back at once to name
     * the SMS session and to set its contact id.
     */
    protected int					mContactIdSelected 				= -1;	// id of selected contact 
    private RefreshBarHandler 		mRefreshBarHandler;
    protected SearchControlHandler  mSearchHandler;
    
    /**
     * True only between a sync started by this screen's sync request and the next onSyncComplete.
     * It limits the failure dialog to syncs the user asked for here.
     */
    private boolean                 mContactSyncStarted             = false;
    protected ISettingsUiCtrlActions    mSettingsUICtrl;
    /**
     * Read once in the constructor. mFacebookContactEvents is only assigned when this is true, so
     * every use of those events below first checks this flag.
     */
    private boolean                 mIsFacebookEnabled;
    protected IFacebookContactUICtrlEvents mFacebookContactEvents;
    
    protected ViewGroup 		    mContactListIndex;
	protected ObservableListView 	mContactList;
	protected TextView 			    mEmptyView;
	protected ProgressBar 		    mProgress;
	protected Button 			    mSwitchToAllContacts;
    protected Button 			    mSwitchToGBFriendsContacts;
	/**
	 * Holds the rows shown in mContactList. It is created in the constructor but only attached to
	 * the list in onCreate.
	 */
	public BriaContactsListAdapter mCurAdapter;
    /**
     * Handler bound to the thread that runs the constructor. Delayed rebuilds of the letter bar
     * are posted to it, and onStop removes all of them at once.
     */
    protected Handler               mUiThread;
	
	/**
	 * Settings are read first because their flags decide whether the Facebook events and the sync
	 * observer are set up at all. Views are looked up before createAdapter and _showHideBuddyList
	 * run, because _showHideBuddyList reads the screen layout and the friends button.
	 */
	public ContactScreen(MainActivity oMainActivity) {
		super(oMainActivity);
		
        mSettingsUICtrl      = oMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        oMainActivity.getUIController().getSettingsUICBase().getObservable().attachObserver(this);

        mIsFacebookEnabled = mSettingsUICtrl.getBool(ESetting.FeatureFacebook);
        if(mIsFacebookEnabled)
            mFacebookContactEvents = oMainActivity.getUIController().getFacebookContactUICBase().getUICtrlEvents();
        
        // With the sync feature on, the screen observes sync progress and shows the sync button.
        // If a sync is already running, onSyncStarted puts the button straight into its disabled,
        // animated state.
        if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
        {
            final INabSyncUICtrlObserver nabSyncUICObserver = this;
    		
    		oMainActivity.getUIController().getNabSyncUICBase().getObservable().attachObserver(nabSyncUICObserver);
    	    
    	    mSyncContactsBtn.setVisibility(View.VISIBLE);
    	    mSyncContactsBtn.setOnClickListener(this);
		
    	    final boolean isSyncInProgress = oMainActivity.getUIController().getNabSyncUICBase().getUICtrlEvents().isSyncInProgress();
    	    
    	    if(isSyncInProgress)
    	    {
    	        onSyncStarted();
    	    }
        }
		
		// The ids come from getResourceID and must exist in the layout named by
		// getLayoutResourceId. findViewById returns null for a missing id, and the later uses of
		// these fields do not check for null.
		mContactListIndex 	    = (ViewGroup) getScreenLayout().findViewById(getResourceID(ERscIDs.EContactListIndex));
		mContactList 		    = (ObservableListView) getScreenLayout().findViewById(getResourceID(ERscIDs.EContactsList));
        mEmptyView 			    = (TextView) getScreenLayout().findViewById(getResourceID(ERscIDs.EListViewEmpty));
        mProgress               = (ProgressBar) getScreenLayout().findViewById(getResourceID(ERscIDs.EProgressBar_ID));
        mSwitchToAllContacts    = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_contacts);
        mSwitchToGBFriendsContacts = (Button) getScreenLayout().findViewById(R.id.b_contacts_screen_switch_to_genband_friends);
        
        // Hook for subclasses to set up extra views before the adapter is built and the tab row is
        // evaluated. The base version does nothing.
        initLayoutComponenents();

        mContactList.setFocusable( true );
        mCurAdapter = createAdapter();
        
        // Handle button for adding a new contact
        if (mAddContactBtn != null) { // Specific application var
            mAddContactBtn.setOnClickListener( this );
        }
        
        // Sets the tab row from the current settings. onStart and onSettingsChanged call it again,
        // so a settings change is reflected without rebuilding the screen.
        _showHideBuddyList();
        
        
        // The observers are attached after the adapter and views exist, so the callbacks that
        // touch mCurAdapter and the views find them set.
        final IContactsUICtrlObserver observableContacts = this;
        oMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver( observableContacts );
        
        final IAccountsUiCtrlObserver accountObserver = this;
        oMainActivity.getUIController().getAccountsUICBase().getObservable().attachObserver( accountObserver );

        final IBuddyUICtrlObserver buddyObserver = this;
        oMainActivity.getUIController().getBuddyUICBase().getObservable().attachObserver( buddyObserver );
        
        final IFacebookContactUICtrlObserver facebookObserver = this;
        oMainActivity.getUIController().getFacebookContactUICBase().getObservable().attachObserver( facebookObserver );
        
        // The delayed setupIndexLetters runnables use this handler, so they run on the thread that
        // built the screen.
        mUiThread = new Handler();
        
	}

    /**
     * The tab row takes the visibility returned by makeTabsVisible only when the IMPS or LDAP
     * feature is on and the billing controller's events are not null. In every other case the row
     * is GONE. The friends tab button is hidden separately when its feature is on but IM presence
     * is off.
     */
    private void _showHideBuddyList() {

        int buddyState = View.GONE;
        try
        {
            // A null events object and an exception anywhere in the controller chain both leave
            // the row hidden. The exception is logged rather than passed on, so screen setup
            // carries on.
            buddyState = getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents() != null ? makeTabsVisible() : View.GONE;
        }
        catch(Exception e)
        {
            Log.w(LOG_TAG, "Something is null here. Bad controller!");
            buddyState = View.GONE;
        }

        if(getScreenLayout() != null)
        {
            LinearLayout layout = (LinearLayout)getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
            
            if(mSettingsUICtrl.getBool(ESetting.FeatureImps) ||
               mSettingsUICtrl.getBool(ESetting.FeatureLdap)) {
                layout.setVisibility(buddyState);
            } else {
                layout.setVisibility(View.GONE);
            }
        }

        // The friends button is only ever set to GONE here, and only when its feature is on and
        // presence is off.
        if(mSettingsUICtrl.genbandEnabled() && mSwitchToGBFriendsContacts != null)
        {
            if(!mSettingsUICtrl.getBool(ESetting.ImPresence))
            {
                mSwitchToGBFriendsContacts.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Returns the full info of the list item at the given position, handling
	 * Facebook-only and Facebook-merged contacts.
	 */
	private ContactFullInfo getContactFB(int index){
		// index is a position in the list view's own adapter, which includes the spacer header, so
		// click and context-menu positions can be passed in unchanged. A Facebook-only row is
		// wrapped as it is. A merged row gets combined data from the contacts controller. Any
		// other row is fetched from the controller by its id.
		ContactData item = (ContactData)mContactList.getAdapter().getItem(index);
		int itemId = item.getId();
		return item.isFacebookOnly() ? new ContactFullInfo(item) :
			   item.isFacebookMerged() ? getContactUICtrl().getFullDataForFbMergedContact(item) :
			   getContactUICtrl().getFullContactData(itemId);

	}

	/**
	 * Returns the visibility to use for the row of contact tabs.
	 */
	protected abstract int makeTabsVisible();

    /**
     * With the wifi-only setting on and no wifi, only an informational dialog is shown and no sync
     * starts. Otherwise the first manual sync asks for confirmation. Answering yes stores the
     * preference flag, so later requests start the sync straight away. Answering no leaves the
     * flag unset, so the dialog appears again next time.
     */
    protected void handleContactSyncRequest()
    {
        if(!Utils.isWifiConnected() && mSettingsUICtrl.getBool(ESetting.NabSyncAllowWifiOnly))
        {
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getMainActivity());
            dlgBuilder.setTitle(LocalString.getStr(R.string.tNabSyncNoWifiDlgTitle))
                      .setMessage(LocalString.getStr(R.string.tNabSyncNoWifiDlgDescr))
                      .setCancelable(true)
                      .setPositiveButton(LocalString.getStr(R.string.tOk), null);
            dlgBuilder.create();
            dlgBuilder.show();
        }
        else
        {
            final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getMainActivity().getApplicationContext());
            // This key records that the confirmation was accepted once. It is stored in the
            // default shared preferences, so it holds across screen instances and restarts.
            if(!prefs.getBoolean("NabSync_ManualSyncDialogShown", false))
            {
                final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getMainActivity());
                dlgBuilder.setMessage(LocalString.getStr(R.string.tNabSyncManualDlgDescr))
                          .setCancelable(false)
                          .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener()
                          {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("NabSync_ManualSyncDialogShown", true);
                                editor.commit();
                                
                                // The flag is set before syncContacts is called, so a failure
                                // reported later through onSyncComplete shows the error dialog.
                                mContactSyncStarted = true;
                                getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
                            }
                          }).setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener()
                          {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                          });
                dlgBuilder.setTitle(LocalString.getStr(R.string.tNabSyncManualDlgTitle));
                dlgBuilder.setIcon(R.drawable.icon);
                
                dlgBuilder.show();
            }
            else
            {
                mContactSyncStarted = true;
                getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
            }
        }
    }
	
	/**
	 * Maps a logical id to an R drawable, layout or view id. ENone and any value without a case
	 * give -1. The method is static so that the static adapter class can call it as well.
	 */
	protected static int getResourceID(ERscIDs id) {
	
		int resourceID = -1;
		switch (id) {
		
			case ENone:
				break;
			case EDefaultPhoto:
                resourceID = R.drawable.default_avatar;
                break;
			case EListLayout:
	            resourceID = R.layout.contacts_list_item;
	            break;
			case EContactImage:
                resourceID = R.id.contact_image;
                break;
			case EContactFirstName:
                resourceID = R.id.cl_contact_first_name;
                break;
			case EContactLastName:
                resourceID = R.id.cl_contact_last_name;
                break;
			case EListView:
	            resourceID = R.layout.contacts_screen;
	            break;
			case EListViewEmpty:
	            resourceID = R.id.tv_cl_empty;
	            break;
			case EContactsList:
	            resourceID = R.id.contact_list;
	            break;
			case EContactListIndex:
				resourceID = R.id.contact_list_index;
				break;
			case EProgressBar_ID:
	            resourceID = R.id.pb_contact_screen;
	            break;
			case EContactPresenceImage:
				resourceID = R.id.cl_presence_status_iv;
				break;
			case EBuddyNote:
				resourceID = R.id.cl_buddy_note;
				break;
            case EFacebookIcon: 
            	resourceID = R.drawable.facebook_status_icon;
            	break;
            case EFacebookImageIcon: 
            	resourceID = R.id.contact_image_facebook;
            	break;
			default:
				break;
		}//end switch
		return resourceID;
	}
	
	/**
	 * Maps a logical string name to an R string id. ENone and any value without a case, such as
	 * EMENU_SEARCH or EMENU_CTX_CALL, log an error and return -1. Callers pass the result straight
	 * to getString, so they must use a value that has a case.
	 */
	protected int getStringId(EStringIDs stringID) {
		int id = -1;

		switch ( stringID ) {

			case ENone:
				Log.e(getLogTag(), "getStringId() - unknown ID");
				break;
			case EMENU_FILTER:
				id = R.string.cl_menu_filter;
				break;
			case EMENU_NEW:
				id = R.string.cl_menu_new;
				break;
			case ESUBMENU_BUTTON_CANCEL:
				id = R.string.cl_submenu_button_cancel;
				break;
			case ESUBMENU_FILTER_ALL:
				id = R.string.cl_submenu_filter_all;
				break;
			case ESUBMENU_FILTER_BRIA:
				id = R.string.cl_submenu_filter_bria;
				break;
			case EMENU_CTX_EDIT:
				id = R.string.cl_context_edit;
				break;
			case EMENU_CTX_VIEW:
				id = R.string.cl_context_view;
				break;
			case EMENU_CTX_HEADER:
				id = R.string.cl_context_header;
				break;
			case EMENU_CTX_DEL:
				id = R.string.cl_context_delete;
				break;
			case EMENU_CTX_SEND_SMS:
				id = R.string.cl_context_send_sms;
				break;
			case EMENU_CTX_SEND_IM:
				id = R.string.tBuddySendIM;
				break;
			case EMENU_YES:
				id = R.string.tYes;
				break;
			case EMENU_NO:
				id = R.string.tNo;
				break;
			case E_ARE_YOU_SURE:
				id = R.string.tAreYouSureDialog;
				break;
			case EPHONE_TYPE_CALL:
				id = R.string.tPhoneTypeCall;
				break;
			case EPHONE_TYPE_TRANSFER:
				id = R.string.tPhoneTypeTransfer;
				break;
			case EPHONE_TYPE_HOME:
				id = R.string.tPhoneTypeHome;
				break;
			case EPHONE_TYPE_MAIN:
				id = R.string.tPhoneTypeMain;
				break;
			case EPHONE_TYPE_MOBILE:
				id = R.string.tPhoneTypeMobile;
				break;
			case EPHONE_TYPE_WORK:
				id = R.string.tPhoneTypeWork;
				break;
			case EPHONE_TYPE_OTHER:
				id = R.string.tPhoneTypeOther;
				break;
			case EMPTY:
				id = R.string.tEmptyDisplayName;
				break;
				default:
					Log.e(getLogTag(), "getStringId() - unknown ID");
					break;
		}//end switch
		return id;
	}
	
	/**
	 * 	Sets up the displayed letters on the right sided bar for jumping to
	 * 	different parts of the contact list (by grouping contact starting with same letter)
	 */
	private void setupIndexLetters() {
		
		String[] allLetters;
		float fontSize;
		ISettingsUiCtrlActions settingsCtrl;
		
		try {

			// The old letters are removed first, so repeated rebuilds (one per posted runnable) do
			// not stack letters on top of each other.
			mContactListIndex.removeAllViews();
			int maxListHeight = ( (ViewGroup)mContactList.getParent() ).getHeight();
			
			allLetters = (String[]) mCurAdapter.getSections();
			// Each letter gets 70% of an equal share of the list parent's height, using integer
			// division. For example, a 1000 px parent and 26 sections give 1000/26 = 38, times 0.7
			// = 26.6 px. With no sections the height is 0 and the loop below adds nothing.
			final float letterHeight = allLetters.length != 0 ? (maxListHeight / allLetters.length) * 0.7f : 0.0f;
			
			// mMaxLetterSize caps the size, so a short list with few sections does not get
			// oversized letters.
			fontSize = letterHeight > mMaxLetterSize ? mMaxLetterSize : letterHeight;
			
			settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		
		} catch(Exception e) {
		    e.printStackTrace();
		    return;
		}
			
		for (int i=0; i < allLetters.length; i++) {
			
			try {
				TextView tvLetter = new TextView(getMainActivity());
				tvLetter.setText( allLetters[i] );
				tvLetter.setTextColor(ColoringHelper.convertToColorInt(settingsCtrl.getStr(ESetting.ColorBrandTint)));
				tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				tvLetter.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
				tvLetter.setTypeface( Typeface.SANS_SERIF, Typeface.NORMAL );
				
				// Weight 1 with zero height shares the bar's height equally among the letters when
				// the bar is a vertical LinearLayout. This matches the per-letter share used for
				// the font size above.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
				tvLetter.setLayoutParams( params );
				
				//apply font fix for Android 4.2
				Utils.applyFontToTextView(tvLetter, false);

				mContactListIndex.addView(tvLetter);
				
				tvLetter.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						
						TextView tvClicked 	= (TextView) v;
						String selectedChar = tvClicked.getText().toString();
						// Finds the first row of the tapped letter in the adapter's index. -1
						// means the letter is no longer indexed, and the list then does not move.
						int newIndex 		= mCurAdapter.getListPositionForSection( selectedChar );

                        if (newIndex > -1)
                        {
                            // Makes the next getView force a photo reload once, so rows shown
                            // after the jump get their photos.
                            setReloadPhotos(true);
                            mContactList.setSelection( newIndex ); 
                        }
					}
				});
			} catch(Exception e) {
				return;
			}
			
		} //end for loop on letters
	}
	 
	/**
     * Creates the list adapter for this screen.
     */
    protected BriaContactsListAdapter createAdapter() {
       
        // Subclasses may override this to supply another adapter. Any failure during construction
        // is rethrown unchecked, which aborts the screen constructor.
        try {

            return new BriaContactsListAdapter(getMainActivity(), this);
           
        } catch (Exception e) {
            Log.e(LOG_TAG, "caught exception #09");
            throw new RuntimeException(e);
        }
    }
    
    /**
     * contactId is the contact's id, or -1 when its data could not be read. i is the row's
     * position in mCurAdapter, which is the list position minus the spacer header.
     */
    protected abstract AlertDialog createDeleteContactDialog(int contactId, int i);
    
    protected abstract <T extends ContactsListItemViews > T createItemViews();
    
    @Override
    protected BaseAdapter getCurrentAdapter() {

        return mCurAdapter;
    }
    
    @Override
    protected int getLayoutResourceId() {
        
        return getResourceID ( ERscIDs.EListView );
    }

    public ListView getList() {
		return mContactList;
	}
    
    protected abstract String getLogTag();

    /**
     * Only the search item is recognised. Any other id gives ENone, which onOptionsItemSelected
     * hands on to the base class.
     */
    protected EMenuOptionIDs getMenu(int itemID)
    {
        EMenuOptionIDs eID = EMenuOptionIDs.ENone;

        if (itemID == R.id.miSearchContact)
        {
            eID = EMenuOptionIDs.ESearchContact;
        }

        return eID;
    }

    /**
     * Reverse of getMenu for the search and new-contact options. Every other option gives -1.
     */
    protected int getMenuId(EMenuOptionIDs oID)
    {
        int resourceID = -1;

        switch (oID)
        {
        case ESearchContact:
            resourceID = R.id.miSearchContact;
            break;
        case ENewContact:         
            resourceID = R.id.miNewContact;
            break;
        default:
            break;
        }
        return resourceID;
    }

    protected void initLayoutComponenents() {
    }

    /**
     * True only when exactly one call exists. makeTransfer depends on this, because it always acts
     * on the first call in the copied call list.
     */
    protected boolean isTransferAvailable() {
        Log.i(getLogTag(), "Check is transfer available");
        return getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() == 1;
    }

    protected boolean makeCall(String number) {
        Log.i(getLogTag(), "makeCall " + number);
        getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().call(number, "");
        return true;
    }

    /**
     * Expects at least one call, which isTransferAvailable checks. When that call reports that a
     * transfer is not possible, a status-bar message is posted instead. The method returns true in
     * both cases, so the caller treats the request as handled.
     */
    protected boolean makeTransfer(String number) {
        Log.i(getLogTag(), "makeTransfer " + number);
        IPhoneUIEvents phoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
        CallData callData = phoneUICtrl.getCallListCopy().get(0);

        if (callData.isTransferPossible()) {
            phoneUICtrl.transfer(callData.getCallId(), number, "");
        } else {
            getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(
                    LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        }
        return true;
    }

  protected abstract void managePresence(final ContactsListItemViews cliv, final int position);
	    
    /**
     * Registers these views with the base class's coloring so they take their colours from these
     * settings. The button row uses the filter-bar colour or the nav-bar colour, depending on the
     * Utils branding check. The sync and add buttons use the nav-bar colour in inverse mode.
     */
    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();
        addColorViewMapping(R.id.contact_screen_search_box_layout, null,ESetting.ColorSearchBar);
        addColorViewMapping(R.id.contact_list, null,ESetting.ColorSelection);
        if(Utils.isRogersAny()) {
            addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null,ESetting.ColorFilterBar);
        } else {
            addColorViewMapping(R.id.contact_screen_linear_layout_buttons, null,ESetting.ColorNavBar);
        }
        
        addColorViewMapping(R.id.search_cancel, null,ESetting.ColorBrandDefault);
        addColorViewMapping(R.id.sync_contacts, null,ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.add_contact, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse );
    }
	
	/**
	 * Only redraws the visible rows, so getView reads presence icons and notes again. The row list
	 * and the letter index stay unchanged.
	 */
	@Override
	public void onBuddyListUpdated(){
		try {
			mCurAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #15");
			throw new RuntimeException(e);
		}
	}

	/**
	 * 	Called whenever a contact is deleted
	 */
	@Override
	public void onContactDeleted() {

        Log.d(LOG_TAG, "onContactDeleted() Called");

        mCurAdapter.refreshData();

		refreshEmptyView();
	}
	
	@Override
	public void onContactListChanged() {

	    Log.d(LOG_TAG, "onContactListChanged() called");
        // Rows are rebuilt from the controller and then narrowed by the current search text, matched
        // against the whole new list rather than the last hits. The filter publishes its results
        // asynchronously.
        mCurAdapter.refillList();
        // With mFilter null, the prefix comparison in performFiltering is false for every text,
        // and this is what forces the full scan.
        mFilter = null;

        
        mCurAdapter.getFilter().filter( mSearchEdit.getText().toString().trim() );  

        // When either the search box or the controller holds filter text, the helper bars and the
        // letter bar are set up here. Otherwise the contacts are requested again from the
        // controller, passing the search text for the Facebook friends.
        if (mSearchEdit != null && !TextUtils.isEmpty( mSearchEdit.getText().toString() ) || !TextUtils.isEmpty(getContactUICtrl().getFilterText()) ) {
            
            if( mSearchHandler == null ) {
                mSearchHandler = new SearchControlHandler( mSearchView, mContactList, getMainActivity() );
            }
            
            if ( mRefreshBarHandler == null && mRefreshView != null ) {
                mRefreshBarHandler = new RefreshBarHandler( mRefreshView, mContactList, getMainActivity() );
            }
            
            // The letter bar is only used above API level 10. setupIndexLetters reads the list
            // parent's height, so the build is posted with a 500 ms delay instead of being run
            // inside this callback.
            if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1 )
            {
                mContactListIndex.setVisibility(View.VISIBLE);
                mUiThread.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupIndexLetters();
                    }
                }, 500);
            }
            
            refreshEmptyView();

        } else {
            try {
                Cursor existingCur = null;
                Log.d(LOG_TAG, "onContactListChanged() -- requestContactsUpdate() called");
                String filter     = "";
                if (mSearchEdit != null)
                    filter = mSearchEdit.getText().toString().trim();
                
				// With the Facebook feature on, the existing cursor and the friends matching the
				// search text are passed on. Otherwise both arguments are null.
				existingCur = getContactUICtrl().getExistingCursor();
				if(mIsFacebookEnabled){
					Map<String, FacebookContactDataObject> fbContacts = mFacebookContactEvents.getFilteredFbFriends(filter);
					mCurAdapter.requestContactsUpdate(existingCur, fbContacts);
				}else{
					mCurAdapter.requestContactsUpdate(null, null);
				}
							
                refreshEmptyView();
                
            } catch (Exception e) {
                Log.e(LOG_TAG, "caught exception #14");
                throw new RuntimeException(e);
            }


        }
	}

    /**
     * Called when contacts are loaded from addressbook
     */
    @Override
	public void onContactsLoaded() {

	    // The helper bars and the letter bar appear only once the controller reports that all
	    // contacts were sent to the UI and at least one row exists. In every other case the letter
	    // bar is emptied and hidden.
	    Log.d(LOG_TAG, "onContactsLoaded() called");
	    
        mCurAdapter.refreshData();
        refreshEmptyView();

        if(getContactUICtrl().areAllContactSentToUI() && mCurAdapter.getCount() > 0) {

            if ( mSearchHandler == null ) {
                mSearchHandler = new SearchControlHandler( mSearchView, mContactList, getMainActivity() );
            }

            if ( mRefreshBarHandler == null && mRefreshView != null ) {
                mRefreshBarHandler = new RefreshBarHandler( mRefreshView, mContactList, getMainActivity() );
            }

            // Make the letters-bar appear if needed
            if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1 )
            {
                mContactListIndex.setVisibility(View.VISIBLE);
                mUiThread.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupIndexLetters();
                    }
                }, 500);
            }
        } else {
            mContactListIndex.removeAllViews();
            mContactListIndex.setVisibility(View.GONE);
        }
    }
    
    /**
     * 
     * Called when we show this screen
     */
    @Override
    protected void onCreate() {
        
        // The spacer header is added before setAdapter, because older platform versions only
        // accept header views added before the adapter is set. From then on, list positions count
        // that header.
        super.onCreate();
        Log.d(LOG_TAG, "showScreen()");
        refreshEmptyView();
        
        // Add a non-selectable spacer header view of one list item height
        try {
            View view = new View(getMainActivity());
            // One list-item height. Passing false makes the header not selectable, and it carries
            // no data.
            int mHeaderHeight = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderHeight);
            view.setLayoutParams(params);
            mContactList.addHeaderView(view, null, false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "caught exception #12");
        }
        
        try {
            mContactList.setAdapter( mCurAdapter );
            
            // An empty adapter with no load in progress triggers a background load of the
            // contacts.
            if( mCurAdapter.getCount() == 0 && !getContactUICtrl().isUpdateInProgress() ) {
                getContactUICtrl().updateContactsInBackground();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "caught exception #m12");
            throw new RuntimeException(e);
        }
        
        // Item clicks and context menus are wired only after the adapter is attached, so positions
        // given to them always refer to a list with the header in place.
        mContactList.setOnItemClickListener( this );
        
        repositionList( mItemIndexSelected );
        mItemIndexSelected = -1;

        mContactList.setOnCreateContextMenuListener( this );
    }
    /**
     * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
			View v, ContextMenu.ContextMenuInfo menuInfoIn) {
    	
    	Log.d(LOG_TAG, "onCreateContextMenu!");
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// A menu info that is not an adapter menu info is logged, and the menu is left without
			// a header or items.
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}
		
		// position counts the spacer header, which getContactFB accounts for. info can be null, so
		// every later check that depends on it tests for null first.
		ContactFullInfo info = getContactFB(menuInfo.position);
		menu.setHeaderTitle(getMainActivity().getString( getStringId(EStringIDs.EMENU_CTX_HEADER) ));
		    	
	    menu.add(0, CONTEXT_VIEW_ID, Menu.NONE, getMainActivity().getString( getStringId(EStringIDs.EMENU_CTX_VIEW) )).setOnMenuItemClickListener( this );	
		menu.add(0, CONTEXT_EDIT_ID, Menu.NONE, getMainActivity().getString( getStringId(EStringIDs.EMENU_CTX_EDIT) )).setOnMenuItemClickListener( this );
		// Delete is offered unless the Facebook feature is on and the contact is Facebook-only or
		// could not be read.
		if(!mIsFacebookEnabled || (info != null && !info.isFacebookOnly()))
			menu.add(0, CONTEXT_DELETE_ID, Menu.NONE, getMainActivity().getString( getStringId(EStringIDs.EMENU_CTX_DEL) )).setOnMenuItemClickListener( this );	
		
		if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps)) {

		    // SMS needs the IMPS app feature, the SMS setting, a non-Facebook-only contact and at
		    // least one active SIP account with SMS enabled. IM instead needs IM presence and a
		    // non-empty extension.
		    if (mSettingsUICtrl.getBool(ESetting.Sms) &&
		        (!mIsFacebookEnabled || (info != null && !info.isFacebookOnly())) &&
		        !getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty() ) {
		        menu.add(0, CONTEXT_SEND_SMS_ID, Menu.NONE, getMainActivity().getString( getStringId(EStringIDs.EMENU_CTX_SEND_SMS) )).setOnMenuItemClickListener( this );
		    }

		    if (mSettingsUICtrl.getBool(ESetting.ImPresence) &&
		        (!mIsFacebookEnabled ||(info != null && !info.isFacebookOnly())) &&
		        info != null &&
		        !TextUtils.isEmpty(info.getExtension()) ) {
		        menu.add(0, CONTEXT_SEND_IM_ID, Menu.NONE, getMainActivity().getString( getStringId(EStringIDs.EMENU_CTX_SEND_IM) )).setOnMenuItemClickListener( this );
		    }
		}

    }
    
    @Override
	protected void onDestroy() {
		
    	if (getMainActivity() != null) {

    		final IContactsUICtrlObserver observableContacts = this;
            // Marks the cursor as not loaded, so a later refreshEmptyView treats the contacts as
            // still loading.
            getContactUICtrl().setCursorLoaded(false);

            getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver( this );
            getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver( observableContacts );
            getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver( this );
            getMainActivity().getUIController().getFacebookContactUICBase().getObservable().detachObserver(this);
            getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver( this );

            // The sync observer is detached under the same setting check that attached it in the
            // constructor.
            if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
            {
                getMainActivity().getUIController().getNabSyncUICBase().getObservable().detachObserver( this );
            }

    	}
    	
    	// Clears the adapter's rows and notifies the list before the base class tears the screen
    	// down.
    	try {
    		if (mCurAdapter != null) {
    			mCurAdapter.emptyList();
    		}
    	} catch (Exception e) {
    		Log.e(LOG_TAG, "caught exception #11");
    		throw new RuntimeException(e);
    	}
    	
    	super.onDestroy();
	}
    
    @Override
	public void onFacebookFriendListChanged() {
		//Update contacts screen when FB friend list changed.
		getContactUICtrl().updateContactsInBackground();
		
	}
	
    /**
     * Invoked when a contact list item is clicked. Shows the view contact screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	// The friend-list block only logs each friend's fields and presence status. It does not
    	// affect which screen opens. A controller exception while reading stops the logging but
    	// not the click handling.
    	if(mSettingsUICtrl.genbandEnabled()){
    		final IGenbandContactUICtrlEvents genbandUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
    		
    		String appString = ">>>>>>> Friend list state:";
    		
    		try {
    		    for(int whichList = 0; whichList < genbandUICtrl.getListSize(true); ++whichList)
    		    {
    		        GenbandContactDataObject item = genbandUICtrl.getContactItem(whichList, true);
    		        
    		        appString += "\n" + item.getFirstName() + ":" + item.getLastName()+ ":" + item.getName() + ":" + item.getPrimaryContact() + ":" + item.getType() +
    		                (item.getPresence() != null && item.getPresence().getStatus() != null ? ":" + item.getPresence().getStatus().getString() : ":null");   
    		    }
    		    Log.d(LOG_TAG, appString);
    		} catch(GenbandException ge){
    		    Log.e(LOG_TAG, ge.getMessage());
    		}
    		
    	}
    	// The tapped contact is handed to the contacts controller. Then the details screen opens
    	// in friend-list mode on the GBAllContacts screen and in regular mode elsewhere. After
    	// that the search box is cleared and the keyboard hidden.
    	ContactFullInfo info = getContactFB(position);
    	getContactUICtrl().setContactForScreens(info);
    	if(getScreen() == EScreen.GBAllContacts)
        {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Genband));            
        }
        else
        {
            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
        }

        if (mSearchEdit != null) {
            mSearchEdit.setText( "" ); 
        }
        
        getMainActivity().forceHideKeyboard();

        // Kept so that onCreate can pass it to repositionList and scroll back to this row.
        mItemIndexSelected = position;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handledKey = false;

        // The search key always moves focus to the search box. The menu key does so only on its
        // first repeat, that is a long press. A first menu press fails that test and falls through
        // into the default branch, which passes it to the base class.
        switch ( keyCode ) {

            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MENU:
                if ( keyCode == KeyEvent.KEYCODE_SEARCH || event.getRepeatCount() == 1 ) {
                    if (mSearchEdit != null) {
                        mSearchEdit.requestFocus();
                    }
                    handledKey = true;
                    break;
                }

            default:

                // Back first clears the controller's filter text, the activity's search and the
                // search box. Only when there is no filter text does it reach the base class and
                // leave the screen.
                if ( keyCode == KeyEvent.KEYCODE_BACK ) {

                    // If still in filter mode, let the "back" key first remove the filter, rather than getting to parent screen
                    if ( !TextUtils.isEmpty( getContactUICtrl().getFilterText() )) {

                        getContactUICtrl().setFilterText( "" );
                        getMainActivity().searchContacts( "" );

                        if (mSearchEdit != null) {
                            mSearchEdit.setText( "" );
                        }
                        handledKey = true;

                    } else {
                        handledKey = super.onKeyDown(keyCode, event);
                    }

                } else {
                    handledKey = super.onKeyDown(keyCode, event);
                }
                break;
        }

        return handledKey;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	
    	boolean handled = false;
        // The menu info's position counts the spacer header. It is used as it is for getContactFB
        // and mItemIndexSelected and reduced by one for the delete dialog. A failure while reading
        // the contact is rethrown unchecked.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = menuInfo.position;
        int id = -1;
        ContactFullInfo info;
        
        try {
			
        	info = getContactFB(index);
			mItemIndexSelected = index;

			id = -1;
			
			if (info != null) {
				id = info.getId();
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #19" );
			throw new RuntimeException(e);
		}
			
		switch ( item.getItemId() ) {
			
			case CONTEXT_EDIT_ID:
				getContactUICtrl().setContactForScreens(info);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
				mItemIndexSelected = index;
				handled = true;
				break;

			case CONTEXT_VIEW_ID:
                
			    getContactUICtrl().setContactForScreens(info);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
				mItemIndexSelected = index;
				handled = true;
				break;
			
			case CONTEXT_DELETE_ID:
				// index-1 turns the list position into the row's position in mCurAdapter by
				// removing the spacer header.
				AlertDialog deleteDialog = createDeleteContactDialog(id, index-1);
                deleteDialog.show();
                handled = true;
				break;
				
			case CONTEXT_SEND_IM_ID:
			    
			    // The contact's own account is used when it is registered and has IM presence.
			    // Otherwise, if the contact has a domain, the first active IM account for that
			    // domain replaces it. Without a usable account, or without an extension, a toast
			    // explains why no conversation opened.
			    if ( info != null ) {
                    
			        Account contactAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount( info.getAccountId() );
			        
                    if ( ( contactAccount == null || !contactAccount.isRegistered() || !contactAccount.getIsIMPresence() ) && info.getDomain() != null ) {

                        IAccountsUiCtrlActions accountCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
                        List<Account> activeImAccounts = accountCtrl.getActiveImAccountsForDomain( info.getDomain() );
                      
                        if ( activeImAccounts.size() != 0 ) {
                            contactAccount = activeImAccounts.get( 0 );
                        }
                    }
			        
                    if ( contactAccount != null && contactAccount.isRegistered() && contactAccount.getIsIMPresence() ) {
                    
	                    String extensionWithDomain = info.getExtensionWithDomain();
	                    String displayName = info.getDisplayNameForUI();
	                    
	                    // The session is started from the chosen account's nickname to the
	                    // contact's extension with its domain. It is stored as the last IM session
	                    // before the conversation screen is shown.
	                    if ( !TextUtils.isEmpty( extensionWithDomain )) {
	                        ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession( 
	                                contactAccount.getNickname(), extensionWithDomain, ImSession.ESessionType.eIM );
	                        session.setNickname( displayName );
	                        session.setContactId( info.getId() );
	                        getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession( session );                                    
	                        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	                        
	                    } else {
	                        CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
	                    }
                    } else {
                        CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                    }
                }
			    
			    handled = true;
			    break;
			    
			case CONTEXT_SEND_SMS_ID:
			    
			    // Uses the primary account whatever account the contact belongs to. The session's
			    // remote is a fixed marker string, not a contact address, and the contact is tied
			    // to the session through setContactId. A null session is skipped without a
			    // message, but the item is still reported as handled.
			    mContactIdSelected = id;
			    
			    Account defaultSipAcc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();

			    if(defaultSipAcc != null && defaultSipAcc.isRegistered()){

			        String nick = defaultSipAcc.getNickname();
			        final ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession( nick, "#SMS_SESSION#", ImSession.ESessionType.eSMS );

			        if (session != null) {
			            
			            String displayName = getContactUICtrl().getDisplayName( mContactIdSelected );
			            session.setContactId( mContactIdSelected );
			            session.setNickname( displayName );
			            getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession( session );
			            getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
			        }
			        
			    } else {
		            CustomToast.makeCustText(getMainActivity(), LocalString.getStr( R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT ).show();
			    }
			    
                handled = true;
			    break;
				
		}
		return handled;
	}
    
    /**
     * 	Called when options menu icon is clicked
     */
    @Override
    protected boolean onOptionsItemSelected( MenuItem item ) {

        // The search item is reported as handled even when its feature is off and nothing happens.
        EMenuOptionIDs menuOpt = getMenu( item.getItemId() );
        boolean bHandled = false;
        
        switch ( menuOpt ) {

            case ESearchContact:

                if(mSettingsUICtrl.genbandEnabled()){
                	getContactUICtrl().searchContactActivity(getMainActivity());
                }
                bHandled = true;
                break;

            default:
                bHandled = super.onOptionsItemSelected( item );
                break;

        }
        return bHandled;
    }
    
    @Override
    public void onSettingsChanged(Set<ESetting> aChanged) {
        
        // The tab row is re-evaluated on any settings change. Rows are redrawn only when IM
        // presence changed, because getView reads that setting when it decides whether to show
        // presence icons.
        _showHideBuddyList();
        
        if (aChanged.contains( ESetting.ImPresence )) {
			mCurAdapter.notifyDataSetChanged();
		}
    }

    @Override
    protected void onStart() {

        super.onStart();

        _showHideBuddyList();
        
        // Fonts are applied to the whole screen and then again to the letter bar with the other
        // flag value.
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
        Utils.applyFontsToAllChildViews(mContactListIndex, false);
        
        // The empty view is attached to the list here, so the list widget shows it when the
        // adapter has no rows.
        mContactList.setEmptyView( mEmptyView );
        
        if ( getSearchEdit() != null && getSearchEdit().getText() != null ) {
        	// Only the length is updated; mFilter keeps its old text. The next filter pass
        	// compares the first mFilterSize characters of its text with mFilter.
        	mFilterSize = getSearchEdit().getText().length();
        }
    }
    
    @Override
    protected void onStop() {
    	
    	// Drops every pending letter-bar rebuild, so none of them runs while the screen is
    	// stopped.
    	mUiThread.removeCallbacksAndMessages(null);
    	super.onStop();
    }
    
    public void onSyncComplete(boolean isSuccess, String error)
    {
        // The button is re-enabled and its busy animation stopped for every sync. The failure
        // dialog appears only for a failed sync started from this screen, with error appended in
        // parentheses under the description. The flag is reset in both cases.
        mSyncContactsBtn.setEnabled(true);
        mSyncContactsBtn.clearAnimation();
        
        if(mContactSyncStarted && !isSuccess)
        {
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getMainActivity());
            dlgBuilder.setTitle(LocalString.getStr(R.string.tNabSyncFailedDlgTitle))
                      .setMessage(LocalString.getStr(R.string.tNabSyncFailedDlgDescr) + "\n(" + error + ")")
                      .setCancelable(true)
                      .setPositiveButton(LocalString.getStr(R.string.tOk), null);
            dlgBuilder.create();
            dlgBuilder.show();
        }
        mContactSyncStarted = false;
    }
    
    public void onSyncStarted()
    {
        // The button is disabled and given a constant 50% alpha, kept by setFillAfter, plus an
        // endlessly repeating rotation. This lasts until onSyncComplete clears the animation.
        // AnimationSet(false) lets each animation keep its own interpolator.
        mSyncContactsBtn.setEnabled(false);
        
        final AnimationSet set = new AnimationSet(false);
        final AlphaAnimation anim = new AlphaAnimation(0.5f, 0.5f);
        anim.setFillAfter(true);
        set.addAnimation(anim);
        
        final Animation rotateAnim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        set.addAnimation(rotateAnim);
        
        mSyncContactsBtn.startAnimation(set);
    }
    
    @Override
    protected void recolorTabs() {
        super.recolorTabs();

        ViewGroup controlButtonsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.contact_screen_linear_layout_buttons);
        // Colours the whole row of tab buttons by id, including tabs that a subclass may hide.
        ColoringHelper.colorTabsRow(new int[] {R.id.b_contacts_screen_switch_to_contacts, R.id.b_contacts_screen_switch_to_buddies,
                R.id.b_contacts_screen_switch_to_broadworks, R.id.b_contacts_screen_switch_to_genband_friends,
                R.id.b_contacts_screen_switch_to_genband_directory, R.id.b_contacts_screen_switch_to_ldap}, controlButtonsLayout);
    }
    
	protected void refreshEmptyView() {
        
        Log.d(LOG_TAG, "refreshEmptyView() called");
        
        // While the cursor is still loading, the empty text and the search bar are hidden, and the
        // spinner appears only when there are no rows yet.
        if ( !getContactUICtrl().isCursorLoaded() ) { // Still loading cursor;
        	mEmptyView.setVisibility( View.GONE );
            mEmptyView.setText( "" );
            mSearchView.setVisibility( View.GONE );
            
            if ( mCurAdapter.getCount() < 1 ) {        			
                mProgress.setVisibility( View.VISIBLE );
            }

        } else { // done loading

            String filter     = "";
            if (mSearchEdit != null)
                filter = mSearchEdit.getText().toString().trim();

            // Once loading is done, the empty text names either no matches (when there is search
            // text) or no contacts. It is visible only with zero rows. The search bar then stays
            // visible only when there is search text, so the user can still clear it.
            if ( !filter.isEmpty() ) {

                mEmptyView.setText( R.string.cl_warning_no_matches );

            } else {

                mEmptyView.setText( R.string.cl_warning_no_contacts );
            }

            mProgress.setVisibility( View.GONE );

            if ( mCurAdapter.getCount() > 0 ) {
                
                mEmptyView.setVisibility( View.GONE );
                mSearchView.setVisibility( View.VISIBLE );

            } else {

                mEmptyView.setVisibility( View.VISIBLE );
                mSearchView.setVisibility( filter.isEmpty() ? View.GONE : View.VISIBLE );
            }
        }
    }
    
	/**
	 * Called from ContactsFilter.publishResults after each filter pass. The helpers are created
	 * once and reused. The letter-bar rebuild is posted on every call, so several calls within 500
	 * ms post several rebuilds, each of which clears the bar first.
	 */
	public void refreshGUIIndexer() {
		
		// Sets up the search and refresh bar handlers and the list index bar
		if ( mSearchHandler == null && getMainActivity() != null) {
			mSearchHandler = new SearchControlHandler( mSearchView, mContactList, getMainActivity() );
		}
		
		if ( mRefreshBarHandler == null && mRefreshView != null ) {
			mRefreshBarHandler = new RefreshBarHandler( mRefreshView, mContactList, getMainActivity() );
		}
		
        // Make the letters-bar appear if needed
        if(Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1 )
        {
            mContactListIndex.setVisibility(View.VISIBLE);
            mUiThread.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setupIndexLetters();
                }
            }, 500);
        }
	}
	
	/**
	 * Asks the controller for a fresh load with no existing cursor and, when the Facebook feature
	 * is on, all Facebook friends through an empty filter. Then it clears the search box and gives
	 * focus to the list.
	 */
	public void refreshList() {
		
		 try {
			 	if(mIsFacebookEnabled){
					Map<String, FacebookContactDataObject> fbContacts = mFacebookContactEvents.getFilteredFbFriends("");
					mCurAdapter.requestContactsUpdate(null, fbContacts);
				}else{
					mCurAdapter.requestContactsUpdate(null, null);
				}
	            
	            refreshEmptyView();
	            
	        } catch (Exception e) {
	            Log.e(LOG_TAG, "caught exception #13");
	            throw new RuntimeException(e);
	        }

	        
	        mContactList.requestFocus();
	        
	        if (mSearchEdit != null) {
	            mSearchEdit.setText( "" );
	        }
	}
	
	public void repositionList(final int newLocation) {
        Log.d(LOG_TAG, "rePosition() - " + newLocation);
        // Ignores -1 and any position at or past the list adapter's count. That count includes the
        // spacer header once it has been added.
        if (mContactList != null && mContactList.getAdapter() != null && newLocation > -1 && newLocation < mContactList.getAdapter().getCount()) {
            mContactList.setSelection( newLocation );
        }
    }
	
	/**
	 * Left empty on this screen. searchContactsGlobal is the method that puts text into the search
	 * box.
	 */
	@Override
	public void searchContacts(CharSequence aSearchTxt) {
	}
	
	/**
	 * Puts the text into the search box with the cursor at its end. Filtering then follows from
	 * the search box's own handling of its text.
	 */
	public void searchContactsGlobal(CharSequence aSearchTxt) {
		
		if (mSearchEdit != null) {
            mSearchEdit.setText( aSearchTxt );
            mSearchEdit.setSelection( aSearchTxt.length() );
		}
	}
	
	public void setReloadPhotos(boolean iReloadPhotos) {
		
        Log.d(LOG_TAG, "reloadPhotos: " + iReloadPhotos);
        mCurAdapter.setReloadPhotos( iReloadPhotos );
    }
    
	/**
	 * Keeps its own copy of contacts in mContacts, a map from letter to first position, sorted
	 * section letters and the hits of the last filter pass. refreshData and refillList replace
	 * mContacts from the controller, the filter replaces it with its hits, and getView reads it.
	 * The class is static, so it reaches the screen only through mScreen.
	 */
	protected static class BriaContactsListAdapter extends BaseAdapter implements Filterable, SectionIndexer {

	    private LayoutInflater                          mInflater;
	    private IFacebookContactUICtrlEvents            mFacebookUiController;
	    private IContactsUICtrlEvents                   mContactsUiController;
	    private ISettingsUiCtrlActions                  mSettingsUICtrl;
	    private MainActivity                            mMainAct;
	    private IContactDiscoveryCtrlActions            mDiscoveryController;
        private List<ContactData>                       mContacts;
        private Drawable                                mDefaultPhoto;
        /**
         * Maps an upper-cased first letter, or # for anything that is not a letter, to the adapter
         * position of the first contact with it. refreshIndexer rebuilds it from mContacts.
         */
        private Map<String, Integer>                    mIndexer;                                      
        /**
         * Sorted keys of mIndexer. The same array is returned by getSections and drawn in the
         * letter bar.
         */
        private String[]                                mSections;
        private ContactsFilter                          mContactsFilter;
        /**
         * Hits of the last published filter pass, keyed by contact id. It stays null until the
         * first publish.
         */
        private HashMap<Integer, ContactData>           mSearchResults              = null;
        /**
         * Hits of the last published filter pass in list order. It is volatile because
         * performFiltering reads it on the filter's worker thread while publishResults writes it
         * on the UI thread.
         */
        private volatile ArrayList<ContactData>         mSearchList                 = null;
        private ContactScreen                           mScreen;
        /**
         * One-shot flag set by setReloadPhotos. getView uses it for the next row it draws and then
         * clears it.
         */
        private boolean                                 mReloadPhotos               = false;
        private boolean                                 mImpsEnabled                = false;
        
	    public BriaContactsListAdapter(Context context, ContactScreen screen) {

	        mInflater                                       = LayoutInflater.from( context );
	        mMainAct                                        = (MainActivity) context;
	        mScreen                                         = screen;
	        mFacebookUiController                           = mMainAct.getUIController().getFacebookContactUICBase().getUICtrlEvents();
	        mContactsUiController                           = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
	        mSettingsUICtrl                                 = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
	        // The discovery controller is taken from the running service instance. getView asks it
	        // whether each contact should show the discovery icon.
	        mDiscoveryController                            = BriaVoipService.Instance().GetController().getContactDiscoveryCtrl().getEvents();
	        
            mContacts                                       = new ArrayList<ContactData>();
            mIndexer                                        = new HashMap<String, Integer>();
            mSections                                       = new String[0];
            mDefaultPhoto                                   = mMainAct.getResources().getDrawable( getResourceID( ERscIDs.EDefaultPhoto ) );
            mImpsEnabled                                    = mSettingsUICtrl.getBool(ESetting.FeatureImps) && mSettingsUICtrl.getBool(ESetting.ImPresence);
            
            if(mContactsUiController.getContacts() != null) {
            	Log.d("LOG_TAG", "konstruktor: " + mContactsUiController.getContacts().size());
	        }
	    }
	    
	    public void emptyList() {
            
            mContacts.clear();
            notifyDataSetChanged();
        }
	    
	    /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
	    @Override
	    public int getCount() {

	        // A null list counts as zero rows.
	        return mContacts != null ? mContacts.size() : 0;
	    }
	    
	    /* (non-Javadoc)
         * @see android.widget.Filterable#getFilter()
         */
	    @Override
	    public Filter getFilter() {
	        
	        if ( mContactsFilter == null ) {
	            mContactsFilter = new ContactsFilter();
	        }
	        
	      return mContactsFilter;
	    }

	    /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
	    @Override
	    public Object getItem(int position) {

	        return mContacts != null ? mContacts.get(position) : null;
	    }

	    /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
	    @Override
	    public long getItemId(int position) {

	        return position;
	    }

	    public int getListPositionForSection(String section) {

            // A letter missing from the index gives -1, which setupIndexLetters' click handler
            // treats as "do not move".
            return mIndexer.containsKey( "" + section ) ? mIndexer.get( section ) : -1;
        }
	    
	    /**
         * Returns the list position of the first contact in the given section,
         * or the last list position if the section index is out of range.
         */
        @Override
        public int getPositionForSection(int section) {

            // Example: with sections {#, A, M} and 10 rows, section 1 gives the first A row and
            // section 3 gives 9. A section whose letter has no entry in mIndexer cannot happen
            // here, since mSections is built from its keys.
            return section > mSections.length - 1 ? mContacts.size() - 1 : mIndexer.get( mSections[ section ] );
        }
	    
	    public HashMap<Integer, ContactData> getSearchResults() {
	    
	        return mSearchResults;
	    }
	    
	    
	    /* (non-Javadoc)
         * @see android.widget.SectionIndexer#getSectionForPosition(int)
         */
	    @Override
	    public int getSectionForPosition(int position) {

	        return 1;
	    }
	    
	    /**
         * This method returns a reference to the array of section letters.
         * @return
         */
	    @Override
	    public Object[] getSections() {

	        return mSections;
	    }
	    
	    /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, View, ViewGroup)
         */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	       
	        ViewHolder holder                    = null;
	        // Each call asks the controller to load photos for position, with the forced variant
	        // once after setReloadPhotos(true). Rows reuse the ViewHolder stored as the view's
	        // tag. Names follow the display-order setting. Presence appears only with IM presence
	        // on and a known status. Facebook rows use the friend's avatar and show the badge.
	        // Other rows use the cached photo, or the default photo while an async load fills it
	        // in.
	        ContactData conData                  = mContacts.get(position);
	        boolean drawableSet         = false;  
	        Bitmap photo                = null;
	                                    
	        if ( conData == null) {
	            Log.d(LOG_TAG,"conData is null cannot get Contact in position: " + position);
	        } else {
	                                    
                // The flag is cleared after one use, so only the first row drawn after a letter
                // jump forces a reload.
                if(mReloadPhotos) {
                    mContactsUiController.loadPhotos(position, true);
                    mReloadPhotos = false;
                } else {
                    mContactsUiController.loadPhotos(position);
                }
                
                if ( convertView == null ) {
                    
                    // inflate the layout
                    convertView = mInflater.inflate( getResourceID( ERscIDs.EListLayout ), null );
                    
                    // new holder
                    holder = new ViewHolder();
                    holder.photo = (ImageView) convertView.findViewById( ContactScreen.getResourceID( ERscIDs.EContactImage ) );
                    holder.firstName = (TextView) convertView.findViewById( ContactScreen.getResourceID( ERscIDs.EContactFirstName ) );
                    holder.lastName = (TextView) convertView.findViewById( ContactScreen.getResourceID( ERscIDs.EContactLastName ) );
                    holder.photoFacebookIcon = (ImageView) convertView.findViewById( ContactScreen.getResourceID( ERscIDs.EFacebookImageIcon ) );
                    holder.presence = (ImageView) convertView.findViewById( ContactScreen.getResourceID( ERscIDs.EContactPresenceImage ) );
                    holder.buddyNote = (TextView) convertView.findViewById( ContactScreen.getResourceID( ERscIDs.EBuddyNote ) );
                    holder.community = (ImageView) convertView.findViewById( R.id.cl_community_iv );
                    holder.discovery = (ImageView) convertView.findViewById( R.id.cl_discovery );
                    
                    convertView.setTag( holder );
                    
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                
                // Check whether we are to show The first name or the last name first.
                String fName = conData.getFirstName();
                String lName = conData.getLastName();
                
                // Show the first name first.
                if ( holder != null && mSettingsUICtrl.getInt( ESetting.ContactDisplayOrder ) == 1 ) {
                    
                    if (fName != null && !fName.isEmpty()) {
                        
                        holder.firstName.setText( fName );
                        holder.firstName.setVisibility( View.VISIBLE );
                        
                    } else {
                        holder.firstName.setVisibility( View.GONE );
                    }
                    
                    if (lName != null && !lName.isEmpty()) {

                        holder.lastName.setText( lName );
                        holder.lastName.setVisibility( View.VISIBLE );
                        
                    } else {
                        holder.lastName.setVisibility( View.GONE );
                    }
                    
                // Show the last name first.
                }
                else if (holder != null) {
                    
                    if (lName != null && !lName.isEmpty()) {

                        if (fName != null && !fName.isEmpty()) {
                            holder.firstName.setText( lName + "," );
                        } else {
                            holder.firstName.setText( lName );
                        }

                        holder.firstName.setVisibility( View.VISIBLE );

                    } else {
                            holder.firstName.setVisibility( View.GONE );
                        }

                        if (fName != null && !fName.isEmpty()) {

                            holder.lastName.setText( fName );
                            holder.lastName.setVisibility( View.VISIBLE );

                    } else {
                        holder.lastName.setVisibility( View.GONE );
                    }
                    
                    
                }
                
                if (holder != null && mSettingsUICtrl.getBool(ESetting.ImPresence)) {
                    
                    // Presence is looked up by contact id on every draw, so onBuddyListUpdated
                    // only needs to redraw the rows to show new states.
                    Presence presence = mContactsUiController.getPresence(conData.getId());
                    
                    if ( presence != null && presence.getStatus() != null) {
                        
                        holder.presence.setImageDrawable( presence.getStatus().getIcon() );
                        holder.buddyNote.setText( presence.getPresenceNote() );
                        holder.presence.setVisibility( View.VISIBLE );
                        holder.buddyNote.setVisibility( View.VISIBLE );
                        
                    } else {
                        holder.presence.setVisibility( View.GONE );
                        holder.buddyNote.setVisibility( View.GONE );
                    }
                    
                } else if (holder != null) {
                    holder.presence.setVisibility( View.GONE );
                    holder.buddyNote.setVisibility( View.GONE );
                }
                
                //appling the Facebook case.
                if(!conData.isFacebookOnly() && !conData.isFacebookMerged()){
                // drawableSet is true only when the row has a photo that is not cached yet. In
                // that case the default photo is shown at once and getPhotoAsync is asked to fill
                // the ImageView later.
                drawableSet = holder != null && (photo = conData.getCachedPhoto()) == null && conData.getHasPhoto() ? true : false;
                
                if ( drawableSet ) {
                    
                    holder.photo.setImageDrawable( mDefaultPhoto );
                    conData.getPhotoAsync( holder.photo );
                }
                if ( holder != null ) {
                    holder.photoFacebookIcon.setVisibility( View.GONE );
                }
	            }else{
	            	// Facebook-only and merged rows take the friend's avatar by uid, and
	            	// drawableSet stays false for them.
	            	photo = mFacebookUiController.getFacebookAvatarByUid(conData.getFacebookUid());
	            	if ( holder != null ) {
	            	    holder.photoFacebookIcon.setVisibility( View.VISIBLE );
	            	}
	            }
                
	            // set photo if any
                if ( holder != null && photo != null ) {
                    holder.photo.setImageBitmap( photo );
                    
                } else if ( holder != null && !drawableSet ) { // setImageDrawable already called otherwise
                    holder.photo.setImageDrawable( mDefaultPhoto );
                }
                
                // The discovery icon is set to visible or gone on every draw, so a recycled view
                // never keeps another row's icon.
                if ( holder != null && mDiscoveryController.isDiscoveryContact( conData.getId() ) ) {
                    holder.discovery.setVisibility( View.VISIBLE );
                } else if (holder != null) {
                    holder.discovery.setVisibility( View.GONE );
                }

                if ( holder != null ) {
                    // The first-name view gets the thin font with true and the last-name view with
                    // false, whichever name the display order has put in each.
                    Utils.forceThinFont(holder.firstName, true);
                    Utils.forceThinFont(holder.lastName, false);
                }
            }
	        return convertView;
	    }
	    
	    /**
	     * Replaces the rows with the controller's current contacts but does not rebuild the letter
	     * index, unlike refreshData. onContactListChanged relies on the filter pass that follows,
	     * whose publishResults rebuilds it.
	     */
	    public void refillList() {

            Log.d(LOG_TAG, "refillList() Called");
            if (mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "before refillList: " + mContactsUiController.getContacts().size());  
            }
            if (mContacts != null) {
                mContacts.clear();
            }
            mContacts = new ArrayList<ContactData>();
            Collection<? extends ContactData> contacts = mContactsUiController.getContacts();

            Log.d(LOG_TAG, "contacts.size: " + (contacts == null ? 0 : contacts.size()));
            if (mContactsUiController.getContacts() != null) {
                mContacts.addAll(contacts);
                Log.d("LOG_TAG", "after refillList: " + mContactsUiController.getContacts().size());
            }
            Log.d(LOG_TAG, "notifyDataSetChanged called");
            notifyDataSetChanged();
            Log.d(LOG_TAG, "refillList finished");

        }
	    
        /**
         * Same copy as refillList, plus refreshIndexer so that the letters and positions match the
         * new rows before the list is notified.
         */
        public void refreshData() {
            
            Log.d( LOG_TAG, "refreshData() Called" );
            if(mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "refreshData: " + mContactsUiController.getContacts().size());  
            }
            if( mContacts != null )
                mContacts.clear();
            
            mContacts             = new ArrayList<ContactData>();
            Collection<? extends ContactData> contacts         = mContactsUiController.getContacts();
            
            if(contacts != null){
                Log.d(LOG_TAG, "contacts.size: " + contacts.size());
                mContacts.addAll(contacts);
            }
            
            if(mContactsUiController.getContacts() != null) {
                Log.d("LOG_TAG", "after refreshData: " + mContactsUiController.getContacts().size());
            }
            
            refreshIndexer();
            
            notifyDataSetChanged();
        }

        public void refreshIndexer() {
            
            // Rows are scanned in order and only the first position of each key is kept. The
            // positions therefore point to the start of each letter only when rows are grouped by
            // display name. Example: names "bob", "42", "Bea" give B→0 and #→1, Bea adds nothing,
            // and sorting gives sections [#, B]. Null or empty display names are skipped.
            mIndexer = new HashMap<String, Integer>();
            int size = mContacts.size();
            
            for ( int i = 0; i < size; i++ ) {

                ContactData cD = mContacts.get( i );
                
                //Caveat: If name of the contact starts with anything
                // else but a letter, add it to the # marked sections.
                if (cD != null && cD.getDisplayName() != null && cD.getDisplayName().length() != 0) {

                    char c = cD.getDisplayName().charAt( 0 );
                    
                    if (! Character.isLetter( c )) {
                        c = '#';
                    }

                    // Keep the position of the first contact of each section
                    String sectionKey = new String( "" + c ).toUpperCase( Locale.getDefault() );
                    if (!mIndexer.containsKey( sectionKey )) {
                        mIndexer.put( sectionKey, i );
                    }
                }
            }

            // Now get the keys, and sort them:
            Set<String> sectionLetters = mIndexer.keySet();

            // Create a list from the set to sort
            ArrayList<String> sectionList = new ArrayList<String>( sectionLetters );
            // Natural String order puts "#" before the letters, so the # section comes first in
            // the bar.
            Collections.sort( sectionList );

            mSections = new String[ sectionList.size() ];
            mSections = sectionList.toArray( mSections );
        }
        
        /**
         * Only indices below the current hit count are removed. mSearchList must have been set by
         * at least one publish before this is called.
         */
        public void removeFromSearchResults(int iIndex) {
            
            if(iIndex < mSearchList.size()) {
                mSearchList.remove(iIndex);
            }
        }

        /**
         * Request latest version of addressbook and set in result filter.
         */
        public void requestContactsUpdate(Cursor existingCursor, Map<String, FacebookContactDataObject> fbContact)
        {
            // The all-sent flag is cleared first, so onContactsLoaded keeps the letter bar hidden
            // until the controller reports all contacts sent again.
            mContactsUiController.setAllContactSentToUI(false);
            mContactsUiController.requestContactsUpdate(existingCursor, fbContact);
        }
        
        public void setReloadPhotos(boolean iReloadPhotos) {
            mReloadPhotos = iReloadPhotos;
        }
        
        /**
         * performFiltering runs on the filter's worker thread and publishResults on the UI thread,
         * as in any Filter. Each published pass replaces the adapter's rows with its hits.
         */
        class ContactsFilter extends Filter {
            
            private boolean isFiltering = false;

            @SuppressWarnings("unchecked")
            @Override               
            protected FilterResults performFiltering(CharSequence filter) {
                
                FilterResults results = new FilterResults();
                // isFiltering is true only during a scan. publishResults skips its work while it
                // is true, that is, while another scan is running.
                isFiltering = true;
                
                // Null or empty text returns every contact the controller holds.
                if (filter == null || filter.length() == 0) {
                    
                    Collection<? extends ContactData> contacts = mContactsUiController.getContacts();
                    Log.d(LOG_TAG, "contacts.size: " + contacts.size());
                    results.values = contacts;
                    results.count  = contacts.size();
                    
                } else {
                    
                    List<ContactData> searchResults = new ArrayList<ContactData>();                      
                    Collection<? extends ContactData> contacts = new ArrayList<ContactData>();
                    
                    // A text that repeats or extends the last filter scans the last hits again.
                    // mFilter and mFilterSize are static, so this cache is shared by every
                    // ContactScreen instance.
                    if (mSearchList != null && ContactScreen.mFilterSize <= (filter.length()) 
                            && filter.subSequence( 0, ContactScreen.mFilterSize ).equals( ContactScreen.mFilter )) {
                        contacts = mSearchList;
                        
                    } else {
                        contacts = mContactsUiController.getContacts();
                    }

                    Log.d(LOG_TAG, "contacts.size: " + contacts.size());
                    // Example: after "an", the text "ann" has size 2 ≤ 3 and its prefix "an"
                    // matches, so only the previous hits are scanned. Changing it to "bn" fails
                    // the prefix check, and all contacts are scanned. The cache is only as fresh
                    // as mSearchList, which only publishResults sets.
                    ContactScreen.mFilterSize = filter.length();
                    ContactScreen.mFilter = filter;
                    
                    for (ContactData contact : contacts) {

                        // Case-insensitive substring test on the display name, then the first
                        // name, then the last name. It stops at the first field that matches, so
                        // each contact is added at most once per pass.
                        if(contact.getDisplayName() != null && contact.getDisplayName().toUpperCase(Locale.getDefault()).contains( filter.toString().toUpperCase(Locale.getDefault()) ) ) {
                            searchResults.add(contact);
                            
                        } else if (contact.getFirstName() != null && contact.getFirstName().toUpperCase(Locale.getDefault()).contains( filter.toString().toUpperCase(Locale.getDefault()) ) ) {
                            searchResults.add(contact);
                            
                        } else if (contact.getLastName() != null && contact.getLastName().toUpperCase(Locale.getDefault()).contains( filter.toString().toUpperCase(Locale.getDefault()) ) ) {
                            searchResults.add(contact);
                        }
                    }
                    results.values = searchResults;
                    results.count  = searchResults.size();
                }
                isFiltering = false;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if (!isFiltering) {
                    List<ContactData> searchResults = (List<ContactData>) results.values;

                    Log.d(LOG_TAG, "results.count: " + results.count);
                    if(mSearchResults != null)
                        mSearchResults.clear();
                    else
                        mSearchResults = new HashMap<Integer, ContactData>();

                    ArrayList<ContactData> searchList = new ArrayList<ContactData>();
                    
                    // Hits are stored both by id and in list order. mSearchList is then replaced
                    // as a whole, so a worker-thread scan never sees a half-built list.
                    for (ContactData contact : searchResults) {
                        mSearchResults.put(contact.getId(), contact);
                        searchList.add(contact);
                    }
                    mSearchList = searchList;
                    
                    if(mContacts != null)
                        mContacts.clear();
                    else
                        mContacts = new ArrayList<ContactData>();

                    // The hits replace mContacts, so the list shows only them, and positions in
                    // getItem and getView refer to the filtered rows.
                    mContacts.addAll(searchResults);
                    
                    // The letter index is rebuilt from the hits. The screen then rebuilds its
                    // letter bar and empty view to match before and after the list is notified.
                    refreshIndexer();
                    mScreen.refreshGUIIndexer();
                    
                    notifyDataSetChanged();
                    mScreen.refreshEmptyView();
                }
            }
        }
        
        /**
         * Caches a row's child views in the row's tag, so getView only looks them up when it
         * inflates a new row.
         */
        static class ViewHolder {
        
            public ImageView photo;
            public TextView firstName;
            public TextView lastName;
            public ImageView presence;
            public TextView buddyNote;
            public ImageView community;
            public ImageView discovery;
            public ImageView photoFacebookIcon;
        }
    }

	/**
	 * Logical names that getResourceID translates into R ids. ENone maps to -1.
	 */
	protected static enum ERscIDs {
		
		ENone,
		EDefaultPhoto,
		EListLayout,
	    EContactImage,
	    EContactListIndex,
	    EContactFirstName,
	    EContactLastName,
	    EListView,
	    EListViewEmpty,
	    EContactsList,
	    EContactPresenceImage,
		EBuddyNote,
        EProgressBar_ID,
        EFacebookIcon,
        EFacebookImageIcon
	}
	
	/**
	 * Only ESearchContact and ENewContact have resource ids in getMenuId, and only ESearchContact
	 * comes back from getMenu.
	 */
	protected static enum EMenuOptionIDs {
		
		ENone,
		ENewContact,
		ESearchContact,
		EGroupCall,
        EClearCallGroup,
        EAutoPresence
	}
	
	/**
	 * Logical string names for getStringId. Values without a case there give -1 and an error log.
	 */
	protected static enum EStringIDs {
		
		ENone,
		EMENU_FILTER,
	    ESUBMENU_BUTTON_CANCEL,
	    ESUBMENU_FILTER_BRIA,
	    ESUBMENU_FILTER_ALL,
        EMENU_NEW,
        EMENU_SEARCH,
		EMENU_GROUP_CALL,
		EMENU_CLEAR_CALL_GROUP,
        EMENU_AUTO_PRESENCE,
        EMENU_CTX_EDIT,
        EMENU_CTX_VIEW,
        EMENU_CTX_CALL,
        EMENU_CTX_HEADER,
        EMENU_CTX_DEL,
        EMENU_CTX_SEND_SMS,
        EMENU_CTX_SEND_IM,
        EMENU_CTX_ADD_BUDDY,
        EMENU_YES,
        EMENU_NO,
        //confirmation strings
        E_ARE_YOU_SURE,
        EPHONE_TYPE_MOBILE,
        EPHONE_TYPE_HOME,
        EPHONE_TYPE_WORK,
        EPHONE_TYPE_MAIN,
        EPHONE_TYPE_OTHER,
        EPHONE_TYPE_CALL,
        EPHONE_TYPE_TRANSFER,
        EMPTY
	}

    /**
     * Row views that subclasses use for presence. createItemViews returns a subtype of this class,
     * and managePresence receives one together with a row position.
     */
    protected class ContactsListItemViews {

        public ImageView presence;
        public TextView buddyNote;

    }
}
