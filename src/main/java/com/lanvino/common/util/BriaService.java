package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the program's service: activities bind to it and get its UI controller.
 *
 * @param <UIController> the UI controller the service hands out
 */
public abstract class BriaService<UIController> extends Service {

	/**
	 * The binder handed to bound activities; it gives the service itself.
	 */
	public class ServiceBinder extends Binder {
		public BriaService<UIController> getService() {
			return BriaService.this;
		}
	}

	private final IBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public abstract UIController GetUIController();
}
