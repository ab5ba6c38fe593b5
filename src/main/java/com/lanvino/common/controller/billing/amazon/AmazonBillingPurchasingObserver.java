/*
 * Receives asynchronous callbacks from the Amazon in-app purchasing SDK and forwards their results
 * to the AmazonBillingImpl passed in at construction. User-id responses pass the id on, or null on
 * failure. Purchase and purchase-update responses are first checked against the current user and
 * then dispatched by status. Successful purchases and purchase updates are handed to AsyncTasks,
 * so fulfillment, receipt handling and revocation handling run in the background rather than in
 * the callback. Purchase updates are paged: while the SDK reports more, a follow-up request is
 * sent with the returned offset, and that offset is also stored in the billing implementation.
 */
package com.lanvino.common.controller.billing.amazon;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lanvino.common.util.Log;

import java.util.Set;

public class AmazonBillingPurchasingObserver extends BasePurchasingObserver
{
	// billing implementation that handles the responses
	private AmazonBillingImpl mBillingImpl;
	
	/**
	 * The context goes to the SDK base class, and the billing implementation receives the
	 * processed responses.
	 */
	public AmazonBillingPurchasingObserver(AmazonBillingImpl billingImpl, Context context)
	{
		super(context); 
		mBillingImpl = billingImpl;
	}
	
	@Override
	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		Log.i("AmazonBillingPurchasingObserver", "onGetUserIdResponse: requestId (" + response.getRequestId()
				+ ") userIdRequestStatus: " + response.getUserIdRequestStatus() + ")");
		
