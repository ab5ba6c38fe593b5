package com.lanvino.common.suainterface;

/**
 * Told when the list of presence watchers of an account changes.
 */
public interface IPresenceWatcherSubsObserver {

    void onPresenceWatcherListChanged(int presenceWatcherListSize, String event);
}
