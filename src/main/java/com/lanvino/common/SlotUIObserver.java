package com.lanvino.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holder of the screen state storage the UI controller keeps for the screens.
 */
public final class SlotUIObserver {

	private SlotUIObserver() {
	}

	/**
	 * Saved screen states, one per screen key. A state is kept by reference until restored or replaced.
	 */
	public static class ScreenStateStorage {

		private final Map<ScreenKey, ScreenState> mStates = new HashMap<ScreenKey, ScreenState>();

		public synchronized void saveScreenState(ScreenKey key, ScreenState state) {
			mStates.put(key, state);
		}

		/**
		 * @return the state last saved under an equal key, taken out of the storage, or null
		 */
		public synchronized ScreenState restoreScreenState(ScreenKey key) {
			return mStates.remove(key);
		}

		/**
		 * Names one screen: the screen class id plus the objects that tell its instances apart.
		 * Two keys are equal when both parts are equal.
		 */
		public static class ScreenKey {
			private final int mScreenClassId;
			private final ArrayList<Object> mScreenInstanceId;

			public ScreenKey(int screenClassId, Object... screenInstanceId) {
				mScreenClassId = screenClassId;
				mScreenInstanceId = new ArrayList<Object>();
				if (screenInstanceId != null)
					mScreenInstanceId.addAll(Arrays.asList(screenInstanceId));
			}

			public int getScreenClassId() {
				return mScreenClassId;
			}

			public ArrayList<Object> getScreenInstanceId() {
				return mScreenInstanceId;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o)
					return true;
				if (!(o instanceof ScreenKey))
					return false;
				ScreenKey other = (ScreenKey) o;
				return mScreenClassId == other.mScreenClassId && mScreenInstanceId.equals(other.mScreenInstanceId);
			}

			@Override
			public int hashCode() {
				return 31 * mScreenClassId + mScreenInstanceId.hashCode();
			}

			@Override
			public String toString() {
				return "ScreenKey[" + mScreenClassId + ", " + mScreenInstanceId + "]";
			}
		}

		/**
		 * Named values a screen saves and gets back.
		 */
		public static class ScreenState {
			private final Map<String, Object> mData = new HashMap<String, Object>();

			public void setData(String name, Object value) {
				mData.put(name, value);
			}

			public Object getData(String name) {
				return mData.get(name);
			}

			public boolean isEmpty() {
				return mData.isEmpty();
			}
		}
	}
}
