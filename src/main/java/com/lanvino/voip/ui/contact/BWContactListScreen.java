/*
 * Shows the contact list from the BW contact UI controller with an alphabetical index column, an
 * empty-state message, search, and tab buttons that switch to the other contact screens. The
 * constructor attaches the screen as an observer, which onDestroy detaches. It builds the adapter,
 * which also handles item clicks and context menus, then fills the list through
 * onContactListUpdated. onContactListUpdated and onIndicesChanged rebuild the index letters 500 ms
 * later through mUiHandler, and onStop cancels any rebuilds still pending. refreshEmptyView picks
 * the empty text from the adapter count and the current search query.
 */
package com.lanvino.voip.ui.contact;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

/**
 * Screen showing the BroadWorks contact list.
 */
public class BWContactListScreen extends ContactBaseScreen implements View.OnClickListener, IBWContactUICtrlObserver
{
	/**
	 * Holds one TextView per adapter section; setupIndexLetters clears it and refills it.
	 */
	private ViewGroup       mBwFriendsListIndex;
	private ObservableListView mListView;
	private BWContactListScreenListAdapter mBWContactListAdapter;
	private SearchControlHandler mSearchHandler;
	private Button mSwitchToBuddies;
	private Button mSwitchToAllContacts;
	private Button mSwitchToBWContact;
	/**
	 * Created on the thread that builds the screen; it runs the delayed index rebuilds, and onStop
	 * removes all its pending callbacks.
	 */
	private Handler 	mUiHandler;
	private View		mEmptyView;
	
	public BWContactListScreen(MainActivity activity)
	{
		super(activity);
		activity.getUIController().getBWContactUICBase().getObservable().attachObserver(this);
		
		mListView = (ObservableListView) getScreenLayout().findViewById(R.id.lv_bw_contact_screen);		

		// A blank header one list-item high, added as not selectable so tapping it does nothing.
		View v = new View(getMainActivity());
		int height = getMainActivity().getResources().getDimensionPixelSize(R.dimen.detailedListItemHeight);
		v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		mListView.addHeaderView(v, null, false);
		
		mEmptyView = getScreenLayout().findViewById(R.id.tv_bw_cl_empty);
		// The list shows this view whenever the adapter is empty; refreshEmptyView sets its text.
		mListView.setEmptyView(mEmptyView);
		
		mBwFriendsListIndex = (ViewGroup) getScreenLayout().findViewById(R.id.broadworks_list_index);
		
		mUiHandler = new Handler();

		mBWContactListAdapter = new BWContactListScreenListAdapter(activity, this);
		mListView.setAdapter(mBWContactListAdapter);
		mListView.setOnItemClickListener(mBWContactListAdapter);
		mListView.setOnCreateContextMenuListener(mBWContactListAdapter);

		mSwitchToAllContacts = (Button) getScreenLayout().findViewById(R.id.b_switch_to_contacts);
		mSwitchToAllContacts.setBackgroundResource(R.drawable.filter_left);
		mSwitchToAllContacts.setOnClickListener(this);
		
		mSwitchToBuddies = (Button) getScreenLayout().findViewById(R.id.b_bwcontacts_screen_switch_to_buddies);
		mSwitchToBuddies.setBackgroundResource(R.drawable.filter_left);
		mSwitchToBuddies.setOnClickListener(this);
		
		mSwitchToBWContact = (Button) getScreenLayout().findViewById(R.id.b_switch_to_bw_contact);
		// The pressed drawable marks this tab as the current screen; onClick has no branch for it.
		mSwitchToBWContact.setBackgroundResource(R.drawable.btn_filter_right_pressed);
		mSwitchToBWContact.setOnClickListener(this);
		recolorTabs();
		// The add-contact button comes from the base class and may be absent.
		if (mAddContactBtn != null)
			mAddContactBtn.setVisibility(View.GONE);
		
		onContactListUpdated();
	}

