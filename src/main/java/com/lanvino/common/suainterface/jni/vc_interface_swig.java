/*
 * Hands Java ByteBuffer objects and int sizes to native code through static forwarding methods;
 * unsetRgbFramePtr takes no arguments and only makes its native call.
 */
package com.lanvino.common.suainterface.jni;

import java.nio.ByteBuffer;

public class vc_interface_swig {

  public static void setFramePtr(ByteBuffer yuv_buf, int h) {
	  vc_interface_swigJNI.setFramePtr(yuv_buf, h);
  }

  public static void setRgbFramePtr(ByteBuffer rgb_buf, int packed_wxh) {
	  vc_interface_swigJNI.setRgbFramePtr(rgb_buf, packed_wxh);
  }

  public static void unsetRgbFramePtr() {
          vc_interface_swigJNI.unsetRgbFramePtr();
  }

}
