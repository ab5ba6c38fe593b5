/*
 * Sorts the running device, once at construction, into a manufacturer value and a model value
 * drawn from fixed lists, and keeps a Screen helper for display metrics. The manufacturer string
 * from Utils is compared case-insensitively against known names. The model string is lowercased
 * and run through an ordered chain of substring, prefix and exact tests, and the first match wins.
 * One model test reads screen pixel sizes, so the Screen object is built before the chain runs.
 * Results stay in fields and the getters return them unchanged; any value that matches nothing
 * becomes Unknown and is logged.
 */
package com.lanvino.common.util.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanvino.common.util.Utils;

import java.util.Locale;

/**
 * Class tries to figure out which device is it and will provide its details and compatibility issues it might have
 */
public class Device {
	
	// private members
	private EManufacturer _manufacturer;
	/**
	 * Never null after construction, because every branch of the model chain assigns a value,
	 * including the final Unknown branch.
	 */
	private EModel _model;
	/**
	 * Created first because the branch that splits one model string by screen resolution queries
	 * it while the constructor is still running.
	 */
	private Screen _screen;
	
    public Device(Context context) {
    	// get Screen object
    	_screen = new Screen(context);
    	
    	// lets find out which manufacturer we have
    	String brand = Utils.getDeviceManufacturer();
    	
    	// Case is ignored, so a brand reported in upper, lower or mixed case maps to the same
    	// value; the chain stops at the first equal name.
    	if (brand.equalsIgnoreCase("Samsung")) {
    		_manufacturer = EManufacturer.Samsung;
    	}
    	else if (brand.equalsIgnoreCase("Motorola")) {
    		_manufacturer = EManufacturer.Motorola;
    	}
    	else if (brand.equalsIgnoreCase("HTC")) {
    		_manufacturer = EManufacturer.HTC;
    	}
    	else if (brand.equalsIgnoreCase("Asus")) {
    		_manufacturer = EManufacturer.Asus;
    	}
    	else if (brand.equalsIgnoreCase("zte")) {
    		_manufacturer = EManufacturer.ZTE;
    	}
    	else if (brand.equalsIgnoreCase("LGE")) {
    		_manufacturer = EManufacturer.LGE;
    	}
    	else if (brand.equalsIgnoreCase("Amazon")) { 
    		_manufacturer =EManufacturer.Amazon;
    	}
    	else if (brand.equalsIgnoreCase("Acer")) { 
    		_manufacturer = EManufacturer.Acer;
    	}
    	else {
    		_manufacturer = EManufacturer.Unknown;
    		// Any brand not listed falls through to Unknown and is logged as an error;
    		// construction still completes normally.
    		Log.e("", brand + ": add me to the manufacturers list");
    	}
    	
    	// lets find out which model we have
    	String model = Utils.getDeviceModel().toLowerCase(Locale.US);
    	
    	// The model string was lowercased with the fixed Locale.US, so the result does not depend
    	// on the user's language setting, where some letters lowercase differently. Tests run from
    	// top to bottom and the first hit wins, so a broad substring placed earlier would hide
    	// later entries.
    	if (model.contains("milestone")) {
    		_model = EModel.MotorolaMilestone;
    	} 
    	else if (model.contains("transformer")) {
    		_model = EModel.AsusTransformer;
    	} 
    	else if (model.contains("nexus 4")) {
    		_model = EModel.GoogleNexus4;
    	}  
    	else if (model.contains("nexus 5")) {
    		_model = EModel.GoogleNexus5;
    	} 
    	else if (model.contains("nexus 6")) {
    		_model = EModel.GoogleNexus6;
    	}
    	else if (model.contains("nexus 7")) {
    		// Both dimensions are checked because width and height swap with orientation:
    		// 1200x1920 or 1920x1200 gives the 2013 value, while 800x1280 never reaches 1824 and
    		// gives the older one.
    		if (_screen.getScreenHeightInPixels() >= 1824 || _screen.getScreenWidthInPixels() >= 1824) {
    			_model = EModel.GoogleNexus7_2013;
    		}
    		else 
    			_model = EModel.GoogleNexus7;
    	} 
    	else if (model.indexOf("razr") > -1 || //if device doesn't have speaker icon
    			model.startsWith("xt907") || //if device doesn't have speaker icon
    			model.startsWith("vertu ti") || //if device doesn't have speaker icon
    			model.startsWith("xt925")) { //if device doesn't have speaker icon
    		// indexOf > -1 is the same test as contains and matches anywhere in the string; the
    		// other three tests match only at the start.
    		_model = EModel.ModelsNeedSpeakerToggle;
    	} 
    	else if (model.contains("gt-p7500")) {
    		_model = EModel.SamsungP7500;
    	} 
    	else if (model.contains("gt-p7510")) {
    		_model = EModel.SamsungP7510;
    	} 
    	else if (model.contains("gt-p5110")) {
    		_model = EModel.SamsungP5110;
    	} 
    	else if (model.contains("gt-p3100")) {
    		_model = EModel.SamsungP3100;
    	}  
    	else if (model.contains("a501")) {
    		_model = EModel.AcerA501;
    	}    
    	else if (model.contains("lt30p")) {
    		_model = EModel.SonyXperiaLT30P;
    	} 
    	else if (model.contains("dmp5000")) {
    		_model = EModel.Dmp5000;
    	} 
    	else if (model.equalsIgnoreCase("htc one")) {
    		_model = EModel.HtcOne;
    	} 
    	else if (model.contains("sm-n9005")) {
    		_model = EModel.Note3;
    	} 
    	else if (model.startsWith("gt-i9300") || 
				 model.startsWith("gt-i9305") ||
				 model.startsWith("gt-i9308") ||
				 model.startsWith("sch-i535") ||
				 model.startsWith("sch-i939") ||
				 model.startsWith("sch-j021") ||
				 model.startsWith("sch-r530") ||
				 model.startsWith("sgh-i747") ||
				 model.startsWith("sgh-n035") ||
				 model.startsWith("sgh-n064") ||
				 model.startsWith("sgh-t999") ||
				 model.startsWith("shv-e210") ||
				 model.startsWith("sph-l710")) {
    		// Prefix tests group several carrier and regional codes under one model, so a code
    		// with extra trailing letters after a listed prefix still lands here.
    		_model = EModel.SamsungGalaxyS3;
    	} 
    	else if (model.startsWith("gt-i9500") || 
				 model.startsWith("gt-i9502") ||
				 model.startsWith("gt-i9505") || 
				 model.startsWith("gt-i9506") ||
				 model.startsWith("gt-i9508") ||
				 model.startsWith("sch-i545") ||
				 model.startsWith("sch-i959") ||
				 model.startsWith("sch-r970") ||
				 model.startsWith("sgh-i337") ||
				 model.startsWith("sgh-m919") ||
				 model.startsWith("sgh-n045") ||
				 model.startsWith("shv-e300") ||
				 model.startsWith("sph-l720")) {
    		_model = EModel.SamsungGalaxyS4;
    	} 
    	else if (model.startsWith("gt-i9000")) {
    		_model = EModel.SamsungGlaxyS1;
    	} 
    	else if (model.equalsIgnoreCase("kfapwi") || model.equalsIgnoreCase("kfapwa") ) {
    		_model = EModel.KindleFireHDX89_3rdGen;
    	} 
    	else if (model.equalsIgnoreCase("KFOT")) {
    		// equalsIgnoreCase lets the upper- and mixed-case literals in these branches match the
    		// lowercased model string.
    		_model = EModel.KindleFire2ndGen;
    	} 
    	else if (model.equalsIgnoreCase("Kindle Fire")) {
    		_model = EModel.KindleFire1stGen;
    	} 
    	else if (model.equalsIgnoreCase("kfthwi") || model.equalsIgnoreCase("kfthwa") ) {
    		_model = EModel.KindleFireHDX7_3rdGen;
    	} 
    	else if (model.equalsIgnoreCase("kfsowi")) {
    		_model = EModel.KindleFireHD7_3rdGen;
    	} 
    	else if (model.equalsIgnoreCase("kfjwa") || model.equalsIgnoreCase("kfjwi") ) {
    		_model = EModel.KindleFireHD89_2ndGen;
    	} 
    	else if (model.equalsIgnoreCase("kftt")) {
    		_model = EModel.KindleFireHD7_2ndGen;
    	}     	
    	else if (model.equalsIgnoreCase("xoom 2")) {
    		_model = EModel.Xoom2;
    	} 
		else if (model.equalsIgnoreCase("nexus one")) {
			_model = EModel.GoogleNexusOne;
		} 
    	else {
    		_model = EModel.Unknown;
    		// The logged text is the lowercased string, which is exactly what the tests above
    		// compared against.
    		Log.e("", model + ": add me to the model list");
    	}    
    }

