/*
 * Holds constants for Google billing: a request id used for failed responses, and two enums whose
 * ordinal positions serve as the integer codes they are converted from.
 */
package com.lanvino.common.controller.billing.google;

public class GoogleBillingConsts
{
	/**
	 * RequestId for failed billing response. 
	 */
	public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
	
	public enum ResponseCode
	{
		RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;
		
        // Converts from an ordinal value to the ResponseCode
        public static ResponseCode valueOf(int index) 
        {
            // Constant order defines the codes: 0 gives RESULT_OK and 6 gives RESULT_ERROR, and
            // anything outside 0..6, such as 7 or -1, also falls back to RESULT_ERROR.
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }	
	}
	
	public static enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;
		
        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int index) 
        {
            // Out-of-range values such as 3 or -1 map to CANCELED, so an unknown state never
            // counts as PURCHASED.
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }	
	}
}
