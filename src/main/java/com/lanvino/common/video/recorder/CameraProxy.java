/*
 * Picks one camera helper for the running Android API level and sends camera opening,
 * preview-format queries and preview-callback setup through it. getInstance stores the first proxy
 * it builds in a static field, so every caller shares one object and its display-orientation
 * fields. Below Gingerbread, one camera is assumed and frames arrive through a plain preview
 * callback. From Gingerbread on, a camera is chosen by facing, and frames use a pool of reusable
 * callback buffers that onFrameArrived must hand back after each frame.
 */
package com.lanvino.common.video.recorder;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

public abstract class CameraProxy {
	
	/**
	 * Set on the first getInstance call and then returned on every later call.
	 */
	private static CameraProxy PROXY = null;
	
	protected boolean mDisplayOrientationChanged = false;
	/**
	 * Used as the display rotation only by the Gingerbread openCamera, and only when
	 * Utils.isTabletApp() is true.
	 */
	protected int mDisplayOrientationDeg = 0;
	
	/**
	 * With a private constructor, only the nested classes below can extend this class.
	 */
	private CameraProxy() { super(); }
	
	public static CameraProxy getInstance() 
	{
		if(PROXY == null)
		{
			// Camera.getNumberOfCameras and Camera.CameraInfo exist only from API 9, so older
			// devices get the variant that needs neither.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				PROXY = new EclairCameraProxy();
			}
			else
			{
				PROXY = new GingerbreadCameraProxy();
			}
		}
		return PROXY;
	}
	
	public abstract int getNumberOfCameras();
	public abstract int getPreviewFormat();
	public abstract Camera openCamera(boolean useFrontCamera);
	public abstract void onFrameArrived(Camera camera, byte[] data);	
	public abstract void setCallback(Camera camera, PreviewCallback p_cb);
	public boolean getDisplayOrientChaged() {
		return mDisplayOrientationChanged;
	}
	public void resetDisplayOrientationChanged() {
		mDisplayOrientationChanged = false;
	}
	
	private static class EclairCameraProxy extends CameraProxy
	{
		private EclairCameraProxy() { super(); }

		@Override
		public int getNumberOfCameras() { return 1; }

		@Override
		public int getPreviewFormat() { return ImageFormat.NV21; }

		@Override
		public Camera openCamera(boolean useFrontCamera) {
			Camera cam = null;
			try {
				cam = Camera.open();
				if (useFrontCamera) {
					// If setParameters rejects these values, the catch below releases the camera
					// and returns null.
					Camera.Parameters params = cam.getParameters();

					// Try to get the front camera
					params.set("camera-id", 2);
					params.setRotation(270);
					cam.setParameters(params);
				}
			} catch (Exception ex) {
				Log.d("CameraProxy", "openCamera1 - " + ex);
				// Release before dropping the reference, so the device is not left held open.
				if (cam != null)
					cam.release();
				cam = null;
			}
			return cam;
		}

		@Override
		public void onFrameArrived(Camera camera, byte[] data) {
			// NOOP in Eclair
		}

		@Override
		public void setCallback(Camera camera, PreviewCallback p_cb) {
			if(camera != null)
				camera.setPreviewCallback(p_cb);
		}
	}
	
	private static class GingerbreadCameraProxy extends CameraProxy
	{
		private GingerbreadCameraProxy() { super(); }
		
		@Override
		public int getNumberOfCameras() { return Camera.getNumberOfCameras(); }

		@Override
		public int getPreviewFormat() { return ImageFormat.NV21; }

		@Override
		public Camera openCamera(boolean useFrontCamera) {
			Camera cam = null;
			try {
		        Camera.CameraInfo info = new Camera.CameraInfo();
		        int facingToFind = Camera.CameraInfo.CAMERA_FACING_BACK;
		        if (useFrontCamera)
		        	facingToFind = Camera.CameraInfo.CAMERA_FACING_FRONT;
		        // If several cameras share the wanted facing, the one with the lowest index ends
		        // up in cam.
		        for (int i = 0; i < getNumberOfCameras() && cam == null; ++i) {
		            Camera.getCameraInfo(i, info);
		            if (info.facing == facingToFind)
		                cam = Camera.open(i);
		        }
				// Falls back to the default camera when no camera has the wanted facing, for
				// example when the front camera is asked for on a device that only has a back
				// camera.
				if (cam == null)
					cam = Camera.open();
				if (Utils.isTabletApp())
				{
					cam.setDisplayOrientation(mDisplayOrientationDeg);
				}
				else if(Utils.getDevice().getModel() == Device.EModel.GoogleNexus6 && useFrontCamera)
					cam.setDisplayOrientation(270);
				else
					cam.setDisplayOrientation(90);
			} catch (Exception ex) {
				Log.d("CameraProxy", "openCamera2 - " + ex);
				cam = null;
			}
			return cam;
		}

		@Override
		public void onFrameArrived(Camera camera, byte[] data) {
			if(camera != null)
			{
				if(data != null)
				{
					// Puts the buffer back in the camera's pool. With
					// setPreviewCallbackWithBuffer, frames are dropped once the pool is empty.
					camera.addCallbackBuffer(data);	
				}
			}
		}

		@Override
		public void setCallback(Camera camera, PreviewCallback p_cb) {
			if(camera != null)
			{
				// Passing null clears the callback, and buffers are only added when a callback is
				// set.
				camera.setPreviewCallbackWithBuffer(p_cb);
				
				if(p_cb != null)
				{
					// Also setup the buffers for the callback
					Camera.Parameters params = camera.getParameters();
					Camera.Size s = params.getPreviewSize();
					
					// Allocate enough buffers for 5 frames:
					int bufferSize = s.width * s.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
					// Five buffers, the same as the capacity of CameraRecorder's frame queue.
					for(int i = 0; i < 5; ++i)
					{
						camera.addCallbackBuffer(new byte[bufferSize]);	
					}
				}
			}
		}
	}
}