	// *** PUBLIC ***
	/**
	 * @return String representation of this device, e.g. SGH-T989 [samsung]
	 */
	public String getDeviceModelVerbose() {
		// Reads Build directly on every call, so the text keeps the case as reported, unlike the
		// lowercased copy used for classification.
		return android.os.Build.MODEL + " [" + Build.MANUFACTURER + "]";
	}
	
	/**
	 * @return String representation of this device's Firmware Version, e.g. 4.0.4
	 */
	public String getFirmwareVersion() {
		// Returns the OS release string, not the numeric API level.
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Getters return the values fixed in the constructor; nothing detects them again later.
	 */
	public EManufacturer getManufacturer() {
		return _manufacturer;
	};
	
	public EModel getModel() {
		return _model;
	};
	
	public Screen getScreen() {
		return _screen;
	};
	

	// *** Nested enums ***
	/**
	 * Enum for list of known Android manufacturers
	 */
	public enum EManufacturer {
		Samsung,
		Motorola,
		HTC,
		Asus,
		ZTE,
		LGE,
		Amazon,
		Acer,
        /**
         * Assigned when the brand equals none of the names checked in the constructor.
         */
        Unknown,
	} 
	
	/**
	 * Enum for list of known Android models
	 */
	public enum EModel {
		MotorolaMilestone,
		AsusTransformer,
		AcerA501,
		GoogleNexus4,
		GoogleNexus5,
		GoogleNexus6,
		GoogleNexus7,
		GoogleNexus7_2013,
		/**
		 * One value shared by several different model strings, not a single device.
		 */
		ModelsNeedSpeakerToggle,
		SamsungP7500,
		SamsungP7510,
		SamsungP5110,
		SamsungP3100,
		SonyXperiaLT30P,	
		Dmp5000,	
		HtcOne,	
	    SamsungGalaxyS3,
	    SamsungGalaxyS4,
	    Note3,
        SamsungGlaxyS1,
	    KindleFireHDX89_3rdGen,
	    KindleFire2ndGen,
	    KindleFire1stGen,
	    KindleFireHDX7_3rdGen,
	    KindleFireHD7_3rdGen,
	    KindleFireHD89_2ndGen,
	    KindleFireHD7_2ndGen,
		Xoom2,	
		GoogleNexusOne,
        /**
         * Assigned when the model string passes none of the tests in the constructor.
         */
        Unknown,
	}

}
