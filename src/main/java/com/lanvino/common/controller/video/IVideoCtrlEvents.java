/*
 * Per-call video operations, each taking a call id and returning a boolean result.
 */
package com.lanvino.common.controller.video;

public interface IVideoCtrlEvents {
    boolean addVideo(int callId);
    
    // Removes video from a single call
    boolean removeVideo(int callId);
    
    boolean pauseVideoTransmit(int callId);
    
    boolean resumeVideoTransmit(int callId);

    boolean isVideoTransmitStarted(int callId);

}
