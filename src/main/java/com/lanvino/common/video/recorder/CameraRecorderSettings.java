package com.lanvino.common.video.recorder;

import android.hardware.Camera;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for the back and front camera of the device.
 */
public class CameraRecorderSettings {
    private static final String LOG_TAG = "CameraRecorderSettings";
    
	private static final Size SIZE_176x144 =  new Size(176, 144);
	private static final Size SIZE_320x240 =  new Size(320, 240);
	private static final Size SIZE_352x288 =  new Size(352, 288);
	private static final Size SIZE_480x320 =  new Size(480, 320);
	private static final Size SIZE_640x480 =  new Size(640, 480);
	private static final Size SIZE_800x600 =  new Size(800, 600);
	
	private static final int    defFrameRate = 15; // default frame rate
	
	private static List<CameraRecorderInfo> recorderSettingsList = new ArrayList<CameraRecorderInfo>();//the available camera capabilities
	private static List<Size> sizeList = new ArrayList<Size>();//the Cif, Qcif, Vga sizes
	private static boolean initialized = false;  
	private static boolean mFrontCamera;
	
	// Camera resize list -- Cif
	private static List<Size>  nativeCifResizeList = new ArrayList<Size>();

	// Camera resize list - Qcif
	private static List<Size>  nativeQcifResizeList = new ArrayList<Size>();
	
	/**
	 * facing is 1 for the front camera and 0 for the back, as set during probing.
	 */
	class CameraRecorderInfo {
		int facing;
		Size size;
		int frameRate;
	}
	
	/**
	 * Preserve the default constructor.
	 * @throws CameraException 
	 */
	public CameraRecorderSettings() throws CameraException{
		
		/*
		 * Look for the front and back camera settings
		 */
		if( !initialized ){
			//look for camera info
			int numOfCameras = GetNumberOfSupportedCameras();    	    	
			//check for front camera first else check for backcamera
			if(numOfCameras > 1) {//if we have front/back camera then set the first available camera to be front
				  // With more than one camera, probing starts with the front camera and switches
				  // facing after each camera.
				  mFrontCamera = true;
			} else {//if we have only one camera
				  // Camera.open() opens the back camera. If it returns null, the one camera is
				  // taken to be front-facing.
				  Camera mycamera =  Camera.open();
				  if ( mycamera == null ) {
					  mFrontCamera = true;
					  numOfCameras = 1;
				  } else {
					  mycamera.release();
					  mFrontCamera = false;
					  mycamera = null;
					  numOfCameras = 1;
				  }
			}
		
			Log.d(LOG_TAG,"# of cameras = " + numOfCameras);
			// add this list
			sizeList.clear();
			recorderSettingsList.clear();
			sizeList.add(SIZE_176x144);
			sizeList.add(SIZE_352x288);
			sizeList.add(SIZE_640x480);
			
			Camera camera = null;
			for( int i=0;i<numOfCameras;++i ) {
				try {
					
					camera = CameraProxy.getInstance().openCamera(mFrontCamera);
					if(camera != null)
					{
						int requestedFps = defFrameRate;
						List<int[]> frameRateList = camera.getParameters().getSupportedPreviewFpsRange();
						if (frameRateList != null) {		
							// Ranges are in thousandths of a frame per second, so 15 fps is asked
							// for as 15000 and scaled back.
							requestedFps = getFps(frameRateList, requestedFps * 1000);
							requestedFps = requestedFps/1000;
						}
						
						List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
						Log.d(LOG_TAG,"Adding the "+ (mFrontCamera ? "Front" : "Back") + " camera settings");
						for ( int j=0;j<sizes.size();++j) {							
							Camera.Size s = sizes.get(j);
							Log.d(LOG_TAG,"Available size =  "+s.width+" x "+s.height);
							//put the available native support
							if(		Utils.getDevice().getModel() == Device.EModel.GoogleNexus7_2013 && 
									mFrontCamera == true && 
									s.width < 640){
								break;
							}
							
							CameraRecorderInfo dwi = new CameraRecorderInfo();
							dwi.facing = (mFrontCamera == true)? 1:0;//front or back camera
							dwi.frameRate = requestedFps;
							// adding the info
							dwi.size = new Size( s );
							recorderSettingsList.add( dwi );
						}
					}
					else
					{
						Log.d(LOG_TAG,"CameraRecorderSetting unable to retrieve camera");
						
						// Clear the size list
						CameraRecorderSettings.nativeCifResizeList.clear();
						throw new CameraException();
					}
				}
				catch(Exception ex) {
					Log.e(LOG_TAG,ex.toString());
					
					// Clear the size list
					CameraRecorderSettings.nativeCifResizeList.clear();
					// Any failure aborts probing with CameraException, and initialized stays
					// false.
					throw new CameraException();
				}
				finally {
					if(camera != null) {
						// Each probed camera is released before the next one is opened.
						camera.release(); 
						camera = null;	
					}										
				}
				if(numOfCameras > 1)//already found two cameras
					mFrontCamera = !mFrontCamera;
			}
			
			// Build the list of accepted capture size
			CameraRecorderSettings.nativeCifResizeList.add(SIZE_640x480); 
			CameraRecorderSettings.nativeCifResizeList.add(SIZE_800x600);
			CameraRecorderSettings.nativeCifResizeList.add(SIZE_480x320);
			CameraRecorderSettings.nativeCifResizeList.add(SIZE_320x240);

			CameraRecorderSettings.nativeQcifResizeList.add(SIZE_320x240);
			CameraRecorderSettings.nativeQcifResizeList.add(SIZE_640x480);
			CameraRecorderSettings.nativeQcifResizeList.add(SIZE_800x600);
			initialized = true;		
		}
		else{
			Log.i(LOG_TAG, "Already initialized");
		}
		
	}
	
