package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;

/**
 * The UI controller an activity binds to: it also keeps the screens' saved state.
 */
public interface IUIControllerBase {
	void saveScreenState(ScreenStateStorage.ScreenKey key, ScreenStateStorage.ScreenState state);

	ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey key);
}
