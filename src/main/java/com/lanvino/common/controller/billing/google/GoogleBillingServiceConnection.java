package com.lanvino.common.controller.billing.google;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Connection to the market's in-app billing service. Requests are queued until the service is
 * bound, sent through its binder, and their answers are passed back to GoogleBillingImpl: the
 * immediate results of the requests here, the later response codes and purchase state changes
 * through handleCommand (the billing receiver's intents).
 */
public class GoogleBillingServiceConnection implements ServiceConnection
{
	private static final String TAG = "GoogleBillingServiceConnection";

	private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_BILLING_SERVICE_DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

	// Actions of the intents passed to handleCommand
	private static final String ACTION_CONFIRM_NOTIFICATION = "com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION";
	private static final String ACTION_GET_PURCHASE_INFORMATION = "com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Extras of those intents
	private static final String NOTIFICATION_ID = "notification_id";
	private static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	private static final String INAPP_REQUEST_ID = "request_id";
	private static final String INAPP_RESPONSE_CODE = "response_code";

	// Keys of the request and response bundles
	private static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	private static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	private static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	private static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	private static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	private static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	private static final String BILLING_REQUEST_NONCE = "NONCE";
	private static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	private static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

	private GoogleBillingImpl mBillingImpl;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;

	/** The bound service's binder, null while not bound. */
	private IBinder mService = null;

	private LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/** Sent requests waiting for their response code, by request id. */
	private Map<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	public GoogleBillingServiceConnection(GoogleBillingImpl billingImpl, Context context, ISettingsCtrlActions settingsCtrl)
	{
		mBillingImpl = billingImpl;
		mContext = context;
		mSettingsCtrl = settingsCtrl;
	}

	/**
	 * One request to the billing service. run() sends it, or queues it until the service is
	 * bound; it returns false when the service cannot be bound.
	 */
	abstract class BillingRequest
	{
		protected long mRequestId = GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;

		boolean run()
		{
			if (mService != null)
			{
				return send();
			}
			if (bindToMarketBillingService())
			{
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean send()
		{
			try
			{
				mRequestId = run(mService);
				if (mRequestId >= 0)
				{
					mSentRequests.put(mRequestId, this);
				}
				return true;
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "remote billing service crashed", e);
				mService = null;
				return false;
			}
		}

		Bundle makeRequestBundle(String method)
		{
			Bundle request = new Bundle();
			request.putString(BILLING_REQUEST_METHOD, method);
			request.putInt(BILLING_REQUEST_API_VERSION, 1);
			request.putString(BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		/** Sends the request and returns its request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
		protected abstract long run(IBinder service) throws RemoteException;

		/** The response code that the market sent later for this request. */
		protected void responseCodeReceived(GoogleBillingConsts.ResponseCode responseCode)
		{
		}
	}

	class CheckBillingSupported extends BillingRequest
	{
		@Override
		protected long run(IBinder service) throws RemoteException
		{
			Bundle response = sendBillingRequest(service, makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt(BILLING_RESPONSE_RESPONSE_CODE, GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
			mBillingImpl.checkBillingSupportedResponse(responseCode == GoogleBillingConsts.ResponseCode.RESULT_OK.ordinal());
			return GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public class RequestPurchase extends BillingRequest
	{
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload)
		{
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run(IBinder service) throws RemoteException
		{
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
			{
				request.putString(BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = sendBillingRequest(service, request);
			PendingIntent pendingIntent = response.getParcelable(BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null)
			{
				Log.e(TAG, "Error with requestPurchase");
				return GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			mBillingImpl.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(BILLING_RESPONSE_REQUEST_ID, GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(GoogleBillingConsts.ResponseCode responseCode)
		{
			mBillingImpl.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest
	{
		@Override
		protected long run(IBinder service) throws RemoteException
		{
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(BILLING_REQUEST_NONCE, Nonce.next());
			Bundle response = sendBillingRequest(service, request);
			return response.getLong(BILLING_RESPONSE_REQUEST_ID, GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(GoogleBillingConsts.ResponseCode responseCode)
		{
			mBillingImpl.responseCodeReceived(this, responseCode);
		}
	}

	class ConfirmNotifications extends BillingRequest
	{
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds)
		{
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run(IBinder service) throws RemoteException
		{
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = sendBillingRequest(service, request);
			return response.getLong(BILLING_RESPONSE_REQUEST_ID, GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	class GetPurchaseInformation extends BillingRequest
	{
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds)
		{
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run(IBinder service) throws RemoteException
		{
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(BILLING_REQUEST_NONCE, Nonce.next());
			request.putStringArray(BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = sendBillingRequest(service, request);
			return response.getLong(BILLING_RESPONSE_REQUEST_ID, GoogleBillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/** Nonces of the requests that ask for signed purchase data. */
	private static class Nonce
	{
		private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

		static long next()
		{
			return RANDOM.nextLong();
		}
	}

	/**
	 * Calls sendBillingRequest(Bundle) of the market's billing service through its binder.
	 */
	private static Bundle sendBillingRequest(IBinder service, Bundle request) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeInterfaceToken(MARKET_BILLING_SERVICE_DESCRIPTOR);
			data.writeInt(1);
			request.writeToParcel(data, 0);
			service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			Bundle response = (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
			return response != null ? response : new Bundle();
		}
		finally
		{
			reply.recycle();
			data.recycle();
		}
	}

	private boolean bindToMarketBillingService()
	{
		try
		{
			Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage("com.android.vending");
			if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
			{
				return true;
			}
			Log.e(TAG, "Could not bind to the market billing service.");
		}
		catch (SecurityException e)
		{
			Log.e(TAG, "Security exception binding the market billing service: " + e);
		}
		return false;
	}

	public boolean checkBillingSupported()
	{
		return new CheckBillingSupported().run();
	}

	public boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions()
	{
		return new RestoreTransactions().run();
	}

	/**
	 * Handles the billing receiver's intents: response codes of sent requests, purchase state
	 * changes and the notifications to confirm or to fetch.
	 */
	public void handleCommand(Intent intent, int startId)
	{
		String action = intent.getAction();
		Log.d(TAG, "handleCommand() action: " + action);
		if (ACTION_CONFIRM_NOTIFICATION.equals(action))
		{
			String[] notifyIds = intent.getStringArrayExtra(NOTIFICATION_ID);
			new ConfirmNotifications(notifyIds).run();
		}
		else if (ACTION_GET_PURCHASE_INFORMATION.equals(action))
		{
			String notifyId = intent.getStringExtra(NOTIFICATION_ID);
			new GetPurchaseInformation(new String[] { notifyId }).run();
		}
		else if (ACTION_PURCHASE_STATE_CHANGED.equals(action))
		{
			purchaseStateChanged(intent.getStringExtra(INAPP_SIGNED_DATA));
		}
		else if (ACTION_RESPONSE_CODE.equals(action))
		{
			long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
			int responseCodeIndex = intent.getIntExtra(INAPP_RESPONSE_CODE, GoogleBillingConsts.ResponseCode.RESULT_ERROR.ordinal());
			BillingRequest request = mSentRequests.remove(requestId);
			if (request != null)
			{
				request.responseCodeReceived(GoogleBillingConsts.ResponseCode.valueOf(responseCodeIndex));
			}
		}
	}

	/**
	 * Passes each order of the signed purchase data to GoogleBillingImpl and confirms the
	 * notifications that came with it.
	 */
	private void purchaseStateChanged(String signedData)
	{
		if (signedData == null)
		{
			Log.e(TAG, "purchaseStateChanged - no signed data");
			return;
		}
		LinkedList<String> notifyIds = new LinkedList<String>();
		try
		{
			JSONObject jObject = new JSONObject(signedData);
			JSONArray jTransactionsArray = jObject.optJSONArray("orders");
			int numTransactions = (jTransactionsArray == null) ? 0 : jTransactionsArray.length();
			for (int i = 0; i < numTransactions; i++)
			{
				JSONObject jElement = jTransactionsArray.getJSONObject(i);
				GoogleBillingConsts.PurchaseState purchaseState = GoogleBillingConsts.PurchaseState.valueOf(jElement.getInt("purchaseState"));
				String productId = jElement.getString("productId");
				long purchaseTime = jElement.getLong("purchaseTime");
				String orderId = jElement.optString("orderId", "");
				String developerPayload = jElement.optString("developerPayload", null);
				if (jElement.has("notificationId"))
				{
					notifyIds.add(jElement.getString("notificationId"));
				}
				mBillingImpl.purchaseResponse(purchaseState, productId, orderId, purchaseTime, developerPayload);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "purchaseStateChanged - JSON exception: ", e);
			return;
		}
		if (!notifyIds.isEmpty())
		{
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).run();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.d(TAG, "Billing service connected");
		mService = service;
		if (service == null)
		{
			onServiceDisconnected(name);
			return;
		}
		// Send the requests queued while binding.
		while (!mPendingRequests.isEmpty())
		{
			BillingRequest request = mPendingRequests.removeFirst();
			if (!request.send())
			{
				// The service is gone again; bind anew for the requests left.
				bindToMarketBillingService();
				break;
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Log.w(TAG, "Billing service disconnected");
		mService = null;
		// A check that never reached the service tells GoogleBillingImpl billing is not supported.
		for (BillingRequest request : mPendingRequests)
		{
			if (request instanceof CheckBillingSupported)
			{
				mBillingImpl.checkBillingSupportedResponse(false);
			}
		}
		mPendingRequests.clear();
	}
}
