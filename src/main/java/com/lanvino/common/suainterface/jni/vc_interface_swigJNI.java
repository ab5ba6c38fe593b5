package com.lanvino.common.suainterface.jni;

import java.nio.ByteBuffer;

/**
 * Static native entry points behind vc_interface_swig, implemented by the nativelib library.
 */
public class vc_interface_swigJNI {
  public final static native void setFramePtr(ByteBuffer yuv_buf, int h);
  public final static native void setRgbFramePtr(ByteBuffer rgb_buf, int packed_wxh);
  public final static native void unsetRgbFramePtr();
}
