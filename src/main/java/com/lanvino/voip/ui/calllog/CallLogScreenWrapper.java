/*
 * Looks up the four call-log filter buttons in a given root view on first request and caches each
 * one, so later calls skip findViewById. The root view is fixed at construction. A lookup that
 * finds nothing returns null and is tried again on the next call.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.Button;

import com.solmetro.gd.R;

class CallLogScreenWrapper {
	private Button mButtonSwitchToAll;
	private Button mButtonSwitchToIn;
	private Button mButtonSwitchToMissed;
	private Button mButtonSwitchToOut;
	private View mBaseView;

	public CallLogScreenWrapper(View aView) {
		mBaseView = aView;
	}

	public Button getButtonFilterAll() {
		if (mButtonSwitchToAll == null) mButtonSwitchToAll = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterAll);
		return mButtonSwitchToAll;
	}

	public Button getButtonFilterIn() {
		if (mButtonSwitchToIn == null) mButtonSwitchToIn = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterIn);
		return mButtonSwitchToIn;
	}

	public Button getButtonFilterMissed() {
		if (mButtonSwitchToMissed == null) mButtonSwitchToMissed = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterMissed);
		return mButtonSwitchToMissed;
	}

	public Button getButtonFilterOut() {
		if (mButtonSwitchToOut == null) mButtonSwitchToOut = (Button) mBaseView.findViewById(R.id.call_log_tab_screen_btnFilterOut);
		return mButtonSwitchToOut;
	}
}
