package com.lanvino.common.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

/**
 * Base PreferenceActivity that starts and binds to a BriaService, as BriaTabActivity does, and
 * hands its UI controller to onConnected.
 */
public abstract class BriaPreferenceActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase>
		extends PreferenceActivity {

	private IUIControllerReal _mController;

	/**
	 * Start and bind to the service; its class is the first type argument of the direct subclass.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Class<T> serviceClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		startService(new Intent(this, serviceClass));
		if (!bindService(new Intent(this, serviceClass), _mConn, BIND_AUTO_CREATE)) {
			Log.e("BriaPreferenceActivity", "Failed to bind to service!");
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(_mConn);
		super.onDestroy();
	}

	/**
	 * @return the UI controller, or null before the service is connected
	 */
	public final IUIControllerReal getUIController() {
		return _mController;
	}

	private ServiceConnection _mConn = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!(service instanceof BriaService.ServiceBinder)) {
				Log.e("BriaPreferenceActivity", "Service connected without its binder");
				return;
			}
			BriaService<IUIControllerReal> briaService = ((BriaService.ServiceBinder) service).getService();
			_mController = briaService.GetUIController();
			onConnected(_mController);
		}

		public void onServiceDisconnected(ComponentName name) {
			_mController = null;
			onDisconnected();
		}
	};

	protected abstract void onConnected(IUIControllerReal controller);

	protected void onDisconnected() {
	}
}
