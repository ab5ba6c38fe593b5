/*
 * Shows the account type selection list by reusing the more-screen layout. The constructor binds
 * an AccountTemplateSelectMoreScreenListAdapter to the list as both adapter and click listener,
 * retitles the header and hides the logout button. onCreate and onRefresh resynchronize the
 * adapter with its data, and onDestroy detaches it from the settings controller. onStart hides the
 * navigation screen while this screen is active, and onStop restores it.
 */
package com.lanvino.voip.ui.more;

import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.solmetro.gd.R;

/**
 * This class represents Select Account Templates Screen.
 * It reuse most of MoreBaseScreen Functional.
 */
public class AccountTemplateSelectMoreScreen extends MoreBaseScreen
{
	private static final String						LOG_TAG			= "AccountTemplateSelectMoreScreen";

	private AccountTemplateSelectMoreScreenListAdapter		mMoreScreenListAdapter;
	/**
	 * This field initializer runs after the MoreBaseScreen constructor returns, so
	 * getScreenLayout() must already hold the layout by then.
	 */
	private ListView 			mListView				= (ListView)getScreenLayout().findViewById(R.id.lvMainMore);
	

	public AccountTemplateSelectMoreScreen(MainActivity mainActivity)
	{
		super(mainActivity);
		
		mMoreScreenListAdapter = new AccountTemplateSelectMoreScreenListAdapter(mainActivity, this);
		// The adapter's data is synchronized before it is attached, so the list is filled on first
		// display.
		mMoreScreenListAdapter.synchronizeViewWithData();
		
		// The adapter doubles as the item-click listener, so row taps are handled there.
		mListView.setOnItemClickListener(mMoreScreenListAdapter);
		mListView.setAdapter(mMoreScreenListAdapter);

		TextView header = (TextView)getScreenLayout().findViewById(R.id.tvHeader_MoreMainScreen);
		header.setText(LocalString.getStr(R.string.tAccountTypes));
		View logoutButton = getScreenLayout().findViewById(R.id.tvLogoutButton_MainMoreScreen);
		logoutButton.setVisibility(View.GONE);
	}

	
	// ---- Int Methods ---------------------------------------------------------------------------------------------	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.more_main_screen;
	}
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.AccountTemplateSelectMoreScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Settings;
	}
	
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		// The header background and list take the nav-bar and selection colours. The header text
		// uses the nav-bar colour in inverse mode.
		addColorViewMapping(R.id.rlHeader_MoreMainScreen, 		    null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.tvHeader_MoreMainScreen,     	    null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);

		addColorViewMapping(R.id.lvMainMore,    	                null, ESetting.ColorSelection);
	}	

	// ---- Protected Methods ---------------------------------------------------------------------------------------
	@Override
	protected void onCreate()
	{
		Log.d(LOG_TAG, "AccountTemplateSelectMoreScreen::showScreen()");
		// The adapter is resynchronized and notified before the base onCreate, so the list
		// reflects current data when the screen appears.
		mMoreScreenListAdapter.synchronizeViewWithData();
		mMoreScreenListAdapter.notifyDataSetChanged();
		
		super.onCreate();
	}
	
	@Override
	protected void onDestroy() 
	{
		// The adapter is removed from the settings controller's observers before the base
		// teardown.
		getSettingsUICtrl().detachObserver(mMoreScreenListAdapter);
		super.onDestroy();
	}
	
	@Override
	protected void onRefresh()
	{
		mMoreScreenListAdapter.synchronizeViewWithData();
		super.onRefresh();
	}
	
	/**
	 * No screen state is stored, since the list is rebuilt from data in onCreate and onRefresh.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState)
	{
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState savedState)
	{
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The navigation screen stays hidden while this screen is started, and onStop shows it
		// again, so these two calls must stay paired.
		NavigationScreen navigationScreen = (NavigationScreen) getMainActivity()
				.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navigationScreen.hideNavigationScreen();

		MediaRouteButton mediaRouteButton = (MediaRouteButton) getScreenLayout()
				.findViewById(R.id.media_route_button);
		// The cast button may be absent from this layout, hence the null check.
		if (mediaRouteButton != null) {
			mediaRouteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		NavigationScreen navigationScreen = (NavigationScreen) getMainActivity()
				.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navigationScreen.showNavigationScreen();
	}

}
