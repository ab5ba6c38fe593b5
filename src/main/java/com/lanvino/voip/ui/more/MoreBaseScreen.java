package com.lanvino.voip.ui.more;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;

/**
 * Base of the screens of the More tab.
 */
public abstract class MoreBaseScreen extends BaseScreen {

	public MoreBaseScreen(MainActivity mainActivity) {
		super(mainActivity);
	}
}
