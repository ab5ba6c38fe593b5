package com.lanvino.common.video.recorder;

/**
 * Thrown when the cameras cannot be probed for their capture settings.
 */
public class CameraException extends Exception {
	private static final long serialVersionUID = 1L;
}
