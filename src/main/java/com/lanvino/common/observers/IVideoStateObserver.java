package com.lanvino.common.observers;

/**
 * Observer of VideoManager.
 */
public interface IVideoStateObserver {
}
