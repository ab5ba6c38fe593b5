/*
 * Implements billing over Google's in-app billing service through a lazily created
 * GoogleBillingServiceConnection, which calls back into this class with results. create() stores
 * the listener, settings and service context, then sends a billing-supported check. The answer to
 * that check triggers a one-time transaction restore, recorded in the settings once a restore
 * request returns RESULT_OK. purchase() records the activity context and requests the product, and
 * the buy page is later launched on that activity by reflection. Purchase state changes and errors
 * reach the listener as item state changes or BillingNotifications.
 */
package com.lanvino.common.controller.billing.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import java.lang.reflect.Method;

/**
 * Google billing support
 */
public class GoogleBillingImpl implements IBillingImpl
{
	/**
	 * Parameter types of startIntentSender(IntentSender, Intent, flagsMask, flagsValues,
	 * extraFlags), used to look that method up by reflection.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class };
	
	private IBillingImplListener mListener = null;
	private GoogleBillingServiceConnection mBillingServiceConnection;
	private Context mActivityContext; 
	
	private ISettingsCtrlActions mSettingsCtrl; 
	private Context mServiceContext; 
	
	/**
	 * One argument array is reused by every buy-page launch and is overwritten before each invoke.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];
	
	/**
	 * Created on first use with the service context and settings controller, so create() must set
	 * them first; a connection built earlier would get null for both.
	 */
	private GoogleBillingServiceConnection getBillingServiceConnection()
	{
		if(mBillingServiceConnection == null)
			mBillingServiceConnection = new GoogleBillingServiceConnection(this, mServiceContext, mSettingsCtrl);
		return mBillingServiceConnection;
	}

	private void sendNotification(BillingNotification not)
	{
		if(mListener != null)
			mListener.onBillingNotification(not);
	}
	
