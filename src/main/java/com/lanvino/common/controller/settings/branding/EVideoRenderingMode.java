/*
 * Lists three video rendering modes and looks one up by name, ignoring case.
 */
package com.lanvino.common.controller.settings.branding;

/**
 * Defines rendering modes for videos sent and received.
 */
public enum EVideoRenderingMode {
	CenterInside,
	CenterCrop,
	Custom;
	
	public static EVideoRenderingMode valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();
		
        for(EVideoRenderingMode var : EVideoRenderingMode.values()) {
            if(var.name().equalsIgnoreCase(value))
              return var;
        }
        // Any name that matches no constant, such as an empty string, ends here.
        throw new IllegalArgumentException();
	}
}
