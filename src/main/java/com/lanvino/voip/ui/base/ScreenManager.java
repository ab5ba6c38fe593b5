/*
 * Manages which screen is shown in each UI container of the main activity, and keeps per-group
 * navigation history. Screens are built by reflection and either reused from a cache keyed by
 * container and screen type or rebuilt every time. The showScreen calls resolve the instance at
 * once but post the actual swap to the main-thread handler. switchScreenInstance stops or destroys
 * the outgoing screen, records it for its group, and pushes it onto that group's back stack.
 * Container contents, back stacks and overlay alignment are saved to the UI controller on activity
 * destroy and restored on create.
 */
package com.lanvino.voip.ui.base;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map.Entry;

public class ScreenManager {

	/**
	 * Owning activity; it supplies the main layout, the UI controller used for saving state and
	 * phone state, and the constructor argument for every screen.
	 */
	private MainActivity _mainActivity;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the manager.
	 */
	private Handler _handler;
	/**
	 * Screen currently occupying each container; it holds at most one entry per container and is
	 * replaced by switchScreenInstance.
	 */
	private EnumMap<EScreenContainer, BaseScreen> _screens = new EnumMap<EScreenContainer, BaseScreen>(EScreenContainer.class);
	/**
	 * Reusable instances for screen types whose cacheScreenInstance() is true, keyed by container
	 * and type, so the same type can hold separate instances in two containers.
	 */
	private HashMap<ScreenCacheKey, BaseScreen> _screensCache = new HashMap<ScreenCacheKey, BaseScreen>();
	private EnumMap<EScreenContainer, ViewGroup> _containerLayouts = new EnumMap<EScreenContainer, ViewGroup>(EScreenContainer.class);
	private EnumMap<EScreenGroup, ScreenBackStack> _screenBackStacks = new EnumMap<EScreenGroup, ScreenBackStack>(EScreenGroup.class);
	/**
	 * Last screen key that left each group, written when a screen is switched out and partly
	 * restored from saved state.
	 */
	private EnumMap<EScreenGroup, ScreenKey> _screenPerGroup = new EnumMap<EScreenGroup, ScreenKey>(EScreenGroup.class);
	/**
	 * Show requests posted but not yet run; each runnable removes itself when it runs, and any
	 * left over are cancelled on activity destroy.
	 */
	private ArrayList<Runnable> mShowScreenRunnables = new ArrayList<Runnable>();
	/**
	 * Only stored and returned here; it has no effect on navigation inside this class.
	 */
	private boolean forceGoingBackToIdleScreen = false;
	private int mOverlayScreenAlignControllResId;
	private EAlignType mOverlayScreenAlignType;

	public ScreenManager(MainActivity mainActivity) {
		_mainActivity = mainActivity;
		_handler = new Handler();
	}

	/**
	 * Builds or fetches the screen for the key and swaps it in synchronously, pushing the previous
	 * screen onto the back stack. It does not call internalOnStart or internalOnRefresh, so
	 * onActivityStarted later starts screens made this way.
	 */
	public BaseScreen createScreen(EScreenContainer container, ScreenKey key) {
		BaseScreen screen = getScreenInstance(container, EScreen.getScreenByID(key.getScreenClassId()), key.getScreenInstanceId().toArray());
		switchScreenInstance(screen, container);
		return screen;
	}

	public BaseScreen createScreen(EScreenContainer container, EScreen screenType) {
		BaseScreen screen = getScreenInstance(container, screenType, new Object[] {});
		switchScreenInstance(screen, container);
		return screen;
	}

	/**
	 * Requires a public constructor that takes only MainActivity. Any reflection failure,
	 * including a missing constructor, is logged and rethrown as a RuntimeException. A screen type
	 * with no class gives null.
	 */
	private BaseScreen createScreenInstance(EScreen screenType) {
	    Class<? extends BaseScreen> screenClass = (Class<? extends BaseScreen>) screenType.getScreenClass();
	    BaseScreen screen = null;
		try {
		    if (screenClass != null) {
    			Class<?>[] types = new Class<?>[] { MainActivity.class };
    			final Object[] args = new Object[] { _mainActivity };

    			Constructor<? extends BaseScreen> ctor = screenClass.getConstructor(types);
    			if(ctor != null) {
    				screen = ctor.newInstance(args);
    			} else {
    				String errMessage = "createScreenInstance - Could not find constructor with single MainActivity parameter for class: " + screenClass.getCanonicalName();
                    Log.e("ScreenManager", errMessage);
    				throw new RuntimeException(errMessage);
    			}
		    }
		} catch (Exception ex) {
		    String errMessage = "createScreenInstance - Error while creating instance of the class:" + screenClass.getCanonicalName();
		    Log.e("ScreenManager", errMessage);
		    throw new RuntimeException(ex);
		}
		return screen;
	}

