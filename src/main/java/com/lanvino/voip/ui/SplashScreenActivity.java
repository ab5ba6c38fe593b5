package com.lanvino.voip.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;

/**
 * The launcher. It starts BriaVoipService (which creates the Controller and the UIController)
 * and, once the service is up, opens MainActivity with the action, data and extras it was given.
 */
public class SplashScreenActivity extends Activity {

	private boolean mBound = false;

	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			openMainActivity();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SplashScreenActivity", "onCreate(), intent=" + getIntent());

		if (BriaVoipService.Instance() != null) {
			openMainActivity();
			return;
		}
		Intent service = new Intent(this, BriaVoipService.class);
		service.putExtra("EXTRA_INTENT_SOURCE", "SplashScreenActivity intSrcThis=" + this);
		// Started as well as bound, so the service keeps running once this activity is gone.
		startService(service);
		mBound = bindService(new Intent(this, BriaVoipService.class), mServiceConn, BIND_AUTO_CREATE);
		if (!mBound) {
			Log.e("SplashScreenActivity", "Failed to bind to BriaVoipService");
		}
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(mServiceConn);
			mBound = false;
		}
		super.onDestroy();
	}

	private void openMainActivity() {
		if (isFinishing())
			return;
		Intent given = getIntent();
		Intent main = new Intent(this, MainActivity.class);
		main.setAction(given.getAction());
		main.setData(given.getData());
		if (given.getExtras() != null) {
			main.putExtras(given.getExtras());
		}
		main.putExtra("EXTRA_INTENT_SOURCE", "SplashScreenActivity intSrcThis=" + this);
		startActivity(main);
		finish();
	}
}