	/**
	 * Letter size example: parent height 1000 px and 26 sections give 1000/26 = 38 (integer
	 * division), times 0.7 = 26.6 px, capped at mMaxLetterSize. With no sections the size stays 0
	 * and no letters are added. If one letter throws, the method returns and keeps the letters
	 * already added; any other exception is only printed.
	 */
	private void setupIndexLetters()
	{
		try
		{		
			if (mBWContactListAdapter != null)
			{
				// Remove all previous index letters
				mBwFriendsListIndex.removeAllViews();
				
				// Show new letters
				int height = ((ViewGroup) mListView.getParent()).getHeight();
				// The cast assumes the adapter's sections are a String array.
				String[] letters = (String[]) mBWContactListAdapter.getSections();
				float size = 0;
				if (letters.length != 0)
					size = 0.7f * (height / letters.length);
				
				if (size > mMaxLetterSize) 
					size = mMaxLetterSize;
				
				ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
				if (settingsCtrl == null)
				{
					// Returns after the old letters were removed, so the index is left empty.
					return;
				}
				
				for (int i=0; i<letters.length; ++i)
				{
					try
					{
						TextView text = new TextView(getMainActivity());
						text.setText(letters[i]);
						text.setTextColor(ColoringHelper.convertToColorInt(settingsCtrl.getStr(ESetting.ColorBrandTint)));
						text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						text.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
						// Height 0 with weight 1 gives each letter an equal share of the column
						// height.
						text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
						Utils.applyFontToTextView(text, false);
						
						mBwFriendsListIndex.addView(text);
							
						text.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								TextView selectedLetter = (TextView) v; 
								// A result of -1 means the letter has no list position, so the
								// list does not scroll.
								int listPosition = mBWContactListAdapter.getListPositionForSection(selectedLetter.getText().toString());
								if (listPosition > -1)
								{
									mListView.setSelection(listPosition);
								}
							}
						});
					}
					catch (Exception e)
					{
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	@Override
	protected BaseAdapter getCurrentAdapter()
	{
		return mBWContactListAdapter;
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.bw_contact_screen;
	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.eBWContactListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}
	
	/**
	 * Filters the adapter by the query and updates the empty text to match.
	 */
	public void initSearch(String query)
	{
		mBWContactListAdapter.initSearch(query);
		refreshEmptyView();
	}
	
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		addColorViewMapping(R.id.broadworks_contacts_search_box_layout, null, ESetting.ColorSearchBar);
		addColorViewMapping(R.id.lv_bw_contact_screen, null, ESetting.ColorSelection);
		// The filter row takes the filter-bar color when Utils.isRogersAny() is true and the
		// nav-bar color otherwise.
		if (Utils.isRogersAny())
		{
			addColorViewMapping(R.id.broadworks_contact_list_filters, null, ESetting.ColorFilterBar);
		}
		else
		{
			addColorViewMapping(R.id.broadworks_contact_list_filters, null, ESetting.ColorNavBar);
		}
		addColorViewMapping(R.id.search_cancel, null, ESetting.ColorBrandDefault);
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.b_switch_to_contacts)
		{
			// Both tabs open their screen in the details container in place of this one.
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
		}
		else if(v.getId() == R.id.b_bwcontacts_screen_switch_to_buddies)
		{
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen);
		}
	}
	
	/**
	 * Refills the adapter. If it has items, it creates the search handler once and schedules an
	 * index rebuild; otherwise it clears and hides the index.
	 */
	public void onContactListUpdated()
	{
		refreshEmptyView();
		mBWContactListAdapter.refillList();
		
		if(mBWContactListAdapter.getCount() > 0)
		{
			if (mSearchHandler == null)
			{
				mSearchHandler = new SearchControlHandler(mSearchView, mListView, getMainActivity());
			}

			// Index letters are only shown on API level above 10
			if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				mBwFriendsListIndex.setVisibility(ViewGroup.VISIBLE);
				// Every call posts its own rebuild. Each rebuild clears the old letters first, so
				// the last one to run decides what is shown.
				mUiHandler.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						setupIndexLetters();
					}
				}, 500);
			}
		}
		else
		{
			mBwFriendsListIndex.removeAllViews();
			mBwFriendsListIndex.setVisibility(ViewGroup.GONE);
		}
	}
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
	}
	

	@Override
	protected void onDestroy()
	{
		getMainActivity().getUIController().getBWContactUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Does the same index handling as onContactListUpdated but does not refill the list or refresh
	 * the empty view.
	 */
	public void onIndicesChanged()
	{
		if(mBWContactListAdapter == null || mBWContactListAdapter.getCount() <= 0)
		{
			mBwFriendsListIndex.removeAllViews();
			mBwFriendsListIndex.setVisibility(ViewGroup.GONE);
		}
		else
		{
			if (mSearchHandler == null)
			{
				mSearchHandler = new SearchControlHandler(mSearchView, mListView, getMainActivity());
			}

			// Index letters are only shown on API level above 10
			if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				mBwFriendsListIndex.setVisibility(ViewGroup.VISIBLE);
				mUiHandler.postDelayed(new Runnable()
				{	
					@Override
					public void run()
					{	
						setupIndexLetters();
					}
				}, 500);
			}
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Reports every menu item as handled without acting on it.
		return true;
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState data)
	{
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState data)
	{
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		refreshEmptyView();
	}
	
	@Override
	protected void onStop()
	{
		// Clears the search text so the screen is not left filtered when it is shown again.
		if(mSearchEdit != null)
			mSearchEdit.setText("");
		// A null token removes every pending callback and message, so no index rebuild runs after
		// the screen stops.
		mUiHandler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override 
	protected void recolorTabs()
	{
		// Colors the three tab buttons of the filter row as one group.
		ViewGroup group = (ViewGroup) getScreenLayout().findViewById(R.id.broadworks_contact_list_filters);
		ColoringHelper.colorTabsRow(new int[]{R.id.b_switch_to_contacts, R.id.b_bwcontacts_screen_switch_to_buddies, R.id.b_switch_to_bw_contact}, group);
	}
	
	/**
	 * Example: with no items and a search text of "  bob ", the trimmed query "bob" is not empty,
	 * so the no-matches text is shown; with a blank query the no-contacts text is shown. With any
	 * items the text is cleared and the view is hidden.
	 */
	protected void refreshEmptyView()
	{
		TextView empty = (TextView) mEmptyView;
		String query = "";
		if(mSearchEdit != null)
			query = mSearchEdit.getText().toString().trim();
		
		if(mBWContactListAdapter.getCount() > 0)
		{
			empty.setText("");
			mEmptyView.setVisibility(View.GONE);
		}
		else
		{
			if(!TextUtils.isEmpty(query))
				empty.setText(R.string.cl_warning_no_matches);
			else
				empty.setText(R.string.cl_warning_no_contacts);
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void searchContacts(CharSequence a)
	{
		// A null query is passed as an empty string; the query is trimmed before filtering.
		if (a != null)
		{
			mBWContactListAdapter.initSearch(a.toString().trim());
		}
		else
		{
			mBWContactListAdapter.initSearch("");
		}
		refreshEmptyView();
	}
}
