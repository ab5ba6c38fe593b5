package com.lanvino.common.controller.bluetooth;

import android.content.Context;

/**
 * Actions of the bluetooth controller: headset presence and the SCO audio link.
 */
public interface IBluetoothCtrlActions {

    void init(Context context);

    void acquireBluetooth(boolean enabled);

    void releaseBluetooth(boolean enabled);

    boolean getBTScoAudioConnected();

    void setBTScoAudioConnected(boolean isConnected);

    boolean isBTScoAudioRequested();

    boolean isBluetoothEnabledAndConnected();

    void setBluetoothDeviceConnected(boolean isConnected);
}
