/*
 * Maps billing items to Google product ids through a static EnumMap filled once at class load.
 * getProductId does the direct lookup, and getItem scans the entries to go from a product id back
 * to its item.
 */
package com.lanvino.common.controller.billing.google;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class GoogleBillingItemMap
{
	private static EnumMap<EBillingItem, String> mProductIds = new EnumMap<EBillingItem, String>(EBillingItem.class);
	
	static
	{
		mProductIds.put(EBillingItem.AMRWBCodec, "amrwb");
		mProductIds.put(EBillingItem.BroadWorksFeature, "broadworks");
		mProductIds.put(EBillingItem.G729Codec, "g729ac");
		mProductIds.put(EBillingItem.IMPSFeature, "imps");
		mProductIds.put(EBillingItem.VideoFeature, "video");
	}
	
	// reverse lookup
	public static EBillingItem getItem(String productId)
	{
		for(Map.Entry<EBillingItem, String> entry : mProductIds.entrySet())
		{
			if(entry.getValue().equals(productId)) 
				return entry.getKey();
		}
		// A null or unknown product id is logged and returns null, so callers must handle that
		// result.
		Log.e("GoogleBillingItemMap", "getItem - Invalid product id: " + productId);
		return null;
	}
	
	public static String getProductId(EBillingItem bItem)
	{
		return mProductIds.get(bItem);
	}
}
