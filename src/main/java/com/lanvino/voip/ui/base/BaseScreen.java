/*
 * Base for the app's screens. The constructor inflates the subclass layout into a detached
 * ViewGroup and binds annotated views through AnnotationParser. The package-private internalOn*
 * methods then run a strict lifecycle (Unknown → Created → Started ⇄ Stopped → Destroyed),
 * throwing RuntimeException on any out-of-order call and delegating to protected hooks that
 * subclasses override. The varargs passed to create, start and refresh become the instance id,
 * which together with the EScreen ID forms the ScreenKey. State is saved under that key at destroy
 * and restored at create through the activity's UI controller, and each start rebuilds the color
 * map and recolors the layout.
 */
package com.lanvino.voip.ui.base;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.annotations.AnnotationParser;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.AddCallPhoneScreen;
import com.lanvino.voip.ui.phone.IdlePhoneScreen;

import java.util.ArrayList;

public abstract class BaseScreen implements IBaseScreen {

	public final static String LOG_TAG = "BaseScreen";

	private MainActivity _mainActivity;
	private ViewGroup _screenLayout;
	/**
	 * Starts as Unknown, and only the internalOn* methods change it.
	 */
	private EScreenState mScreenState = EScreenState.Unknown;
	/**
	 * Null until the first internalOnStart, which replaces it with a new list each time, so
	 * calling addColorViewMapping before then throws NullPointerException.
	 */
	private ArrayList<ColoringData> mColorMap;
	/**
	 * Replaced wholesale on create, start and refresh, so the screen key always reflects the
	 * latest arguments.
	 */
	private ArrayList<Object> mScreenInstanceId;

	/**
	 * Called from the base constructor before subclass field initializers have run, so it must not
	 * rely on subclass instance fields.
	 */
	protected abstract int getLayoutResourceId();

	//**************************************************************************************************
	//	Master control implementations
	//**************************************************************************************************

	public boolean onKeyDown( int keyCode, KeyEvent msg ) {
		// Returning false reports the key as not handled unless a subclass overrides this.
		return false;
	}

	//*************************************************************************************************
	//	Standard implementations
	//*************************************************************************************************

	public EScreenState getScreenState() {
		return mScreenState;
	}

	public ViewGroup getScreenLayout() {
		return _screenLayout;
	}

	protected void onStart() {
	}

	protected void onStop() {
		// Subclasses that override onStop must call super to keep the keyboard hidden when the
		// screen stops.
		getMainActivity().forceHideKeyboard();
	}

	protected void onCreate() {
	}

	protected void onDestroy() {
	}

	protected void onRefresh() {
	}

	public MainActivity getMainActivity() {
		// Null after internalOnDestroy clears the reference; the log only records this, and
		// callers still receive null.
		if( _mainActivity == null ) {
			Log.d( LOG_TAG, "_mainActivity null" );
		}
		return _mainActivity;
	}

	protected boolean onOptionsItemSelected( MenuItem item ) {
		return true;
	}

	protected boolean onPrepareOptionsMenu( Menu menu ) {
		return true;
	}

	protected abstract void onRestoreScreenState( ScreenStateStorage.ScreenState screenState );

	protected abstract void onSaveScreenState( ScreenStateStorage.ScreenState screenState );
	
	public abstract EScreen getScreen();
	
	public abstract EScreenGroup getScreenGroup();
	
	protected void recolorScreen() {
		// Applies the mappings that mapColoringViews gathered during the latest start to the
		// inflated layout.
		ColoringHelper.colorViews( getScreenLayout(), mColorMap );
	}

	/**
	 * Hook run at each start on a fresh map; subclasses register their views here with
	 * addColorViewMapping.
	 */
	protected void mapColoringViews() {
	}

	protected void recolorTabs() {
	}

	protected void recolorDialer() {
	}
	
	protected void addColorViewMapping( int resourceLayoutId, ESetting setting, ESetting visible ) {
		addColorViewMapping( resourceLayoutId, setting, visible, ColoringHelper.EColoringMode.Simple );
	}

	protected void addColorViewMapping( int resourceLayoutId, ESetting setting, ESetting visible, ColoringHelper.EColoringMode mode ) {
		mColorMap.add( new ColoringData( resourceLayoutId, setting, visible, mode, true ) );
	}
	
	public void sendAnalyticsReport( AnalyticsControllerConstants.EAnalyticsEvents event ) {
		// Every link in the chain is checked, so the report is silently dropped after destroy,
		// when the activity is null, or when a controller part is missing.
		if( getMainActivity() != null && getMainActivity().getUIController() != null && getMainActivity().getUIController().getAnalyticsUICBase() != null ) {
			getMainActivity().getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData( event );
		}
	}
	
