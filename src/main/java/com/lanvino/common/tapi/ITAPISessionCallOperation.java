/*
 * Declares a package-private operation that dials a call to a destination address.
 */
package com.lanvino.common.tapi;

interface ITAPISessionCallOperation {
	
	public void DialCall(String aDestinationAddress);
}
