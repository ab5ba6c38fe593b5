package com.lanvino.voip.ui;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

/**
 * The base class for any of the provisioning dialogs, as there are a few common resources.
 *
 */
public abstract class ProvisDialogBase extends Dialog {
	protected MainActivity mMainActivity;
	
	/**
	 * Static, so an error set through any provisioning dialog is shared by every instance and
	 * outlives the dialog that set it.
	 */
	protected static String mLoginError = "";
	
	public ProvisDialogBase(MainActivity mainActivity, int theme) {
		super(mainActivity, theme);
		mMainActivity = mainActivity;
	}
	
	abstract ProvisDialogBase refresh();
	
	void setError(String s) {
		mLoginError = s;
	}

	/**
	 * The dialog is actually a dialog, no activities to launch, so use this to shutdown
	 */
	protected void exitApp() {
		Log.i("ProvisDlgBase", "Exiting ProvisDialog");
		mMainActivity.getUIController().shutdown();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Cleared first so building the menu again leaves a single Exit item.
		menu.clear();
		menu.add(Menu.NONE, R.id.miExit, Menu.NONE, LocalString.getStr(R.string.tExitMenuItem)).setIcon(R.drawable.menu_close_clear_cancel);
		menu.findItem(R.id.miExit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if(mMainActivity != null) {
					mMainActivity.killActivityAndService();
				}
				return false;
			}
		});	
		return true;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search over this dialog.
		return false;
	}
	
}
