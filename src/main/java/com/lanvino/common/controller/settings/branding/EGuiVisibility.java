package com.lanvino.common.controller.settings.branding;

/**
 * Defines possible visibility of gui element.
 */
public enum EGuiVisibility {	
	/**
	 * Arguments are (hidden, readonly). No constant sets both, so a visibility is never hidden and
	 * readonly at once.
	 */
	Enabled(false, false),
	Readonly(false, true),
	Hidden(true, false);
	
	private boolean mHidden;
	private boolean mReadonly;
	
	/** Constructor */
	EGuiVisibility(boolean hidden, boolean readonly) {
		mHidden = hidden;
		mReadonly = readonly;
	}
	
	/**
	 * Gets enum from readonly and hidden flags.
	 * @param hidden Is hidden.
	 * @param readonly Is readonly.
	 * @return Enum based on flags.
	 */
	public static EGuiVisibility get(boolean hidden, boolean readonly) {
		// Hidden wins over readonly: get(true, true) returns Hidden, whose getReadonly() is false.
		return hidden ? Hidden : readonly ? Readonly : Enabled; 
	}
	
	/**
	 * Gets enum by case insensitive string value.
	 * @param value Value to search enum for.
	 * @return Enum with given value.
	 * @throws Argument exception if enum value not found.
	 */
	public static EGuiVisibility valueOfIgnoreCase(String value) {
		if(value == null)
			throw new IllegalArgumentException();
		
        // Null and unknown names throw IllegalArgumentException.
        for(EGuiVisibility val : EGuiVisibility.values()) {
            if(val.name().equalsIgnoreCase(value))
              return val;
        }
        throw new IllegalArgumentException();
	}

	/**
	 * Gets value of Hidden flag.
	 * @return Value of Hidden flag.
	 */
	public boolean getHidden() {
		return mHidden;
	}
	
	/**
	 * Gets value of Readonly flag.
	 * @return Value of Readonly flag.
	 */
	public boolean getReadonly() {
		return mReadonly;
	}
}
