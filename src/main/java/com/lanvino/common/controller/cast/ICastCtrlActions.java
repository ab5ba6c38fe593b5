package com.lanvino.common.controller.cast;

import android.support.v7.media.MediaRouteSelector;

import com.lanvino.common.controller.cast.video.VideoFrameBuffer;

/**
 * Cast controller actions used by the UI: the selector of cast routes for the route button and
 * the buffer of video frames streamed to the cast device.
 */
public interface ICastCtrlActions {

	MediaRouteSelector getMediaRouteSelector();

	VideoFrameBuffer getVideoFrameBuffer();
}