	/**
	 * On a cache hit the stored instance is returned as is, and the parameters are ignored because
	 * internalOnCreate runs only when the instance is first built. Uncached types get a new
	 * instance and a fresh internalOnCreate on every call.
	 */
	private BaseScreen getScreenInstance(EScreenContainer container, EScreen screenType, Object[] parameters) {
		BaseScreen screen = null;
		if (screenType.cacheScreenInstance()) {
			ScreenCacheKey key = new ScreenCacheKey(container, screenType);
			screen = _screensCache.get(key);
			if (screen == null) {
				screen = createScreenInstance(screenType);
				screen.internalOnCreate(parameters);
				_screensCache.put(key, screen);
			}
		} else {
			screen = createScreenInstance(screenType);
			screen.internalOnCreate(parameters);
		}
		return screen;
	}

	/**
	 * A container whose resource id is -1 has no view, so null is returned and
	 * insertScreenLayoutIntoContainer then leaves the views untouched.
	 */
	public ViewGroup getContainerLayout(EScreenContainer container) {
		ViewGroup viewGroup = _containerLayouts.get(container);
		if (viewGroup == null) {
			if (container.getContainerResourceId() != -1) {
				viewGroup = (ViewGroup)_mainActivity.getMainLayout().findViewById(container.getContainerResourceId());
			}
		}
		return viewGroup;
	}

	public boolean getForceGoingBackToIdleScreen() {
        return forceGoingBackToIdleScreen;
    }

    public BaseScreen getScreen(EScreenContainer container) {
        return _screens.get(container);
    }

	/**
	 * Lazily creates an empty stack, so callers never get null; removeScreen reads the map
	 * directly and therefore does not create one.
	 */
	public ScreenBackStack getScreenBackStack(EScreenGroup screenGroup) {
		ScreenBackStack result = _screenBackStacks.get(screenGroup);
		if (result == null) {
			result = new ScreenBackStack();
			_screenBackStacks.put(screenGroup, result);
		}
		return result;
	}

	public ScreenKey getScreenPerGroup(EScreenGroup screenGroup) {
		return _screenPerGroup.get(screenGroup);
	}

	public boolean isScreenShowing(EScreenContainer container, EScreen screenType) {
		boolean result = false;
		final BaseScreen screen = _screens.get(container);
		if (screen != null) {
			result = (screen.getScreen() == screenType);
		}
		return result;
	}

