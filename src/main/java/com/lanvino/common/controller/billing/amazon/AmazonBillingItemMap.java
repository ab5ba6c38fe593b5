/*
 * Holds a fixed mapping between billing items and Amazon SKU strings, filled once in a static
 * initializer. getSku does a direct EnumMap lookup, getItem scans the entries for the reverse
 * direction, and getAllSkus copies the values into a new set.
 */
package com.lanvino.common.controller.billing.amazon;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonBillingItemMap
{
	private static EnumMap<EBillingItem, String> mSKUs = new EnumMap<EBillingItem, String>(EBillingItem.class);
	
	static
	{
		mSKUs.put(EBillingItem.AMRWBCodec, "amrwb");
		mSKUs.put(EBillingItem.BroadWorksFeature, "broadworks");
		mSKUs.put(EBillingItem.G729Codec, "g729ac");
		mSKUs.put(EBillingItem.IMPSFeature, "imps");
		mSKUs.put(EBillingItem.VideoFeature, "video");
	}
	
	static Set<String> getAllSkus()
	{
		Set<String> skus = new HashSet<String>(mSKUs.values());
		return skus;
	}
	
	// reverse lookup
	static EBillingItem getItem(String sku)
	{
		for(Map.Entry<EBillingItem, String> entry : mSKUs.entrySet())
		{
			if(entry.getValue().equals(sku)) 
				return entry.getKey();
		}
		// Reached for a null or unmapped SKU, so callers get null and must check for it.
		Log.e("GoogleBillingItemMap", "getItem - Invalid SKU: " + sku);
		return null;
	}
	
	static String getSku(EBillingItem item)
	{
		return mSKUs.get(item);
	}
}