	/** Starts the buy page on the activity passed to purchase() */
    void buyPageIntentResponse(PendingIntent purchaseIntent, Intent fillInIntent) 
    {
    	Log.d("GoogleBillingImpl", "buyPageIntentResponse");
    	Method startIntentSender = null;
        try {
            // Looks the method up on the runtime class of the context saved by purchase(). If the
            // lookup fails, the variable stays null and the else branch reports the error.
            startIntentSender = mActivityContext.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException | NoSuchMethodException e) {
            // Ignore error. startIntentSender will be checked below.
        }

        if (startIntentSender != null)
        {
        	try 
        	{
	        	mStartIntentSenderArgs[0] = purchaseIntent.getIntentSender();
	            mStartIntentSenderArgs[1] = fillInIntent;
	            // Flag mask, flag values and extra flags are all zero, so no intent flags are
	            // altered.
	            mStartIntentSenderArgs[2] = Integer.valueOf(0);
	            mStartIntentSenderArgs[3] = Integer.valueOf(0);
	            mStartIntentSenderArgs[4] = Integer.valueOf(0);
	            startIntentSender.invoke(mActivityContext, mStartIntentSenderArgs);
        	}
        	catch (Exception e) 
            {
                Log.e("GoogleBillingImpl", "buyPageIntentResponse - error starting activity", e);
                // Any failure while invoking, including an exception thrown by the launch itself,
                // becomes a generic error notification with id -1.
                sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError, -1,
                		"Google Billing: Error starting market buy page activity."));
            }
        }
        else
        {
        	Log.e("GoogleBillingImpl", "buyPageIntentResponse - cant start in-app buy page activity on the activity stack of application");
        	sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError, -1,
        			"Google Billing: Error starting market buy page activity."));
        }
    }
	
    /** Callback from GoogleBillingServiceConnection */
	void checkBillingSupportedResponse(boolean supported)
	{
		Log.d("GoogleBillingImpl", "checkBillingSupportedResponse(supported = " + supported);
		
		// The listener hears the support result before any restore work starts.
		if(mListener != null) 
			mListener.onBillingSupportedResult(supported);
		
        if(supported)
        {
            // The restored flag is set only when a restore request returns RESULT_OK, so a restore
            // is requested on each supported check until one succeeds.
            if(!mSettingsCtrl.getBool(ESetting.BillingGoogleTransactionsRestored))
            {
            	if(getBillingServiceConnection().restoreTransactions())
            	{
                    Log.d("GoogleBillingImpl", "Transactions are not restored - restore transactions request sent.");
            	}
            	else
            	{
            		Log.e("GoogleBillingImpl", "Transactions are not restored - error sending restore transaction request.");
                    sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions, -1, ""));
            	}
            }
        }
        else
        {
        	// When billing is unsupported and transactions were never restored, two notifications
        	// go out: first not supported, then could not restore.
        	sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported, -1, ""));
        	
        	if(!mSettingsCtrl.getBool(ESetting.BillingGoogleTransactionsRestored))
        	{
        		Log.e("GoogleBillingImpl", "Transactions are not restored - billing not supportded");
        		sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions, -1, ""));
        	}
        }			
	}
	
	/** Callback from GoogleBillingServiceConnection */
    void purchaseResponse(final GoogleBillingConsts.PurchaseState purchaseState, String productId,
            String orderId, long purchaseTime, String developerPayload) 
    {
    	Log.d("GoogleBillingImpl", "purchaseResponse - orderId:" + orderId + ", productId:" + productId + ", purchaseState:" + purchaseState.toString());
    	
    	// An unknown product id is only logged, and the listener is not told.
    	EBillingItem bItem = GoogleBillingItemMap.getItem(productId);
    	if(bItem == null)
    	{
    		Log.d("GoogleBillingImpl", "purchaseResponse - Invalid productId");
    	}
    	else if(purchaseState == GoogleBillingConsts.PurchaseState.PURCHASED)
        {
    		// Only PURCHASED counts as owned; CANCELED and REFUNDED both report the item as not
    		// purchased.
    		if(mListener != null)
    			mListener.onItemPurchasedStateChange(bItem, true);
        }
        else
        {
    		if(mListener != null)
    			mListener.onItemPurchasedStateChange(bItem, false);
        }
    }
    
	/** Callback from GoogleBillingServiceConnection */
	void responseCodeReceived(final GoogleBillingServiceConnection.RequestPurchase request, final GoogleBillingConsts.ResponseCode responseCode) 
	{
		// Response codes for purchase requests are only logged.
		Log.d("GoogleBillingImpl", "responseCodeReceived - RequestPurchase request: " + responseCode.toString());
	}

	/** Callback from GoogleBillingServiceConnection */
	void responseCodeReceived(final GoogleBillingServiceConnection.RestoreTransactions request, final GoogleBillingConsts.ResponseCode responseCode) 
	{
		Log.d("GoogleBillingImpl", "responseCodeReceived - RestoreTransaction request: " + responseCode.toString());
		
        if(responseCode == GoogleBillingConsts.ResponseCode.RESULT_OK)
        {
        	// Persisting the flag stops checkBillingSupportedResponse from requesting another
        	// restore.
        	mSettingsCtrl.set(ESetting.BillingGoogleTransactionsRestored, true);
        }
	}
    	
	
	@Override
	public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener)
	{
		mListener = listener;
		mSettingsCtrl = settingsCtrl;
		mServiceContext = context;
		// Only the sending of the check is tested here, and the support answer comes back through
		// checkBillingSupportedResponse. If sending fails, the listener gets false at once,
		// followed by a generic error.
		if(!getBillingServiceConnection().checkBillingSupported()) 
		{
			if(mListener != null)
				mListener.onBillingSupportedResult(false);
			
			Log.e("GoogleBillingImpl", "create() - Could not execute CHECK_BILLING_SUPPORTED request.");
			sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GenericError, -1, 
					"Could not execute CHECK_BILLING_SUPPORTED request."));
		}
	}

	@Override
	public void destroy()
	{
	}

	public void handleBillingReceiverCommand(Intent intent, int startId)
	{
		// Forwards a command from the billing receiver to the connection and creates the
		// connection if needed.
		getBillingServiceConnection().handleCommand(intent, startId);
	}

	@Override
	public void purchase(EBillingItem bItem, Context activityContext)
	{
		// the buy page is started on this activity context
		mActivityContext = activityContext;
		// getProductId returns null for an item without a mapping, and that null is passed on as
		// is.
		getBillingServiceConnection().requestPurchase(GoogleBillingItemMap.getProductId(bItem), "");
	}

}
