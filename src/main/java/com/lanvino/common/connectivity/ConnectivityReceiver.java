package com.lanvino.common.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
 * Turns the system's connectivity broadcasts into messages for the registered handler: what 204
 * when no network is connected, else what 203 with arg1 the network type and arg2 its subtype.
 */
class ConnectivityReceiver extends BroadcastReceiver {

	static final int MSG_CONNECTED = 203;
	static final int MSG_DISCONNECTED = 204;

	private Handler mHandler;

	public synchronized void registerHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized void unregisterHandler() {
		mHandler = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			return;
		Handler handler;
		synchronized (this) {
			handler = mHandler;
		}
		if (handler == null)
			return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			handler.sendEmptyMessage(MSG_DISCONNECTED);
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECTED, ni.getType(), ni.getSubtype()));
		}
	}
}
