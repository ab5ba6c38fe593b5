/*
 * Supplies image helpers for a controller that is its own action interface (getEvents returns
 * this). It hands out external-storage file URIs for a captured photo and for a cropped photo,
 * deletes those files, decodes a downsampled copy of the photo and builds circular bitmaps. The
 * photo URI is created lazily and cached in mImageCaptureUri until clearResources resets it.
 * Because of that cache, getSmallerImage and clearResources act on the same file that
 * getImageCaptureUri handed out.
 */
package com.lanvino.common.controller.image;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageController extends RCtrlBase<IImageCtrlObserver, IImageCtrlActions> implements IImageCtrlActions  {

	/**
	 * Null until first requested or after clearResources; setImageCaptureUri can replace it with
	 * any URI.
	 */
	private Uri mImageCaptureUri = null;
	
	static public String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
	static public String TEMP_CROP_FILE = "CropTemp.jpg";
	
	public ImageController(Controller controller){
	}
	

	/**
	 * Returns defaultColor for null and for any type other than color, state-list and bitmap
	 * drawables. A state list is resolved through the drawable for its current state, and a bitmap
	 * drawable yields its top-left pixel.
	 */
	@SuppressLint("NewApi")
	private int getColorFromDrawable(Drawable drawable, int defaultColor) {
		int color = defaultColor;
	
		if (drawable instanceof ColorDrawable) {	
			ColorDrawable colorDraw = (ColorDrawable) drawable;
			
			// Below this API level the else branch draws the drawable into a 1x1 bitmap and reads
			// that pixel instead of calling getColor.
			if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
				color = colorDraw.getColor();				
			}  
			else {
				// draw the drawable into a single pixel and read its color
				Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				colorDraw.setBounds(0, 0, 1, 1);
				colorDraw.draw(canvas);
				color = bitmap.getPixel(0, 0);
				bitmap.recycle();
			}
			
		}		
		else if (drawable instanceof StateListDrawable) {
			color = getColorFromDrawable(((StateListDrawable) drawable).getCurrent(), defaultColor);	
		}		
		else if (drawable instanceof BitmapDrawable) {
			color = ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);				
		}
		
		return color;
	}	
	
	/**
	 * Decodes in two passes, each on a fresh stream, because the bounds pass consumes the first
	 * stream. Scale is the longer side divided by MAX_SIZE: 3000x2000 with MAX_SIZE 500 gives 6,
	 * which the decoder rounds down to 4, giving 750x500. Images smaller than MAX_SIZE give 0,
	 * which the decoder treats as 1. Any failure, including MAX_SIZE 0, is logged and returns
	 * null.
	 */
	private Bitmap getSmallerImage(Uri imagePath, final int MAX_SIZE){
		Bitmap resizedBitmap = null;
		InputStream boundsStream = null;
		InputStream decodeStream = null;
		try {
			// first pass only reads the image dimensions
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			boundsStream = Utils.getContext().getContentResolver().openInputStream(imagePath);
			BitmapFactory.decodeStream(boundsStream, null, opts);

			int width_tmp = opts.outWidth;
			int height_tmp = opts.outHeight;
			int scale = 1;
			scale = (width_tmp > height_tmp) ? width_tmp/MAX_SIZE : height_tmp/MAX_SIZE;		

			
			BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
			decodeOpts.inSampleSize = scale;
			
			decodeStream = Utils.getContext().getContentResolver().openInputStream(imagePath);
			resizedBitmap = BitmapFactory.decodeStream(decodeStream, null, decodeOpts);
		} catch (Exception e) {
			Log.e("ImageController", "getSmallerImage2 could not get smaller image from " + (imagePath != null ? imagePath.getPath() : null) + " error message:" + e.getMessage());
		} finally {
			Utils.closeQuietly(boundsStream);
			Utils.closeQuietly(decodeStream);
		}
		return resizedBitmap;
	}
	
	/**
	 * Returns null when external storage is not mounted. Otherwise it returns the file in the
	 * storage root, created empty if absent; a failed create is only logged and the File is still
	 * returned.
	 */
	private File  getTempFile(boolean crop){
		File f = null;
		if (isExternalStorageMounted()) {
			f = MdmUtils.getAppropriateFileUtils().newFile(Environment.getExternalStorageDirectory(), crop ? TEMP_CROP_FILE : TEMP_PHOTO_FILE);
            try {
                f.createNewFile();
            } catch (IOException e) {
                Log.e("ImageController", "create new file "+TEMP_PHOTO_FILE+" was unsuccessful.",e);
            }
        }
		return f;
	}
	
    /**
     * A color value of the window background is returned as is. A drawable background is loaded
     * and sampled through getColorFromDrawable, and any error there leaves defColor.
     */
    private int getThemeBackgroundColor(Resources.Theme theme, int defColor) {
    	if (theme != null){
	    	 TypedValue value = new TypedValue();
	    	 theme.resolveAttribute(android.R.attr.windowBackground, value, true);
		    	 if(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
		    		 return value.data;
		    	 } else {
		    		 try{
		    			defColor = getColorFromDrawable(Utils.getResources().getDrawable(value.resourceId), defColor);
		    		 }catch(Exception e){
		    			 //do nothing
	    			 }
	    			 return defColor;
		    	 }
    	} else {
    		return defColor;
    	}
	     
	}

	private boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
	

	
	@Override
	public void shutDown() throws Throwable {

	}
	@Override
	public IImageCtrlActions getEvents() {
		return this;
	}

	/**
	 * Only a non-null result is cached, so while storage is unmounted each call retries and
	 * returns null.
	 */
	@Override
	public Uri getImageCaptureUri() {
		if (mImageCaptureUri == null){
			File tempFile = getTempFile(false);
			if (tempFile != null){
				mImageCaptureUri =  Uri.fromFile(tempFile);
			}
		}
		return mImageCaptureUri;
	}
	
	@Override
	public void setImageCaptureUri(Uri value) {
		mImageCaptureUri = value;
	}
	
	@Override
	public Uri getCropImageCaptureUri(){
		File tempFile = getTempFile(true);
		if (tempFile != null){
			return Uri.fromFile(tempFile);
		}
		return null;
	}
	
	@Override
	public void clearCropResources(){
		// Resolving the URI goes through getTempFile, so the crop file is created if absent before
		// being deleted here.
		Uri cropImageUri =  getCropImageCaptureUri(); 
		if(cropImageUri != null && cropImageUri.getPath() != null){
			File f = MdmUtils.getAppropriateFileUtils().newFile(getCropImageCaptureUri().getPath());  			
			if( f !=null && f.exists())
			{
				f.delete();
			}
		}		
	}
	
	@Override
	public void clearResources() 
	{
		// After the file is deleted the cache is cleared, so the next getImageCaptureUri creates a
		// new empty file.
		Uri imageUri =  getImageCaptureUri(); 
		if(imageUri != null && imageUri.getPath() != null){
			File f = MdmUtils.getAppropriateFileUtils().newFile(getImageCaptureUri().getPath());  			
			if( f !=null && f.exists())
			{
				f.delete();
			}
		} 
		setImageCaptureUri(null);
	}
	
	/**
	 * Fills a square bitmap, with the diameter truncated to int, using the theme background, or
	 * white without a theme. It then draws a circle in CLEAR mode to punch a transparent disc,
	 * leaving an opaque frame around a clear centre. A diameter below 1 makes createBitmap throw,
	 * and any exception returns null.
	 */
	@Override
	public Bitmap getTransparentCircle(float diameter, Resources.Theme theme) {
		 Bitmap bitmap = null;
		 try {
			Resources res = Utils.getResources();
			final float radius = diameter / 2f;
			int backgroundColor = getThemeBackgroundColor(theme, Color.WHITE);
			bitmap = Bitmap.createBitmap((int) diameter, (int) diameter, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(backgroundColor);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawARGB(0, 0, 0, 0);
			Paint paint = new Paint();
			paint.setColor(res.getColor(android.R.color.transparent));
		    paint.setAntiAlias(true);
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		    canvas.drawCircle(radius, radius, radius, paint);
		 } catch (Exception e){
			bitmap = null;
		 }
		
		return bitmap;
	}
	
	/**
	 * Draws an opaque circle, then draws the source in SRC_IN mode so only the pixels inside the
	 * circle remain. The output keeps the input size: 200x100 gives a disc of radius 50 centred at
	 * (100,50) with transparent corners. On any failure, including null input, the input itself is
	 * returned.
	 */
	@Override
	public Bitmap cropToCircle(Bitmap bitmap) {
		try{
			Bitmap output;
			Rect srcRect, destRect;
			
			if (bitmap == null) {
				throw new IllegalArgumentException("Got null bitmap");
			}
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int diameter = height > width ? width : height;
			output = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, width, height);
			
			srcRect = rect;
			destRect = rect;
			
			
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(width / 2, height / 2,
				diameter / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, srcRect, destRect, paint);
							
			return output;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	

	/**
	 * Decodes the photo behind the lazily created capture URI.
	 */
	@Override
	public Bitmap getSmallerImage(int maxSize) {
		return getSmallerImage(getImageCaptureUri(), maxSize);
	}
	
}
