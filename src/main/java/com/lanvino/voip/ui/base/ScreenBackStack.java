/*
 * Last-in-first-out stack of screen keys, with the top at the end of the list; push accepts
 * duplicates and null.
 */
package com.lanvino.voip.ui.base;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;

import java.util.ArrayList;

public class ScreenBackStack {

	private ArrayList<ScreenStateStorage.ScreenKey> mBackStack = new ArrayList<ScreenStateStorage.ScreenKey>();

	public void clear() {
		mBackStack.clear();
	}

	public boolean isEmpty() {
		return mBackStack.size() == 0;
	}

	public ScreenStateStorage.ScreenKey pop() {
		// Returns null on an empty stack instead of throwing.
		return isEmpty() ? null : mBackStack.remove( mBackStack.size() - 1 );
	}

	public void push( ScreenStateStorage.ScreenKey screenKey ) {
		mBackStack.add( screenKey );
	}
}