	public BaseScreen( MainActivity mainActivity ) {
		_mainActivity = mainActivity;
		Log.d( LOG_TAG, LOG_TAG + ": " + ( _mainActivity != null ) );
		// Inflated with a null parent, so the layout is not attached to any view here.
		_screenLayout = (ViewGroup)View.inflate( _mainActivity, getLayoutResourceId(), null );
		// Starts with an empty instance id, so getScreenKey works before internalOnCreate.
		setScreenInstanceId();
		// Runs after inflation because binding needs the views to exist.
		AnnotationParser.parse( this, _screenLayout, false );
	}

	public ScreenStateStorage.ScreenKey getScreenKey() {
		// Example: screen ID 301 with the instance object 42 gives the key (301, [42]), so the
		// same screen opened with other arguments keeps separate saved state.
		return new ScreenStateStorage.ScreenKey( getScreen().getScreenID(), mScreenInstanceId.toArray() );
	}

	private void internalOnRestoreScreenState() {
		ScreenStateStorage.ScreenState screenState = _mainActivity.getUIController().restoreScreenState( getScreenKey() );
		onRestoreScreenState( screenState );
	}

	private void internalOnSaveScreenState() {
		ScreenStateStorage.ScreenState screenState = new ScreenStateStorage.ScreenState();
		onSaveScreenState( screenState );
		// Empty states are skipped, so no save call is made for a screen that stored nothing.
		if( !screenState.isEmpty() ) {
			_mainActivity.getUIController().saveScreenState( getScreenKey(), screenState );
		}

	}

	void internalOnCreate( Object... objects ) {
		if( mScreenState != EScreenState.Unknown )
			throw new RuntimeException( "internalOnCreate - invalid screen state: " + mScreenState.name() );

		// Set before onCreate and the restore, so both see the key built from these arguments.
		setScreenInstanceId( objects );
		onCreate();
		mScreenState = EScreenState.Created;
		internalOnRestoreScreenState();
	}

	void internalOnDestroy() {
		if( mScreenState != EScreenState.Stopped )
			throw new RuntimeException( "internalOnDestroy - invalid screen state: " + mScreenState.name() );

		// Saved before onDestroy and before _mainActivity is cleared, because the save goes
		// through the activity's UI controller.
		internalOnSaveScreenState();
		onDestroy();
		_mainActivity = null;
		Log.d( LOG_TAG, "Destroyed" );
		mScreenState = EScreenState.Destroyed;
	}

	void internalOnRefresh( Object... objects ) {
		if( mScreenState != EScreenState.Started )
			throw new RuntimeException( "internalOnRefresh - invalid screen state: " + mScreenState.name() );

		// A refresh may change the instance id, so a later save or restore uses the new key.
		setScreenInstanceId( objects );
		onRefresh();
	}

	boolean internalOnOptionsItemSelected( MenuItem item ) {
		return onOptionsItemSelected( item );
	}

	boolean internalOnPrepareOptionsMenu( Menu menu ) {
		return onPrepareOptionsMenu( menu );
	}

	void internalOnStart( Object... objects ) {
		// Allowed from Created (first start) or Stopped (restart); starting twice while Started
		// throws.
		if( mScreenState != EScreenState.Created && mScreenState != EScreenState.Stopped )
			throw new RuntimeException( "internalOnStart - invalid screen state: " + mScreenState.name() );

		setScreenInstanceId( objects );
		onStart();

		// A fresh map each start keeps mappings from earlier starts from being applied twice.
		mColorMap = new ArrayList<ColoringData>();
		mapColoringViews();

		// Only the two dialer screens recolor the dialer, while tabs and the layout are recolored
		// for every screen.
		if( this instanceof IdlePhoneScreen || this instanceof AddCallPhoneScreen )
			recolorDialer();
		recolorTabs();
		recolorScreen();

		// Set only after recoloring, so if a hook throws, the screen stays in its prior state.
		mScreenState = EScreenState.Started;
	}

	void internalOnStop() {
		if( mScreenState != EScreenState.Started )
			throw new RuntimeException( "internalOnStop - invalid screen state: " + mScreenState.name() );

		onStop();
		mScreenState = EScreenState.Stopped;
	}

	private void setScreenInstanceId( Object... objects ) {
		// Passing no arguments gives an empty list.
		mScreenInstanceId = new ArrayList<Object>();
		for( Object currentObject : objects ) {
			mScreenInstanceId.add( currentObject );
		}
	}
}
