/*
 * Base tab activity that starts and binds to a service, reading the service class from the
 * subclass's first generic type argument, and exposes the UI controller that service returns. A
 * top-level activity binds in onCreate and unbinds in onDestroy. The connection callback stores
 * the controller and passes it to the subclass through onConnected. Activities embedded as
 * children skip binding and read the controller from their parent, so the controller stays null
 * until the connection callback has run.
 */
package com.lanvino.common.util;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

/**
 * Base Activity class to facilitate hiding binding to BriaService
 */
public abstract class BriaTabActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase>
		extends TabActivity {

	private IUIControllerReal _mController;

	/**
	 * Bind to and start the service
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BriaTabActivity", "BriaTabActivity::onCreate()");
		super.onCreate(savedInstanceState);
		if (!isChild()) {
			// The concrete subclass must extend this class directly with real type arguments;
			// otherwise getGenericSuperclass does not return a ParameterizedType and this cast
			// throws.
			Class<T> serviceClass = (Class<T>) ((ParameterizedType) getClass()
					.getGenericSuperclass()).getActualTypeArguments()[0];
			// Starting the service as well as binding to it keeps the service running after
			// unbindService in onDestroy.
			startService(new Intent(this, serviceClass));
			boolean rc = bindService(new Intent(this, serviceClass), _mConn,
					BIND_AUTO_CREATE);
			if (!rc) {
				Log.e("BriaTabActivity", "Failed to bind to service!");
			}
		}
	}

	/**
	 * Unbind from service
	 */
	@Override
	protected void onDestroy() {
		if (!isChild()) {
			unbindService(_mConn);
		}
		super.onDestroy();
	}

	/**
	 * @return the controller of type determined by the class implementation
	 */
	public final IUIControllerReal getUIController() {
		// The parent must itself be a BriaTabActivity, or this cast throws.
		IUIControllerBase uiController = isChild() ? ((BriaTabActivity<T, IUIControllerReal>) this
				.getParent()).getUIController() : _mController;

		if (uiController == null) {
			Log.e("BriaTabActivity", "Controller is not initialized!");

			Log.w("BriaTabActivity", "uiController==null"
					+ Utils.getCallerStackStr(0));
			Log.w("BriaTabActivity", "uiController==null"
					+ Utils.getCallerStackStr(1));
			Log.w("BriaTabActivity", "uiController==null"
					+ Utils.getCallerStackStr(2));
			Log.w("BriaTabActivity", "uiController==null"
					+ Utils.getCallerStackStr(3));
			Log.w("BriaTabActivity", "uiController==null"
					+ Utils.getCallerStackStr(4));
			Log.w("BriaTabActivity", "uiController==null"
					+ Utils.getCallerStackStr(5));
		}

		return (IUIControllerReal) uiController;
	}

	/**
	 * Service connection implementation that sets _mController after binder is
	 * returned
	 */
	private ServiceConnection _mConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("BriaTabActivity", "Service connected!");
			// The binder must be a BriaService.ServiceBinder, which requires a service in the same
			// process.
			BriaService<IUIControllerReal> briaService = ((BriaService.ServiceBinder) service)
					.getService();

			_mController = briaService.GetUIController();

			onConnected(_mController);
		}

		public void onServiceDisconnected(ComponentName name) {
			// The controller is cleared so that getUIController reports it as uninitialized until
			// the next connection.
			_mController = null;
			onDisconnected();
		}
	};

	protected abstract void onConnected(IUIControllerReal controller);

	protected void onDisconnected() {
	}
}
