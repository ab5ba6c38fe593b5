/*
 * A UI-side facade over the settings controller. Construction gets the settings real controller
 * from the supplied controller, registers this object as its observer, and builds a GUI key map
 * that it hands to that controller. Reads and writes pass straight through to the controller's
 * actions. Callbacks it receives (setting changes, account template add/change/remove, ITSP
 * results) are wrapped as notification actions and re-dispatched through three separate UI
 * observer delegates. onUiCtrlShutDown detaches from the settings controller and onRCShuttingDown
 * drops controller references, but mSettingsCtrl stays set in both.
 */
package com.lanvino.voip.uicontroller.settings;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.SettingsObservableDelegate;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance is both the actions object the UI calls and the observer the settings controller
 * notifies, which is why it implements the settings, account template and ITSP observer interfaces
 * alongside the UI actions.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiCtrlObserver,ISettingsUiCtrlActions,ISettingsUiCtrlActions.ESettingsUiCtrlState>
	implements IUIBaseType.Settings, ISettingsUiCtrlActions, ISettingsObserver, IAccountTemplatesObserver, IItspObserver
{
	private IUIController mUiCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	private IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> mSettingsRealCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Static, so every construction replaces it for all instances; getGuiKeyMapStatic returns
	 * whichever map was built last, or null if no instance has been constructed yet.
	 */
	private static IGuiKeyMap sGuiKeyMap;
	
	/**
	 * Settings observers can be attached either with setting groups (attachObserver with groups)
	 * or without them (the single-argument attachObserver).
	 */
	private SettingsObservableDelegate<ISettingsUiObserver> m_settingsObservableAdapter = new 
		SettingsObservableDelegate<ISettingsUiObserver>();
	
	private SyncObservableDelegate<IAccountTemplatesUiObserver> m_accTemplatesObservableAdapter = new SyncObservableDelegate<IAccountTemplatesUiObserver>();
	private SyncObservableDelegate<IItspUiObserver> m_itspObservableAdapter = new SyncObservableDelegate<IItspUiObserver>();
	
	
	/**
	 * Order matters here: mCtrl must be assigned before the settings controller is looked up from
	 * it, and the key map must exist before initializeGuiKeys receives it.
	 */
	public SettingsUiCtrl(IUIController ctrl, IRealCtrlBase<IControllerObserver,IController> bwCtrl) {
		super();

		// Starts in the default state; nothing in this class changes mState afterwards.
		this.mState = ESettingsUiCtrlState.eDefault;
		this.mCtrl = bwCtrl;
		this.mUiCtrl = ctrl;
		
		this.mSettingsRealCtrl = mCtrl.getEvents().getSettingsCtrl();
		mSettingsRealCtrl.getObservable().attachObserver(this);
		mSettingsCtrl = mSettingsRealCtrl.getEvents();
		// Building the map needs the UI controller's context, so mUiCtrl must already be set.
		sGuiKeyMap = new GuiKeyMap(mUiCtrl.getContext());
		mSettingsCtrl.initializeGuiKeys(sGuiKeyMap);
	}

	@Override
	public ISettingsReader<ESetting> getDefaultValues() {
		return mSettingsCtrl.getDefaultValues();
	}
	@Override
	public void attachObserver(ISettingsUiObserver observer, ESettingGroup[] groups) {
		m_settingsObservableAdapter.attachObserver(observer, groups);
	}

	@Override
	public void set(ESetting es, int value) {
		mSettingsCtrl.set(es, value);
	}

	@Override
	public void set(ESetting es, long value) {
		mSettingsCtrl.set(es, value);
	}

	@Override
	public void set(ESetting es, Boolean value) {
		mSettingsCtrl.set(es, value);
	}

	@Override
	public void set(ESetting es, Variant value) {
		mSettingsCtrl.set(es, value);
	}

	@Override
	public void set(ESetting es, SettingValue value) {
		mSettingsCtrl.set(es, value);
	}

	@Override
	public void set(ESetting any, String value) {
		mSettingsCtrl.set(any, value);
	}

	@Override
	public <T extends Enum<?>> void set(ESetting any, T value) {
		mSettingsCtrl.set(any, value);
	}

	@Override
	public <T> void set(ESetting any, List<T> value) {
		mSettingsCtrl.set(any, value);
	}

	@Override
	public <K, V> void set(ESetting any, Map<K, V> value) {
		mSettingsCtrl.set(any, value);
	}

	@Override
	public boolean getBool(ESetting es) {
		return mSettingsCtrl.getBool(es);
	}

	@Override
	public String getStr(ESetting es) {
		return mSettingsCtrl.getStr(es);
	}

	@Override
	public int getInt(ESetting es) {
		return mSettingsCtrl.getInt(es);
	}

	@Override
	public float getFloat(ESetting es) {
		return mSettingsCtrl.getFloat(es);
	}

	@Override
	public long getLong(ESetting es) {
		return mSettingsCtrl.getLong(es);
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting es, Type type) {
		return mSettingsCtrl.getEnum(es, type);
	}

	@Override
	public SettingValue getSettingValue(ESetting es) {
		return mSettingsCtrl.getSettingValue(es);
	}

	@Override
	public <T> List<T> getList(final ESetting es, Type tcls) {
		return mSettingsCtrl.getList(es, tcls);
	}

	@Override
	public <K, V> Map<K, V> getMap(final ESetting es, final Type tKeyCls, final Type tValCls) {
		return mSettingsCtrl.getMap(es, tKeyCls, tValCls);
	}

	@Override
	public ESetting[] getSettingsByGroup(ESettingGroup group) {
		return mSettingsCtrl.getSettingsByGroup(group);
	}

	/**
	 * An observer implementing several of the UI sub-interfaces is added to each matching
	 * delegate. One implementing none of them is ignored without error.
	 */
	@Override
	public void attachObserver(ISettingsUiCtrlObserver observer) {
		if (observer instanceof ISettingsUiObserver) {
			this.m_settingsObservableAdapter.attachObserver((ISettingsUiObserver)observer);
		}
		if (observer instanceof IAccountTemplatesUiObserver) {
			this.m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesUiObserver)observer);
		}
		if (observer instanceof IItspUiObserver) {
			this.m_itspObservableAdapter.attachObserver((IItspUiObserver)observer);
		}
	}

	/**
	 * Mirrors attachObserver, so an observer is removed from exactly the delegates its types would
	 * have added it to.
	 */
	@Override
	public void detachObserver(ISettingsUiCtrlObserver observer) {
		if (observer instanceof ISettingsUiObserver) {
			this.m_settingsObservableAdapter.detachObserver((ISettingsUiObserver)observer);
		}
		if (observer instanceof IAccountTemplatesUiObserver) {
			this.m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesUiObserver)observer);
		}
		if (observer instanceof IItspUiObserver) {
			this.m_itspObservableAdapter.detachObserver((IItspUiObserver)observer);
		}
	}

	/**
	 * Goes through the inherited delegate, not the three delegates that attachObserver fills.
	 */
	@Override
	public void notifyObserver(INotificationAction<ISettingsUiCtrlObserver> action) {
		m_observableAdapter.notifyObserver(action);
	}
	
	/**
	 * The change set travels with the action so the settings delegate can pick observers against
	 * it.
	 */
	public void notifySettingsObserver(INotificationAction<ISettingsUiObserver> action, Set<ESetting> settings) {
		m_settingsObservableAdapter.notifyObserver(action, settings);
	}

	public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesUiObserver> action) {
		m_accTemplatesObservableAdapter.notifyObserver(action);
	}

	public void notifyItspObserver(INotificationAction<IItspUiObserver> action) {
		m_itspObservableAdapter.notifyObserver(action);
	}

	@Override
	public IGuiKeyMap getGuiKeyMap() {
		return sGuiKeyMap;
	}

	/**
	 * Reads the whole GuiVisibilities map on each call and returns null for a key that has no
	 * entry in it.
	 */
	@Override
	public EGuiVisibility getGuiVisibility(String key) {
		Map<String, EGuiVisibility> guiVisibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		return guiVisibilities.get(key);
	}
	
	public static IGuiKeyMap getGuiKeyMapStatic() {
		return sGuiKeyMap;
	}

	/**
	 * Looks up by the key's name, so this overload and the string overload read the same map
	 * entry.
	 */
	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey key) {
		return  getGuiVisibility(key.getName());
	}

	@Override
	public List<AccTemplate> getAccountTemplates() {
		return mSettingsCtrl.getAccountTemplates();
	}

	@Override
	public void refreshItsp() {
		mSettingsCtrl.refreshItsp();
	}

	/**
	 * The setting is stored with string keys; the helper converts it to IGuiKey keys using this
	 * instance's key map.
	 */
	@Override
	public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
		Map<String, EGuiVisibility> gvs =  mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		return VisibilitiesHelper.toKeyMap(getGuiKeyMap(), gvs);
	}

	/**
	 * The three template callbacks and the ITSP and settings callbacks below each forward to a
	 * private fire method that re-dispatches to UI observers.
	 */
	@Override
	public void onAccTemplateAdded(final AccTemplate at) {
		fireOnAccTemplateAdded(at);
	}

	@Override
	public void onAccTemplateChanged(final AccTemplate at) {
		fireOnAccTemplateChanged(at);
	}

	@Override
	public void onAccTemplateRemoved(final AccTemplate at) {
		fireOnAccTemplateRemoved(at);
	}

	@Override
	public void onItspResult(final EItspResult result) {
		fireOnItspResult(result);
	}

	@Override
	public void onSettingsChanged(final Set<ESetting> changeSet) {
		fireOnSettingsChanged(changeSet);
	}
	
	/**
	 * Wraps the callback in an action that the account template delegate applies to its observers;
	 * the template is captured as final for the anonymous class.
	 */
	private void fireOnAccTemplateAdded(final AccTemplate at) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>() {
			@Override
			public void execute(IAccountTemplatesUiObserver observer) {
				observer.onAccTemplateAdded(at);
			}
		});
			
	}
	private void fireOnAccTemplateChanged(final AccTemplate at) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>() {
			@Override
			public void execute(IAccountTemplatesUiObserver observer) {
				observer.onAccTemplateChanged(at);
				
			}
		});
		
	}
	private void fireOnAccTemplateRemoved(final AccTemplate at) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>() {
			@Override
			public void execute(IAccountTemplatesUiObserver observer) {
				observer.onAccTemplateRemoved(at);
			}
		});
		
	}
	
	/**
	 * ITSP results go only to observers attached through the IItspUiObserver branch of
	 * attachObserver.
	 */
	private void fireOnItspResult(final EItspResult result) {
		notifyItspObserver(new INotificationAction<IItspUiObserver>() {
			@Override
			public void execute(IItspUiObserver observer) {
				observer.onItspResult(result);
			}
		});
		
	}
	
	/**
	 * changeSet is used twice: it is passed to each observer's callback and handed to the delegate
	 * alongside the action.
	 */
	private void fireOnSettingsChanged(final Set<ESetting> changeSet) {
		notifySettingsObserver(new INotificationAction<ISettingsUiObserver>() {
			@Override
			public void execute(ISettingsUiObserver observer) {
				observer.onSettingsChanged(changeSet);
			}
		}, changeSet);
	}
	
	
	/**
	 * The null check covers the case where onRCShuttingDown has already cleared mSettingsRealCtrl;
	 * the detach is then skipped.
	 */
	@Override
	public void onUiCtrlShutDown() {
		if (mSettingsRealCtrl != null)
			mSettingsRealCtrl.getObservable().detachObserver(this);
			
		mUiCtrl = null;
	}

	/**
	 * Only the two controller references are cleared; mSettingsCtrl is kept, so the pass-through
	 * methods still call through it after this.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source) {
		mCtrl = null;
		mSettingsRealCtrl = null;
	}

	@Override
	public boolean callRecordingEnabled() {
		return mSettingsCtrl.callRecordingEnabled();
	}

	@Override
	public boolean remoteDebugEnabled() {
		return mSettingsCtrl.remoteDebugEnabled();
	}

	@Override
	public boolean checkAppFeature(ESetting setting) {
		return mSettingsCtrl.checkAppFeature(setting);
	}

	@Override
	public void scheduleItspRefresh() {
		mSettingsCtrl.scheduleItspRefresh();
	}

	@Override
	public boolean isItspRefreshed() {
		return mSettingsCtrl.isItspRefreshed();
	}

	@Override
	public boolean genbandEnabled() {
		return mSettingsCtrl.genbandEnabled();
	}


	@Override
	public ISettingsUiCtrlActions getUICtrlEvents() {
		// The UI controller's events object is this instance itself.
		return this;
	}

	@Override
	public boolean broadWorksEnabled() {
		return mSettingsCtrl.broadWorksEnabled();
	}
	/**
	 * Both conditions must hold: the callback feature flag and a non-empty callback URL. With the
	 * flag true and the URL "" or null, TextUtils.isEmpty returns true and the result is false.
	 */
	@Override
	public boolean isCallbackEnabled()
	{
		return mSettingsCtrl.getBool(ESetting.FeatureCallBack) &&
				!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.CallBackUrl));
	}

	@Override
	public Account getBroadWorksAccount() throws BroadWorksException {
		return mSettingsCtrl.getBroadWorksAccount();
	}

	/**
	 * Needs both the feature setting and the user-level enable setting; either one false gives
	 * false.
	 */
	@Override
	public boolean prefixCallingEnabled() {
		return  mSettingsCtrl.getBool(ESetting.FeatureCustomPrefixCalling) && 
				mSettingsCtrl.getBool(ESetting.CustomPrefixCallingEnabled);
	}

	@Override
	public boolean ldapEnabled() {
		return  mSettingsCtrl.ldapEnabled();
	}

	@Override
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction() {
		return mSettingsCtrl.startUpdateTransaction();
	}

	/**
	 * Merges rather than replaces: it starts from the current map and overwrites only the keys in
	 * gvs. For example, current {A:visible, B:hidden} with gvs {B:visible} gives {A:visible,
	 * B:visible}. Keys missing from gvs keep their value, so this call cannot remove entries.
	 */
	@Override
	public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> gvs) {
		Map<IGuiKey, EGuiVisibility> curr = getGuiVisibilities();
		for (Map.Entry<IGuiKey, EGuiVisibility> en : gvs.entrySet()) {
			curr.put(en.getKey(), en.getValue());
		}
		// Converts back to string keys, because the GuiVisibilities setting is stored and read
		// with String keys. The whole merged map is then written back in one set call.
		Map<String, EGuiVisibility> scurr = VisibilitiesHelper.toStringMap(curr);
		set(ESetting.GuiVisibilities, scurr);
	}

}
