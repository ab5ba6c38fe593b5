package com.lanvino.voip.ui.navigation;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModel;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationDescriptor;
import com.lanvino.voip.ui.customcontrols.navigation.NavigationControlView;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The tab bar. Picking a tab shows the last screen of its group in the details container, or the
 * group's first screen when none was shown yet.
 */
public class NavigationScreen extends BaseScreen implements INavigationControlDataModel {

	private NavigationControlView mNavigationControl;
	private EnumMap<ENavigation, TabDescriptor> mTabs = new EnumMap<ENavigation, TabDescriptor>(ENavigation.class);
	private List<INavigationDescriptor> mDescriptors = new ArrayList<INavigationDescriptor>();
	private List<INavigationControlDataModelObserver> mObservers = new ArrayList<INavigationControlDataModelObserver>();
	private boolean mHidden;

	public NavigationScreen( MainActivity mainActivity ) {
		super( mainActivity );
		mNavigationControl = (NavigationControlView) getScreenLayout().findViewById( R.id.navigation_control );
		addTab( ENavigation.Phone, R.drawable.btn_call_small, R.string.tPhone );
		addTab( ENavigation.Contacts, R.drawable.menu_buddy, R.string.contacts_ui_tab_contacts );
		addTab( ENavigation.CallLog, R.drawable.cl_call_incoming, R.string.tTabCallLog );
		addTab( ENavigation.Im, R.drawable.ic_stat_notify_im, R.string.tTabMessages );
		addTab( ENavigation.More, R.drawable.more_settings, R.string.tMoreScreenHeader );
		mNavigationControl.setDataModel( this );
		// each tab button shows its tab's word under its art
		for( int i = 0; i < mDescriptors.size(); i++ ) {
			TextView word = (TextView) mNavigationControl.getChildAt( i ).findViewById( R.id.sidetab_tab_button_word );
			word.setText( ( (TabDescriptor) mDescriptors.get( i ) ).mWordResId );
		}
	}

	private void addTab( ENavigation navigation, int iconResId, int wordResId ) {
		TabDescriptor descriptor = new TabDescriptor( navigation, iconResId );
		descriptor.mWordResId = wordResId;
		mTabs.put( navigation, descriptor );
		mDescriptors.add( descriptor );
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.navigation_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.NavigationScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return null;
	}

	@Override
	protected void onRestoreScreenState( ScreenStateStorage.ScreenState screenState ) {
	}

	@Override
	protected void onSaveScreenState( ScreenStateStorage.ScreenState screenState ) {
	}

	@Override
	protected void recolorTabs() {
		ColoringHelper.colorNavigation( getScreenLayout(), mNavigationControl );
	}

	public void setSelectedTab( ENavigation navigation ) {
		setSelectedTab( navigation, true );
	}

	/**
	 * With showScreen false only the tab button is marked; with true the tab's screen is shown.
	 */
	public void setSelectedTab( ENavigation navigation, boolean showScreen ) {
		TabDescriptor descriptor = mTabs.get( navigation );
		for( INavigationControlDataModelObserver observer : mObservers ) {
			observer.onSelectedTabChanged( descriptor, showScreen );
		}
	}

	public void hideNavigationScreen() {
		mHidden = true;
		getScreenLayout().setVisibility( View.GONE );
	}

	public void showNavigationScreen() {
		mHidden = false;
		getScreenLayout().setVisibility( View.VISIBLE );
	}

	public boolean isNavigationScreenHidden() {
		return mHidden;
	}

	public void updateNotificationInIMTab( Presence presence ) {
		TabDescriptor descriptor = mTabs.get( ENavigation.Im );
		if( presence != null && presence.getStatus() != null ) {
			descriptor.mIconResId = presence.getStatus().getIconResourceId();
		}
		fireTabChanged( descriptor );
	}

	public void updateNotificationInIMTab( int numberOfUnreadMessages ) {
		TabDescriptor descriptor = mTabs.get( ENavigation.Im );
		descriptor.mNotification = numberOfUnreadMessages > 0 ? String.valueOf( numberOfUnreadMessages ) : null;
		fireTabChanged( descriptor );
	}

	private void fireTabChanged( TabDescriptor descriptor ) {
		for( INavigationControlDataModelObserver observer : mObservers ) {
			observer.onTabDescriptorChanged( descriptor );
		}
	}

	@Override
	public List<INavigationDescriptor> getTabDescriptors() {
		return mDescriptors;
	}

	@Override
	public void attachDataModelObserver( INavigationControlDataModelObserver observer ) {
		if( !mObservers.contains( observer ) ) {
			mObservers.add( observer );
		}
	}

	@Override
	public void onTabSelected( INavigationDescriptor descriptor ) {
		ENavigation navigation = ( (TabDescriptor) descriptor ).mNavigation;
		MainActivity mainActivity = getMainActivity();
		if( navigation == ENavigation.Phone ) {
			mainActivity.showPhoneScreens( mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getPhoneUIState() );
			return;
		}
		ScreenStateStorage.ScreenKey lastKey = mainActivity.getScreenManager().getScreenPerGroup( navigation.getScreenGroup() );
		if( lastKey != null ) {
			mainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, lastKey );
		} else {
			mainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, getFirstScreen( navigation ) );
		}
	}

	private EScreen getFirstScreen( ENavigation navigation ) {
		switch( navigation ) {
		case Contacts:
			ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			return settings.getBool( ESetting.FeatureGenband ) ? EScreen.GBAllContacts : EScreen.AllContacts;
		case CallLog:
			return EScreen.CommLogMainScreen;
		case Im:
			return EScreen.ImSessionScreen;
		default:
			return EScreen.MainMoreScreen;
		}
	}

	private class TabDescriptor implements INavigationDescriptor {
		private ENavigation mNavigation;
		private int mIconResId;
		private int mWordResId;
		private String mNotification;

		TabDescriptor( ENavigation navigation, int iconResId ) {
			mNavigation = navigation;
			mIconResId = iconResId;
		}

		@Override
		public boolean isVisible() {
			return true;
		}

		@Override
		public Drawable getIcon() {
			return ColoringHelper.colorNavigationIcon( new int[] { mIconResId, mIconResId } );
		}

		@Override
		public String getNotification() {
			return mNotification;
		}

		@Override
		public Map<Integer, Integer> getCustomViews() {
			return null;
		}
	}
}
