/*
 * Abstract tab-activity base typed by a service class over a UI controller class; the shown body
 * only logs in onCreate before deferring to the platform, and onDestroy adds nothing.
 */
package com.lanvino.voip.ui;

import android.app.TabActivity;
import android.os.Bundle;

import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.Log;

public abstract class BriaTabActivity2<T extends BriaService<IUIControllerReal>, 
									IUIControllerReal extends IUIControllerBase> 
								extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BriaTabActivity2", "BriaTabActivity2::onCreate()");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
