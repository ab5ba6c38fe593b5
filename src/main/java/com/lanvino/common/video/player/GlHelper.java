/*
 * Checks the GLES 2.0 error flag after a GL call, logging under the caller's simple class name and
 * throwing RuntimeException when an error is pending.
 */
package com.lanvino.common.video.player;

import android.opengl.GLES20;

import com.lanvino.common.util.Log;

public class GlHelper {
    public static void checkGlError(Class<?> clazz, String msg) {
        // glGetError returns and clears one error flag, so a single call reports only one of
        // several pending errors.
        int error = GLES20.glGetError();
        if(error != GLES20.GL_NO_ERROR) {
            Log.e(clazz.getSimpleName(), msg + ": glError " + error);
            throw new RuntimeException(msg + ": glError " + error);
        }
    }
}
