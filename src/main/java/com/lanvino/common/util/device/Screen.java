package com.lanvino.common.util.device;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The Screen class contains information about a device screen (smartphone, tablet, notebook).
 */

public class Screen {
	// private members
	private final Context _context;
	
	public Screen(Context context){
		_context = context;
	}
	
    /**
     * @return DisplayMetrics in a format "widthInPix=480 heightInPix=800 densityDpi=160 density=1.000 scaledDensity=1.000 xdpi=160.000 ydpi=160.000 screenSize=normal"
     */
    public String getDisplayMetrics() {
    	String sizeStr = "unknown";
        int size = _context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
        	sizeStr = "small";
        } else if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        	sizeStr = "normal";
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	sizeStr = "large";
        } else if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	sizeStr = "xLarge";
        }
    
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return String.format("widthInPix=%d heightInPix=%d densityDpi=%d density=%.3f scaledDensity=%.3f xdpi=%.3f ydpi=%.3f screenSize=%s", 
							        	metrics.widthPixels, 
							        	metrics.heightPixels,
							        	metrics.densityDpi,  
							            metrics.density,
							            metrics.scaledDensity,
							            metrics.xdpi,
							            metrics.ydpi,
							            sizeStr );            
    }
    
    /**
     * @return the screen density expressed as dots-per-inch.
     */
    public int getScreenDensityDpi() {
    	DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }
    
    /**
     * @return Returns the heightPixels screen value in pixels
     */
    public int getScreenHeightInPixels() {
    	DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
    
    /**
     * @return Returns the widthPixels screen value in pixels
     */
    public int getScreenWidthInPixels() {
    	DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.widthPixels;    
    }
}
