package com.lanvino.common.suainterface;

/**
 * The call manager as the stack manager hands it out.
 */
public interface ICallManager {

    /**
     * Audio capture devices whose transmit gain can be tested and set.
     */
    enum AudioCaptureDevice {
        MIC, HEADSET, BLUETOOTH
    }

    boolean hangupAllCalls();
}