	/**
	 * Only leading fixed ranges (min equal to max) are considered. With [15000,15000],
	 * [30000,30000], [7500,30000] the scan stops at the third entry and returns 15000.
	 */
	private int getFps(List<int[]> frameRateList, int requestedFps) {
		int closestFpsDiff = Integer.MAX_VALUE;
		int closestFps = -1;
		
		for(int[] frameRateArray: frameRateList) {
			if(frameRateArray[0] != frameRateArray[1]) { // stop at the first real range
				break;
			}
			int fpsDiff = Math.abs(frameRateArray[0] - requestedFps);
			if(fpsDiff < closestFpsDiff) {
				closestFpsDiff = fpsDiff;
				closestFps = frameRateArray[0];
			}
		}
		
		if(closestFps == -1) {
			Log.w(LOG_TAG, "Could not match desired fps!");
			// Falls back to 15000, which is 15 fps once scaled.
			closestFps = 15000;
		}
		
		return closestFps;
	}
	
	/**
	 * Get the number of supported cameras.
	 * @return
	 */
	public int GetNumberOfSupportedCameras(){
		return CameraProxy.getInstance().getNumberOfCameras();
	}
	
	/**
	 * Does device has a back camera only 
	 * @return
	 */
	public boolean IsBackCameraOnly(){
		// Meaningful only with a single camera; with several, both this and IsFrontCameraOnly
		// return false.
		return (GetNumberOfSupportedCameras() == 1) ? !mFrontCamera : false;
	}
	/**
	 * Does device has a front camera only 
	 * @return
	 */
	public boolean IsFrontCameraOnly(){
		return (GetNumberOfSupportedCameras() == 1) ? mFrontCamera : false;
	}
	/**
	 * we also need to check if the device natively support the following resolution :
	 * Native CIF( 640x480, 800x600, 480x320, 320x240 ) and 
	 * Native QCIF( 320x240, 640x480, 800x600 ) otherwise don't give it to the stack
	 * @param width
	 * @param height
	 * @param frameRate
	 * @param facing
	 * @param isLogos
	 * @return
	 */
	public CameraRecorderInfo getBestMatchAvailable(int width, int height, int frameRate, int facing, boolean isLogos){
		CameraRecorderInfo result = null;
		try {
			 Log.i("CameraRecorderSettings", "getBestMatchAvailable " + width + " " + height);
			 
			if(isLogos) {
				/*
				 * Logos does not support any other size but just pick the first one that is bigger in 
				 * both dimensions than the one asked for!
				 */
				for (int i=0;i<recorderSettingsList.size(); ++i) {
					if ( recorderSettingsList.get( i ).facing != facing )
						continue;
					
					 Log.i("CameraRecorderSettings", "LS getBestMatchAvailable checking for " + width + " x " + height + " available " + recorderSettingsList.get( i ).size.width + " x " + recorderSettingsList.get( i ).size.height );
					 // The camera width is compared with the requested height, and the camera
					 // height with the requested width, both strictly. For a 176x144 request,
					 // 320x240 qualifies and 176x144 does not.
					 if(recorderSettingsList.get( i ).size.width > height && recorderSettingsList.get( i ).size.height > width) {
							 result = new CameraRecorderInfo();
							 result.size = new Size(recorderSettingsList.get( i ).size.width, 
									  recorderSettingsList.get( i ).size.height); 
							 result.facing = facing;
							 result.frameRate = recorderSettingsList.get( i ).frameRate; 
							 Log.i("CameraRecorderSettings", "Best available size = " + recorderSettingsList.get( i ).size.width + " x " + recorderSettingsList.get( i ).size.height  );
							 return result;
					 }
				}
			} else {
				/*
				 * See if the requested size matches any of the ones supported by Bria natively
				 */
				List<Size> sizeToUse = null;
				// Only 352x288 and 176x144 requests get a match here; any other size returns null.
				if( width == SIZE_352x288.width && height == SIZE_352x288.height ) {
					// Requested CIF
					sizeToUse = CameraRecorderSettings.nativeCifResizeList;
				} else if( width == SIZE_176x144.width && height == SIZE_176x144.height ) {
					// Requested QCIF
					sizeToUse = CameraRecorderSettings.nativeQcifResizeList;
				}
	
				/*
				 * Now sizeToUse will either be null (no match) or equal to a list of sizes to try
				 */
				if(sizeToUse != null) {
					/*
					 * Try each size in turn and see if there is a match as described by the loop below
					 */
					Log.i("CameraRecorderSettings", "getBestMatchAvailable sizeto use = " + sizeToUse.size());
					// The first substitute size the camera supports for this facing wins. For a
					// CIF request with 800x600 and 320x240 supported but not 640x480, the result
					// is 800x600.
					for (Size s : sizeToUse) {
						
						for (int i=0;i<recorderSettingsList.size(); ++i) {
							if ( recorderSettingsList.get( i ).facing != facing )
								continue;
							
							 Log.i("CameraRecorderSettings", "getBestMatchAvailable checking for " + s.width + " x " + s.height + " available " + recorderSettingsList.get( i ).size.width + " x " + recorderSettingsList.get( i ).size.height );
							 if( recorderSettingsList.get( i ).size.width == s.width && recorderSettingsList.get( i ).size.height == s.height ) {
									 result = new CameraRecorderInfo();
									 result.size = new Size(s.width, s.height); 
									 result.facing = facing;
									 result.frameRate = recorderSettingsList.get( i ).frameRate; 
									 Log.i("CameraRecorderSettings", "Best available size = " + s.width + " x " + s.height );
									 return result;
							 }
						}
					}
				}
			}
		}
		catch(Exception ex) {
			// Errors are logged, and the method returns null just as for no match.
			Log.e("CameraRecorderSettings", ex.toString());
			ex.printStackTrace();
		}
		
		Log.i("CameraRecorderSettings", "Best available size = NULL");
		
		return null;
	}
	/**
	 * Checks if exact match for parameters available or not. 
	 * @param width
	 * @param height
	 * @param frameRate
	 * @param facing
	 * @return
	 */
	public boolean isExactMatchAvailable(int width, int height, int frameRate, int facing){
		for (int i=0;i<recorderSettingsList.size(); ++i) {
			if( recorderSettingsList.get( i ).facing == facing && recorderSettingsList.get( i ).size.width == width && recorderSettingsList.get( i ).size.height == height ) {
				Log.d(LOG_TAG, "Exact Match available");
				return true;
			}
		}
		return false;
	}    
 }
