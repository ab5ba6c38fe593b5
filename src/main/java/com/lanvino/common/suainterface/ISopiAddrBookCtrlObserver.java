package com.lanvino.common.suainterface;

/**
 * Told when the server address book of an account changes.
 */
public interface ISopiAddrBookCtrlObserver {

    void onAddressBookChanged(int changeType, String nickname);

    void onSubscriptionStartResult(int result);

    void onSubscriptionStopResult(int result);
}
