/*
 * Captures camera preview frames and hands them to native code on a thread of its own. The call
 * order is: setHolder supplies the preview surface, prepareRecorder opens the camera and starts
 * the capturing thread, and StartRecording sets size, rate, format and focus and starts the
 * preview. StopRecording and releaseRecorder undo those steps. onPreviewFrame puts frames into the
 * static bounded queue, and the capturing thread polls it, forwards frames spaced more than 30 ms
 * apart and returns each polled buffer to the camera. The camera, surface holder and queue are
 * static, so all instances share them.
 */
package com.lanvino.common.video.recorder;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lanvino.common.suainterface.VideoManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraRecorder extends Thread implements PreviewCallback {
	private static final String LOG_TAG = "CameraRecorder";
	private static final int MAX_FRAMES_IN_CAP_QUEUE = 5;

	private static Camera mCamera;
	private static SurfaceHolder mPreviewSHolder;
	static BlockingQueue<byte[]> mFrameQueue = new ArrayBlockingQueue<byte[]>(MAX_FRAMES_IN_CAP_QUEUE);
	boolean front = true;
	int width;
	int height;
	int frameRate;
	/**
	 * Volatile because the capturing thread's loop reads it while releaseRecorder clears it from
	 * another thread.
	 */
	volatile boolean isRecorderStarted;
	/**
	 * Identifies the current capturing thread. A thread whose reference has been replaced leaves
	 * its loop, so two consumers do not keep polling the queue.
	 */
	private volatile Thread mCapturingThread;
	boolean isRecorderRecording;
	static boolean isSurfaceReady;
	
	/**
	 * onPreviewFrame writes currentTime on each frame, and the capturing thread writes
	 * lastCaptureTime when it forwards one. doStartRecording resets both to 0.
	 */
	private long lastCaptureTime = 0;
	private long currentTime = 0;
	
	//native method
	private native void onVideoFrameArrived(byte[] data, int length);
	private native void registerVidThread();
	public static native void setCameraRecorderClassReference();
	public static native void setUseFrontCameraByDefault(boolean useFrontCam);

	public static native void surfaceAvailable(boolean isAvailable);

	
	private void CreateCapturingThread()
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Registers this thread with native code before any frame is sent from it.
				registerVidThread();
				while(isRecorderStarted && mCapturingThread == this)
				{
					try 
					{
						// The 50 ms timeout makes the loop recheck its exit condition even when no
						// frames arrive, so the thread ends soon after release.
						byte[] data = mFrameQueue.poll(50, TimeUnit.MILLISECONDS);
						if(data != null)
						{
							// currentTime is when the latest frame arrived. Example: last forward
							// at 1000 and latest arrival at 1025 gives a gap of 25, so the frame
							// is skipped. An arrival at 1040 gives 40 > 30, so the frame is
							// forwarded and lastCaptureTime becomes 1040.
							if(currentTime != lastCaptureTime && (currentTime - lastCaptureTime) > 30)
							{
								lastCaptureTime = currentTime;
								doSendFrameToNative(data);
							}
							// The buffer goes back whether it was sent or not; otherwise the
							// Gingerbread buffer pool drains.
							CameraProxy.getInstance().onFrameArrived(mCamera, data);
						}
					} 
					catch (InterruptedException e) 
					{
						Log.e(LOG_TAG, "Capturing thread: Error in blocking queue");
						e.printStackTrace();
					}
				}
				Log.d(LOG_TAG, "Capturing thread: finished");
			}
		};
		mCapturingThread = t;
		t.start();
		Log.d(LOG_TAG, "Capturing thread: started");
	}
	
	/**
	 * Returns true when there is nothing to do (no surface yet, or already recording) or when the
	 * preview started. Returns false when there is no camera, prepareRecorder has not run, or
	 * setup threw.
	 */
	private boolean doStartRecording() {
		Log.d(LOG_TAG, "try Start recorder");
		boolean result = true;
		if (mCamera == null)
		{
			result = false;
			Log.d(LOG_TAG, "try Start recorder mCamera == null");
		}
		else
		{
			Log.d(LOG_TAG, "try Start recorder isRecorderStarted = " + isRecorderStarted + " isRecorderRecording = " + isRecorderRecording + " isSurfaceReady = " + isSurfaceReady + " mPreviewSHolder " + mPreviewSHolder);
			if(isRecorderStarted)
			{
				if(!isSurfaceReady)
				{
					result = true;
				}
				else if(isRecorderRecording)
				{
					result = true;
				}
				else
				{
					result = false;

					lastCaptureTime = 0;
					currentTime = 0;
					try {
						mCamera.setPreviewDisplay(mPreviewSHolder);

						Camera.Parameters params = mCamera.getParameters();
						params.setPreviewSize(this.width, this.height);
						Log.d(LOG_TAG, "Preview set to " + width + " x " + height + ", fps = " + frameRate);
						params.setPreviewFrameRate(frameRate);

						// set preview format
						params.setPreviewFormat(CameraProxy.getInstance().getPreviewFormat());

						if (params.getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) {
							List<String> focusModes = params.getSupportedFocusModes();
							if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
								params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						}
						mCamera.setParameters(params);
						// The callback and its buffers are set before startPreview, so the first
						// frames are received.
						CameraProxy.getInstance().setCallback(mCamera, this);

						// Drops frames left over from an earlier session.
						clearFrameQueue();
						VideoManager.getInstance().setCaptureDeviceParams(width, height, frameRate);
						mCamera.getParameters();
						mCamera.startPreview();

					} catch (Exception ex) {
						Log.i(LOG_TAG,
								"tryStartRecording Error " + ex.toString());
						// isRecorderRecording stays false here, so a later call retries the whole
						// setup.
						return result;
					}

					isRecorderRecording = true;					
					result = true;
				}
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

		
	public static SurfaceHolder getHolder() {
		return mPreviewSHolder;
	}
	
	
	static public int getNumberOfCameras() {
		return CameraProxy.getInstance().getNumberOfCameras();
	}

	public static Surface getPreviewSurface() {
		return (mPreviewSHolder == null) ? null : mPreviewSHolder.getSurface();
	}
	
	/**
	 * The same holder passed again is ignored. On the Nexus 7 (2013), losing the surface stops the
	 * preview and removes the callback before the holder is dropped.
	 */
	public static void setHolder(SurfaceHolder h) {
		
		if( (h == null && mPreviewSHolder == null) || 
		     h == mPreviewSHolder){
			return;
		}
		
		if ( h == null && mPreviewSHolder!= null && mCamera != null 
				&& Utils.getDevice().getModel() == Device.EModel.GoogleNexus7_2013){
			CameraProxy.getInstance().setCallback(mCamera, null);
			mCamera.stopPreview();
		}
		
		mPreviewSHolder = h;
		// isSurfaceReady and the native notification follow the new holder.
		CameraRecorder.isSurfaceReady = (h != null);
		CameraRecorder.surfaceAvailable( (h != null) ? true : false);
	}

	/**
	 * Stores the facing even when already started. The camera opens only if none is open, and the
	 * capturing thread starts only after the camera is open.
	 */
	public boolean prepareRecorder(boolean frontCamera)
	{
		Log.d(LOG_TAG, "Prepare Recorder");

		boolean result = true;
		front = frontCamera;
		if(!isRecorderStarted)
		{
			if(isRecorderRecording)
			{
				result = false;
			}
			else
			{
				if (mCamera == null)
					mCamera = CameraProxy.getInstance().openCamera(frontCamera);	
				if (mCamera == null)
					result = false;
				else
				{
					isRecorderStarted = true;
					CreateCapturingThread();
				}
			}
		}
		return result;
	}
	
	/**
	 * Recording stops first. Clearing isRecorderStarted then lets the capturing thread exit within
	 * one poll timeout. Setting mCamera to null makes the next prepareRecorder reopen the camera.
	 */
	public void releaseRecorder(){
		Log.d(LOG_TAG, "Release recorder");
		if(isRecorderRecording){
			StopRecording();
		}		
		if(isRecorderStarted){
			isRecorderStarted = false;
			if(mCamera != null)
			{
				try {
					mCamera.stopPreview();
					CameraProxy.getInstance().setCallback(mCamera, null);						
					mCamera.setPreviewDisplay(null);
				}
				catch (IOException e) {
					Log.e(LOG_TAG, e.toString());
				}
				// Runs even when setPreviewDisplay threw, because the catch only logs.
				mCamera.release();
				mCamera = null;
			}		
		}
	}
	
	public boolean StartRecording(int width, int height, int _frameRate) {
		Log.d(LOG_TAG, "Start Recording " + width + " x " + height);
		this.width = width;
		this.height = height;
		frameRate = _frameRate;
		
		// When the proxy reports an orientation change, the camera is reopened with the stored
		// facing so the new orientation applies, and then the flag is cleared.
		if ( CameraProxy.getInstance().getDisplayOrientChaged() ) {
			releaseRecorder();
			prepareRecorder(front);
			CameraProxy.getInstance().resetDisplayOrientationChanged();
		}
		return doStartRecording();
	}
	
	public  synchronized boolean StopRecording() {
		Log.d(LOG_TAG, "Stop Recording");
		boolean result = true;

		if(isRecorderRecording)
		{
			try {
				// Cleared first so that onPreviewFrame stops queuing frames. The method returns
				// false only when setPreviewDisplay(null) throws.
				isRecorderRecording = false;
				clearFrameQueue();

				mCamera.stopPreview();
				CameraProxy.getInstance().setCallback(mCamera, null);
				mCamera.setPreviewDisplay(null);
			} catch (IOException e) {
				Log.e(LOG_TAG, e.toString());
				result = false;
			}
		}
		return result;
	}
	
	public void clearFrameQueue()
	{
		try
		{
			mFrameQueue.clear();
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "Unable to clear the frame queue");
		}
	}
	
	public void doSendFrameToNative(byte[] data) 
	{
		onVideoFrameArrived(data, data.length);
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) 
	{
		if(data != null)
		{
			currentTime = System.currentTimeMillis();
			// Frames are queued only while recording and while space remains. Otherwise the buffer
			// goes straight back to the camera.
			if(isRecorderRecording && mFrameQueue.remainingCapacity() !=0) 
			{
				try
				{
					mFrameQueue.add(data);
				}
				catch(IllegalStateException ex)
				{
					Log.d(LOG_TAG, "warning! Capturing queue is full. Skip frame");
					// A frame that cannot be queued is still returned to the camera's buffer pool.
					CameraProxy.getInstance().onFrameArrived(mCamera, data);
				}
			}
			else
			{
				CameraProxy.getInstance().onFrameArrived(mCamera, data);
			}
		}
	}

	public void setRotation(int rotation)
	{
		// Restarts only while recording, with the stored size and rate. StartRecording also
		// reopens the camera if the orientation flag is set.
		if(mCamera != null && isRecorderRecording)
		{
			int wid = width;
			int hei = height;
			int fps = frameRate;
			StopRecording();
			StartRecording(wid, hei, fps);
		}
	}

}
