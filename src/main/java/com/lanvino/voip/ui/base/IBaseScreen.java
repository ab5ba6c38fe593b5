package com.lanvino.voip.ui.base;

/**
 * What other parts see of a screen: its lifecycle state.
 */
public interface IBaseScreen {

	enum EScreenState {
		Unknown,
		Created,
		Started,
		Stopped,
		Destroyed
	}

	EScreenState getScreenState();
}