		// Only SUCCESSFUL and FAILED are handled; a failure is reported as a null user id, and any
		// other status leaves the switch without a call.
		GetUserIdResponse.GetUserIdRequestStatus status = response.getUserIdRequestStatus();
		switch(status)
		{
			case SUCCESSFUL:
				String userId = response.getUserId();
		        Log.i("AmazonBillingPurchasingObserver", "onGetUserIdResponse: userId (" + userId + ")");
		        mBillingImpl.processGetUserIdResponse(userId);
				break;
			case FAILED:
				mBillingImpl.processGetUserIdResponse(null);
				break;
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response)
	{
        ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();
        Log.i("AmazonBillingPurchasingObserver", "onItemDataResponse: itemDataRequestStatus (" + status + ")");
        
        // Item data responses are only logged here; nothing is forwarded to the billing
        // implementation.
        switch(status)
        {
        // There is no break, so after listing the unavailable SKUs this case continues into the
        // SUCCESSFUL logging.
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
        	// Skus that you can not purchase will be here
        	final Set<String> unavailableSkus = response.getUnavailableSkus();
        	
        	// Builds a comma-separated list and adds the separator only once text exists, so the
        	// SKUs "amrwb" and "video" give "amrwb, video" or "video, amrwb", depending on set
        	// order.
        	String unavailableSkusText = "";
        	for(String sku : unavailableSkus)
        	{
        		if(!unavailableSkusText.equals("")) unavailableSkusText += ", ";
    			unavailableSkusText += sku;
        	}
        	Log.i("AmazonBillingPurchasingObserver", "onItemDataResponse: unavailable skus: " + unavailableSkusText);
        	// falls through
        	
        case SUCCESSFUL:
        	Log.d("AmazonBillingPurchasingObserver", "onItemDataResponse: successful. The item data map in this response includes the valid SKUs");
            break;
         
        case FAILED:
            Log.d("AmazonBillingPurchasingObserver", "onItemDataResponse: failed, should retry request");
            break;
        }
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
        final String requestId = response.getRequestId();
        final String userId = response.getUserId();
        final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
        Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: requestId (" + requestId 
        		+ ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
        
        // paranoia check
        if(!mBillingImpl.isCurrentUser(userId))
        {
        	// Responses for another user stop here, before any purchase data is updated or
        	// fulfillment is started.
        	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: userId (" + userId 
        			+ ") in response is NOT the same as current user!");
        	return;
        }
        	
        switch(status)
        {
        case SUCCESSFUL:
        	Receipt receipt = response.getReceipt();
        	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: receipt itemType (" + receipt.getItemType()
        			+ ") SKU (" + receipt.getSku() + ") purchaseToken (" + receipt.getPurchaseToken() + ")");
        	
        	// updatePurchaseData matches the response to stored purchase data; null means no data
        	// was stored for this request id, and the purchase is then not fulfilled.
        	AmazonBillingImpl.PurchaseData purchaseData = mBillingImpl.updatePurchaseData(response);
        	if(purchaseData == null)
        	{
            	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: could not find purchase data for requestId ("
            			+ response.getRequestId() + "), skipping fulfillment");
            	return;
        	}
        	
        	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: fulfill purchase with AsyncTask");
            // Fulfillment runs on an AsyncTask worker thread instead of inside this SDK callback.
            new PurchaseResponseSuccessAsyncTask().execute(purchaseData);
            
            break;
            
        case ALREADY_ENTITLED:
        	String sku = null;
        	
           	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: already entitled for sku ( "
           			+ sku + ")");
            
           	mBillingImpl.purchaseResponseAlreadyEntitled(response);
	        break;
	        
        case INVALID_SKU:
           	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: invalid SKU! Should never get here!");
            
           	mBillingImpl.purchaseResponseInvalidSKU(response);
            break;        
            
        case FAILED:
           	Log.i("AmazonBillingPurchasingObserver", "onPurchaseResponse: failed so remove purchase request from local storage");
           	// FAILED, like INVALID_SKU and ALREADY_ENTITLED, hands the raw response to its own
           	// handler; only SUCCESSFUL goes through a worker task.
           	mBillingImpl.purchaseResponseFailed(response);
	        break;
        }		
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
        final String userId = response.getUserId();
        final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = response.getPurchaseUpdatesRequestStatus();
        Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: userId (" + userId 
        		+ ") purchaseUpdatesRequestStatus (" + status + ")");
       	
        // paranoia check
        if(!mBillingImpl.isCurrentUser(userId))
        {
        	// Updates for another user are discarded, and the stored offset is not advanced.
        	Log.w("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: userId (" + userId 
        			+ ") in response is NOT the same as current user!");
        	return;
        }
        
        switch(status)
        {
        case SUCCESSFUL:
        	// get receipts and revoked Skus
            final Set<Receipt> receipts = response.getReceipts();
            final Set<String> revokedSkus = response.getRevokedSkus();
            Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: (" + receipts.size() 
            		+ ") receipts and (" + revokedSkus.size() + ") revoked SKUs");
            
        	// process receipts and revoked skus in the background
            if(!receipts.isEmpty() || !revokedSkus.isEmpty())
            {
	            // A worker task starts only when there is at least one receipt or revoked SKU; an
	            // empty page still has its offset stored below.
	            AmazonBillingImpl.PurchaseUpdatesData data = new AmazonBillingImpl.PurchaseUpdatesData(response.getUserId(), receipts, revokedSkus);
	            new PurchaseUpdatesAsyncTask().execute(data);
            }
            
            // request further updates if there are more to be returned
            final Offset offset = response.getOffset();
            // isMore means the SDK holds further pages, and the follow-up request with this offset
            // brings the next page back to this method. The offset is stored after this check
            // whether or not more pages follow.
            if (response.isMore()) 
            {
            	Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: more updates, call initiatePurchaseUpdatesRequest with offset: " + offset);
            	PurchasingManager.initiatePurchaseUpdatesRequest(offset);
            }
            
            // update purchase updates offset
            mBillingImpl.setPurchaseUpdatesOffset(offset);
            
            break;
            
        case FAILED:
        	// A failed updates request is only logged; the stored offset stays unchanged and no
        	// retry is issued here.
        	Log.i("AmazonBillingPurchasingObserver", "onPurchaseUpdatesResponse: FAILED: response: " + response);
        	break;
        }		
	}

	@Override
	public void onSdkAvailable(boolean isTestMode)
	{
		// Only logs whether the SDK runs in test mode; nothing else changes.
		Log.i("AmazonBillingPurchasingObserver", "onSdkAvailable: isTestMode: " + isTestMode);
	}
	
	// worker task that passes the receipts and revoked SKUs of a
    // purchase updates response to the billing implementation
    private class PurchaseUpdatesAsyncTask extends AsyncTask<AmazonBillingImpl.PurchaseUpdatesData, Void, Boolean> 
    {
        /**
         * Runs on a worker thread and passes all receipts first, one call each, then the revoked
         * SKUs; each call also gets the whole update data with its user id.
         */
        @Override
        protected Boolean doInBackground(final AmazonBillingImpl.PurchaseUpdatesData... datas) 
        {
            // Only the first argument is used, since the task is executed with exactly one data
            // object.
            final AmazonBillingImpl.PurchaseUpdatesData data = datas[0];
            for (final Receipt receipt : data.getReceipts()) 
            {
               	mBillingImpl.purchaseUpdatesResponseSuccess(data, receipt);
               	Log.i("AmazonBillingPurchasingObserver", "PurchaseUpdatesAsyncTask.doInBackground: " +
            			"completed for receipt with purchaseToken (" + receipt.getPurchaseToken() + ")");
            }

            for (final String sku : data.getRevokedSkus()) 
            {
               	mBillingImpl.purchaseUpdatesResponseSuccessRevokedSku(data, sku);
               	Log.i("AmazonBillingPurchasingObserver", "PurchaseUpdatesAsyncTask.doInBackground: " +
        			"completed for rrevoked SKU (" + sku + ")");
            }
                        
            return true;
        }
    }
    
    // worker task that fulfills a successful purchase
    private class PurchaseResponseSuccessAsyncTask extends AsyncTask<AmazonBillingImpl.PurchaseData, Void, Boolean> 
    {
		/**
		 * Receives the single PurchaseData passed to execute in onPurchaseResponse and fulfills it
		 * on the worker thread.
		 */
		@Override
		protected Boolean doInBackground(AmazonBillingImpl.PurchaseData... datas)
		{
			AmazonBillingImpl.PurchaseData data = datas[0];
           	mBillingImpl.purchaseResponseSuccess(data);
           	Log.d("AmazonBillingPurchasingObserver", "PurchaseResponseSuccessAsyncTask.doInBackground: " +
        			"completed for requestId (" + data.getRequestId() + ")");
			return true;
		}
    	
    }
}
