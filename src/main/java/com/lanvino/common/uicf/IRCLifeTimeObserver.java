package com.lanvino.common.uicf;

/**
 * Observer of the life time of the real controllers (see Controller.getLifeTimeObservable()).
 */
public interface IRCLifeTimeObserver {
}