	/**
	 * Clears the container before adding the new layout at full size, so only one screen view is
	 * ever inside it.
	 */
	private void insertScreenLayoutIntoContainer(BaseScreen screen, EScreenContainer container) {
		ViewGroup containerLayout = getContainerLayout(container);
		if (containerLayout != null) {
			containerLayout.removeAllViews();
			containerLayout.addView(screen.getScreenLayout(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	public void onActivityCreated() {
		restoreScreenManagerState();
	}

	/**
	 * Pending show runnables are cancelled first, so the saved state reflects only screens that
	 * were actually switched in.
	 */
	public void onActivityDestroyed() {
		for(Runnable runnable : mShowScreenRunnables) {
			_handler.removeCallbacks(runnable);
		}
		mShowScreenRunnables.clear();
		saveScreenManagerState();
		// Only screens already in the Stopped state are destroyed; a screen in any other state is
		// left as is.
		for (Entry<EScreenContainer, BaseScreen> screenEntry : _screens.entrySet()) {
			BaseScreen screen = screenEntry.getValue();
			if (screen.getScreenState() == IBaseScreen.EScreenState.Stopped) {
				screen.internalOnDestroy();
			}
		}
		for (Entry<ScreenCacheKey, BaseScreen> screenEntry : _screensCache.entrySet()) {
			BaseScreen screen = screenEntry.getValue();
			if (screen.getScreenState() == IBaseScreen.EScreenState.Stopped) {
				screen.internalOnDestroy();
			}
		}
	}

	/**
	 * Screens that were created but never started, or stopped with the activity, are started and
	 * refreshed with their own instance id as parameters.
	 */
	public void onActivityStarted() {
		for (Entry<EScreenContainer, BaseScreen> screenEntry : _screens.entrySet()) {
			BaseScreen screen = screenEntry.getValue();
			if (screen.getScreenState() == IBaseScreen.EScreenState.Created ||
				screen.getScreenState() == IBaseScreen.EScreenState.Stopped) {
				ScreenKey screenKey = screen.getScreenKey();
				screen.internalOnStart(screenKey.getScreenInstanceId().toArray());
				screen.internalOnRefresh(screenKey.getScreenInstanceId().toArray());
			}
		}
	}

	public void onActivityStopped() {
		for (Entry<EScreenContainer, BaseScreen> screenEntry : _screens.entrySet()) {
			BaseScreen screen = screenEntry.getValue();
			// Only Started screens are stopped, so a screen that is only Created stays Created and
			// is started by onActivityStarted.
			if (screen.getScreenState() == IBaseScreen.EScreenState.Started) {
				screen.internalOnStop();
			}
		}
	}

	/**
	 * The overlay has priority: when it exists its answer is returned even if it did not consume
	 * the key, and the details screen is not asked.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		BaseScreen screen = getScreen(EScreenContainer.OverlayScreen);
		if (screen != null) {
			result = screen.onKeyDown(keyCode, event);
		} else {
			screen = getScreen(EScreenContainer.DetailsScreen);
			if (screen != null) {
				result = screen.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	/**
	 * Every container's screen sees the selection, and the event is always reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		for (Entry<EScreenContainer, BaseScreen> screenEntry : _screens.entrySet()) {
			screenEntry.getValue().internalOnOptionsItemSelected(item);
		}
		return true;

	}

	/**
	 * Every screen may modify the menu, but false is always returned.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (Entry<EScreenContainer, BaseScreen> screenEntry : _screens.entrySet()) {
			screenEntry.getValue().internalOnPrepareOptionsMenu(menu);
		}
		return false;
	}

	/**
	 * Returns true only when the group's stack had a key to drop; the stack is created if missing.
	 */
	public boolean removeFromBackStack(EScreenGroup group) {
		return getScreenBackStack(group).pop() != null;
	}

    public BaseScreen removeScreen(EScreenContainer container) {
		return removeScreen(container, false);
	}

	/**
	 * Goes back within the group of the screen now in the container by popping that group's stack
	 * and showing the popped key. With addToForwardStack false the outgoing screen is not pushed
	 * again, so repeated calls walk back. If the stack is missing or empty, null is returned and
	 * nothing changes.
	 */
	public BaseScreen removeScreen(EScreenContainer container, boolean addToForwardStack) {
        BaseScreen result = null;
        if (getScreen(container) == null) {
            Log.e("ScreenManager", "tried to remove screen from container " + container.name() + ", although there is no such there");
            return null;
        }
		ScreenBackStack backStack = _screenBackStacks.get(getScreen(container).getScreenGroup());
		if (backStack != null) {
			final ScreenKey screenKey = backStack.pop();
			if (screenKey != null) {
				result = showScreen(container, screenKey, addToForwardStack);
			}
		}
		return result;
	}

	public void setForceGoingBackToIdleScreen(boolean forceGoingBackToIdleScreen) {
        this.forceGoingBackToIdleScreen = forceGoingBackToIdleScreen;
    }

    public BaseScreen showScreen(EScreenContainer container, ScreenKey key) {
        return showScreen(container, key, true);
    }

    /**
     * The instance is built or fetched now, while the swap runs later on the handler, so callers
     * get a screen that is not yet visible or started. For the details container the UI controller
     * is told the new screen class id after the start and refresh.
     */
    public BaseScreen showScreen(final EScreenContainer screenContainer, final ScreenKey screenKey, final boolean addPreviousScreenToBackStack) {
        final EScreen screenType = EScreen.getScreenByID(screenKey.getScreenClassId());
        final Object[] screenInstanceId = screenKey.getScreenInstanceId().toArray();
        final BaseScreen screenInstance = getScreenInstance(screenContainer, screenType, screenInstanceId);

		mShowScreenRunnables.add(new Runnable() {
			@Override
			public void run() {
				// Removes itself first so the pending list holds only requests that have not yet
				// run.
				mShowScreenRunnables.remove(this);
				switchScreenInstance(screenInstance, screenContainer, addPreviousScreenToBackStack);
				screenInstance.internalOnStart(screenInstanceId);
                screenInstance.internalOnRefresh(screenInstanceId);
				if (screenContainer == EScreenContainer.DetailsScreen) {
					_mainActivity.getUIController().setScreenClassId(screenKey.getScreenClassId());
				}
			}
		});
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size() - 1));

		return screenInstance;
	}

	public BaseScreen showScreen(EScreenContainer container, BaseScreen screen) {
		return showScreen(container, screen, true);
	}

	/**
	 * For a caller-built instance, internalOnCreate runs if the screen was never created or its
	 * type is not cached. Cacheable instances are then stored under this container, replacing any
	 * earlier cached one.
	 */
	public BaseScreen showScreen(final EScreenContainer screenContainer, final BaseScreen screenInstance, final boolean addPreviousScreenToBakcStack) {

		mShowScreenRunnables.add(new Runnable() {
			@Override
			public void run() {
				mShowScreenRunnables.remove(this);
				if (screenInstance.getScreenState() == IBaseScreen.EScreenState.Unknown || !screenInstance.getScreen().cacheScreenInstance()) {
					screenInstance.internalOnCreate(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				}
				switchScreenInstance(screenInstance, screenContainer, addPreviousScreenToBakcStack);
                if (screenInstance.getScreen().cacheScreenInstance()) {
                    ScreenCacheKey screenCacheKey = new ScreenCacheKey(screenContainer, screenInstance.getScreen());
                    ScreenManager.this._screensCache.put(screenCacheKey, screenInstance);
                }
				screenInstance.internalOnStart(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				screenInstance.internalOnRefresh(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				if (screenContainer == EScreenContainer.DetailsScreen) {
					_mainActivity.getUIController().setScreenClassId(screenInstance.getScreenKey().getScreenClassId());
				}
			}
		});
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size() - 1));

		return screenInstance;
	}

	public BaseScreen showScreen(EScreenContainer container, EScreen screenType) {
		return showScreen(container, new ScreenKey(screenType.getScreenID()));
	}

	public BaseScreen showScreen(EScreenContainer container, EScreen screenType, boolean addPreviousScreenToBackStack) {
		return showScreen(container, new ScreenKey(screenType.getScreenID()), addPreviousScreenToBackStack);
	}

	private void switchScreenInstance(BaseScreen screen, EScreenContainer container) {
		switchScreenInstance(screen, container, true);
	}

	/**
	 * Teardown of the outgoing screen happens before the new one is registered: it is stopped if
	 * Started, destroyed if its type is uncached, recorded in _screenPerGroup, and the navigation
	 * tab is set to the new screen's group. Example: switching from a Contact screen to another
	 * Contact screen pushes the old key onto the Contact stack, while switching to a CallLog
	 * screen pushes nothing.
	 */
	private void switchScreenInstance(BaseScreen screen, EScreenContainer container, boolean addPreviousScreenToBackStack) {

		EPhoneUIState phoneUIState = _mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getPhoneUIState();

		// During a call or ringing, a non-Phone screen shown in the details container is passed to
		// the activity as the in-call base screen.
		if (phoneUIState == EPhoneUIState.eInCall ||
                phoneUIState == EPhoneUIState.eInCallAdd ||
                phoneUIState == EPhoneUIState.eInCallKeypad ||
                phoneUIState == EPhoneUIState.eInCallVideo ||
                phoneUIState == EPhoneUIState.eQuickStartInCall ||
                phoneUIState == EPhoneUIState.eRinging) {

			if(screen.getScreenGroup() != EScreenGroup.Phone && container == EScreenContainer.DetailsScreen) {
				_mainActivity.setBaseScreenInCall(screen);
			}
		}

		BaseScreen previousScreen = _screens.get(container);
		if (previousScreen != null) {
			if (previousScreen.getScreenState() == IBaseScreen.EScreenState.Started) {
				previousScreen.internalOnStop();
			}
			if (!previousScreen.getScreen().cacheScreenInstance()) {
				previousScreen.internalOnDestroy();
			}
			_screenPerGroup.put(previousScreen.getScreenGroup(), previousScreen.getScreenKey());

			// Runs only when a previous screen exists, so the first screen in a container never
			// changes the tab.
			setTab(screen.getScreenGroup());

			// Within the same group the previous screen goes onto the group's back stack
			if (screen.getScreenGroup() != null && screen.getScreenGroup().equals(previousScreen.getScreenGroup())) {
				if (addPreviousScreenToBackStack) {
					ScreenBackStack screenBackStack = getScreenBackStack(screen.getScreenGroup());
					screenBackStack.push(previousScreen.getScreenKey());
				}
			}
		}
		_screens.put(container, screen);
		insertScreenLayoutIntoContainer(screen, container);
	}

	/**
	 * The Settings group maps to the More tab; any other group leaves the tab unchanged.
	 */
	private void setTab(EScreenGroup group) {
		final NavigationScreen navigationScreen = (NavigationScreen)this.getScreen(EScreenContainer.NavigationScreen);
		switch (group) {
		case Phone:
			navigationScreen.setSelectedTab(ENavigation.Phone, false);
			break;
		case Contact:
			navigationScreen.setSelectedTab(ENavigation.Contacts, false);
			break;
		case CallLog:
			navigationScreen.setSelectedTab(ENavigation.CallLog, false);
			break;
		case Im:
			navigationScreen.setSelectedTab(ENavigation.Im, false);
			break;
		case Settings:
			navigationScreen.setSelectedTab(ENavigation.More, false);
			break;
		}
	}

	/**
	 * State is stored under the MainScreen key. The details screen is not recreated; its saved key
	 * is put back only as the last screen of the saved group, so it can be used later. Other
	 * containers are recreated in enum order through createScreen. With no saved state, only the
	 * navigation screen is created.
	 */
	private void restoreScreenManagerState() {
		ScreenKey key = new ScreenKey(EScreen.MainScreen.getScreenID());

		ScreenState state = _mainActivity.getUIController().restoreScreenState(key);
		if (state != null) {
            mOverlayScreenAlignType = (EAlignType) state.getData("OverlayScreenAlignType");
            mOverlayScreenAlignControllResId = (Integer) state.getData("OverlayScreenAlignControllResId");
			EScreenGroup lastScreenGroup = (EScreenGroup)state.getData("LastScreenPerGroup");
			ScreenStateStorage.ScreenKey detailsScreenKey = (ScreenStateStorage.ScreenKey)state.getData(EScreenContainer.DetailsScreen.name());
			if (lastScreenGroup != null && detailsScreenKey != null) {
				_screenPerGroup.put(lastScreenGroup, detailsScreenKey);
			}

			if (state.getData("screenBackStacks") != null) {
				// Replaces the whole back-stack map with the saved one rather than merging.
				_screenBackStacks = (EnumMap<EScreenGroup, ScreenBackStack>) state.getData("screenBackStacks");
			}

			EScreenContainer[] values = EScreenContainer.values();
			for (EScreenContainer screen : values) {
				if (screen.ordinal() != EScreenContainer.DetailsScreen.ordinal()) { // details screen is not restored
					ScreenStateStorage.ScreenKey screenKey = (ScreenStateStorage.ScreenKey)state.getData(screen.name());
					if (screenKey != null) {
						createScreen(screen, screenKey);
					}
				}
			}
		} else {
			createScreen(EScreenContainer.NavigationScreen, EScreen.NavigationScreen);
		}
	}

	/**
	 * Each container's screen key is stored under the container's enum name, which is the name
	 * restoreScreenManagerState reads back.
	 */
	private void saveScreenManagerState() {
		ScreenKey key = new ScreenKey(EScreen.MainScreen.getScreenID());
		final ScreenState state = new ScreenState();
		for (Entry<EScreenContainer, BaseScreen> screenEntry : _screens.entrySet()) {
			state.setData(screenEntry.getKey().name(), screenEntry.getValue().getScreenKey());
		}
		BaseScreen detailsSreen = _screens.get(EScreenContainer.DetailsScreen);
		if (detailsSreen != null) {
			state.setData("LastScreenPerGroup", detailsSreen.getScreenGroup());
		}
		state.setData("screenBackStacks", _screenBackStacks);
        state.setData("OverlayScreenAlignType", mOverlayScreenAlignType);
        state.setData("OverlayScreenAlignControllResId", mOverlayScreenAlignControllResId);
		_mainActivity.getUIController().saveScreenState(key, state);
	}

	/**
	 * Identifies a cache slot by container ordinal and screen ID; equals compares both fields.
	 */
	public static class ScreenCacheKey {
		private int mScreenContainerId;
		private int mScreenId;

		public ScreenCacheKey(EScreenContainer container, EScreen screen) {
			mScreenContainerId = container.ordinal();
			mScreenId = screen.getScreenID();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;

			if (!(obj instanceof ScreenCacheKey)){
				return false;
			}

			ScreenCacheKey key = (ScreenCacheKey)obj;

			if (key.mScreenContainerId != mScreenContainerId) {
				return false;
			}

			if (key.mScreenId != mScreenId) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Example: container ordinal 2 and screen ID 5 give 2 * 31 + 5 = 67, since an
			// Integer's hash is its value.
			int result = mScreenContainerId * 31;
			return result + Integer.valueOf(mScreenId).hashCode();
		}
	}
}
