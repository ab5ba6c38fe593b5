/*
 * The one checked exception type with which the BroadWorks helpers report every failure.
 */
package com.lanvino.common.util.broadworks;

public class BroadWorksException extends Exception {

	private static final long serialVersionUID = 3362358587848745568L;
	
	public BroadWorksException(String errMsg) {
		super(errMsg);
	}

}
