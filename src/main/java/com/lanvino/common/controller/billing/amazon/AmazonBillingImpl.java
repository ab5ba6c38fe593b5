/*
 * Keeps each Amazon account's in-app purchase records as JSON strings in settings, keyed by user
 * id, and turns purchasing responses into purchased or not-purchased changes on the listener.
 * create loads the stored records, registers the observer and requests the user id and item data.
 * processGetUserIdResponse switches to the reported user, replaying that user's saved purchases,
 * then requests purchase updates from the user's offset. A purchase moves from SENT (purchase) to
 * RECEIVED (updatePurchaseData, which also raises the SKU count) to FULFILLED
 * (purchaseResponseSuccess). Each handler that changes a record ends in saveUserData, and most of
 * them log and do nothing until a current user exists.
 */
package com.lanvino.common.controller.billing.amazon;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBillingImpl implements IBillingImpl {

	/**
	 * Null until a non-empty user id is loaded from settings or received; every handler below
	 * checks it before touching records.
	 */
	private UserData mCurrentUser;
	private AmazonBillingPurchasingObserver mPurchasingObserver;
	private Context mServiceContext;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Only the current user's entry is rewritten by saveUserData; other users' entries stay as
	 * stored strings until switchCurrentUser parses one.
	 */
	private Map<String, String> mUserData; // Map json representations of UserData objects with userId as keys

	/**
	 * Null-checked before most calls, but switchCurrentUser calls it directly, so create must have
	 * set it before any user switch.
	 */
	private IBillingImplListener mListener = null;

	/**
	 * Per-SKU count raised once for each received purchase response and lowered once for each
	 * revoked SKU; switchCurrentUser treats a count above zero as still owned. Example: two
	 * purchases and one revoke leave 1, so the item is restored.
	 */
	protected static class SKUData {

		private int fulfilledCount;
		private String sku;

		public SKUData() {
			sku = "";
			fulfilledCount = 0;
		}

		public SKUData(String sku) {
			this.sku = sku;
			this.fulfilledCount = 0;
		}

		/**
		 * Both keys are required; sku is read first, so if fulfilledCount is missing the new sku
		 * is kept, the count keeps its old value and the exception is only printed.
		 */
		public void fromJSON(JSONObject json) {
			if (json != null) {
				try {
					sku = json.getString("sku");
					fulfilledCount = json.getInt("fulfilledCount");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * No lower bound: revoking a SKU whose count is 0 gives -1, which still reads as not
		 * fulfilled because the check is greater than zero.
		 */
		public void fulfilledCountDown() {
			this.fulfilledCount--;
		}

		public void fulfilledCountUp() {
			this.fulfilledCount++;
		}

		public int getFulfilledCount() {
			return fulfilledCount;
		}

		public String getSKU() {
			return this.sku;
		}

		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("sku", getSKU());
				json.put("fulfilledCount", getFulfilledCount());
			} catch (JSONException e) {
				Log.e("AmazonBillingImpl", "toJSON: ERROR serializing: " + this);
			}
			return json;
		}

		@Override
		public String toString() {
			return "SKUData [sku=" + sku + ", fulfilledCount=" + fulfilledCount + "]";
		}
	}

	/**
	 * Holds the given sets without copying them; userId is read only by toString.
	 */
	protected static class PurchaseUpdatesData {

		private final String userId;
		private final Set<Receipt> receipts;
		private final Set<String> revokedSkus;

		public PurchaseUpdatesData(String userId, Set<Receipt> receipts, Set<String> revokedSkus) {
			this.userId = userId;
			this.receipts = receipts;
			this.revokedSkus = revokedSkus;
		}

		public Set<Receipt> getReceipts() {
			return receipts;
		}

		public Set<String> getRevokedSkus() {
			return revokedSkus;
		}

		@Override
		public String toString() {
			return "PurchaseUpdatesData [userId=" + userId + ", receipts=" + receipts + ", revokedSkus=" + revokedSkus + "]";
		}
	}

	/**
	 * The int codes are what PurchaseData.toJSON stores and valueOf(int) reads back; the shown
	 * code assigns SENT, RECEIVED and FULFILLED in that order and never assigns NOT_AVAILABLE.
	 */
	public static enum RequestState {
		NOT_AVAILABLE(0),
		SENT(1),
		RECEIVED(2),
		FULFILLED(3);

		private int state;

		RequestState(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}

		/**
		 * Overloads the enum's built-in valueOf(String); a code outside 0 to 3 yields null,
		 * leaving the record with no state.
		 */
		public static RequestState valueOf(int state) {
			for (RequestState rs : values()) {
				if (rs.getState() == state) {
					return rs;
				}
			}
			return null;
		}
	}

	/**
	 * One purchase request, keyed by the request id the SDK returned; token and SKU stay unset
	 * while the request is SENT.
	 */
	public static class PurchaseData {

		private String requestId;
		private String userId;

		private RequestState requestState;
		private String purchaseToken; // set after purchase response has been received successfully
		private String sku; // set after purchase response has been received successfully

		private boolean purchaseTokenFulfilled;

		public PurchaseData() {

		}

		public PurchaseData(String requestId) {
			this.requestId = requestId;
		}

		/**
		 * requestId and requestState are required; the rest use opt getters, so an absent token or
		 * SKU comes back as an empty string rather than null, and an absent flag as false.
		 */
		public void fromJSON(JSONObject json) {
			if (json != null) {
				try {
					requestId = json.getString("requestId");
					requestState = RequestState.valueOf(json.getInt("requestState"));
					purchaseToken = json.optString("purchaseToken");
					sku = json.optString("sku");
					purchaseTokenFulfilled = json.optBoolean("purchaseTokenFulfilled");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public String getPurchaseToken() {
			return purchaseToken;
		}

		public String getRequestId() {
			return requestId;
		}

		public RequestState getRequestState() {
			return requestState;
		}

		/**
		 * Throws NullPointerException when no state is set, which toJSON would hit.
		 */
		public int getRequestStateAsInt() {
			return requestState.getState();
		}

		public String getSKU() {
			return sku;
		}

		public boolean isPurchaseTokenFulfilled() {
			return purchaseTokenFulfilled;
		}

		public void setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
		}

		public void setPurchaseTokenFulfilled() {
			this.purchaseTokenFulfilled = true;
		}

		public void setRequestState(RequestState requestState) {
			this.requestState = requestState;
		}

		public void setSKU(String sku) {
			this.sku = sku;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		/**
		 * Null token, null SKU and a false flag are left out; fromJSON reads them back as empty
		 * strings and false. userId is not written.
		 */
		public JSONObject toJSON() {

			JSONObject json = new JSONObject();

			try {
				json.put("requestId", getRequestId());
				json.put("requestState", getRequestStateAsInt());
				if (getPurchaseToken() != null) {
					json.put("purchaseToken", getPurchaseToken());
				}
				if (getSKU() != null) {
					json.put("sku", getSKU());
				}
				if (isPurchaseTokenFulfilled()) {
					json.put("purchaseTokenFulfilled", true);
				}
			} catch (JSONException e) {
				Log.e("AmazonBillingImpl", "toJSON: ERROR serializing: " + this);
			}

			return json;
		}

		@Override
		public String toString() {
			return "PurchaseData [requestId=" + requestId + ", userId=" + userId
			       + ", requestState=" + requestState
			       + ", purchaseToken=" + purchaseToken + ", sku=" + sku
			       + ", purchaseTokenFulfilled=" + purchaseTokenFulfilled + "]";
		}
	}

	/**
	 * Everything stored for one account: requests by request id, SKU counts by SKU, and the
	 * purchase updates offset.
	 */
	public static class UserData {

		private Map<String, PurchaseData> mPurchaseData = new HashMap<String, PurchaseData>(); // Map of PurchaseData objects with its requestId as key
		private Map<String, SKUData> mSKUData = new HashMap<String, SKUData>(); // Map of SKUData objects with its sku as key

		/**
		 * Starts at BEGINNING, so a user with no saved offset gets a full purchase history on the
		 * first updates request.
		 */
		private Offset mPurchaseUpdatesOffset = Offset.BEGINNING;
		private String mUserId;

		public UserData(String userId) {
			mUserId = userId;
		}

		public void addPurchaseData(PurchaseData data) {
			mPurchaseData.put(data.getRequestId(), data);
		}

		/**
		 * Each map is cleared right before its array is read; if the purchaseData array is
		 * missing, the requests are already cleared and the SKU counts are left as they were.
		 */
		public void fromJSON(JSONObject json) {
			if (json != null) {
				try {

					mUserId = json.getString("userId");

					// recreate all PurchaseData objects
					mPurchaseData.clear();
					JSONArray data = json.getJSONArray("purchaseData");
					int i;
					JSONObject pdJSON;
					PurchaseData pd;
					for (i = 0; i < data.length(); i++) {
						pdJSON = data.getJSONObject(i);
						pd = new PurchaseData();
						pd.fromJSON(pdJSON);
						// A repeated requestId in the array overwrites the earlier record, so the
						// last one wins.
						mPurchaseData.put(pd.getRequestId(), pd);
					}

					// recreate all SKUData objects
					mSKUData.clear();
					JSONArray skuData = json.getJSONArray("skuData");
					JSONObject skuJSON;
					SKUData sd;
					for (i = 0; i < skuData.length(); i++) {
						skuJSON = skuData.getJSONObject(i);
						sd = new SKUData();
						sd.fromJSON(skuJSON);
						mSKUData.put(sd.getSKU(), sd);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Malformed JSON is printed and leaves the object as it was, for example an empty record
		 * from the constructor.
		 */
		public void fromJSONStr(String json) {
			if (json != null) {
				try {
					fromJSON(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public Collection<PurchaseData> getAllPurchaseData() {
			return mPurchaseData.values();
		}

		public PurchaseData getPurchaseData(String requestId) {
			return mPurchaseData.get(requestId);
		}

		/**
		 * Linear scan over all requests; a null or empty token returns null without scanning, and
		 * if two records share a token the HashMap iteration order decides which is returned.
		 */
		public PurchaseData getPurchaseDataByPurchaseToken(String purchaseToken) {
			if (!TextUtils.isEmpty(purchaseToken)) {
				Iterator<Map.Entry<String, PurchaseData>> it = mPurchaseData.entrySet().iterator();
				PurchaseData pd = null;
				while (it.hasNext()) {
					pd = it.next().getValue();
					if (purchaseToken.equals(pd.getPurchaseToken())) {
						return pd;
					}
				}
				return null;
			}
			return null;
		}

		public Offset getPurchaseUpdatesOffset() {
			return mPurchaseUpdatesOffset;
		}

		/**
		 * Creates and stores a zero-count entry for an unknown SKU, so even a read-only lookup
		 * adds the SKU, and the next saveUserData persists it.
		 */
		public SKUData getSKUData(String sku) {
			SKUData data = mSKUData.get(sku);
			if (data == null) {
				data = new SKUData(sku);
				mSKUData.put(sku, data);
			}
			return data;
		}

		public String getUserId() {
			return mUserId;
		}

		public PurchaseData removePurchaseData(String requestId) {
			return mPurchaseData.remove(requestId);
		}

		public void setPurchaseUpdatesOffset(Offset offset) {
			mPurchaseUpdatesOffset = offset;
		}

		/**
		 * Array order follows HashMap iteration, not insertion order; fromJSON rebuilds maps by
		 * key, so order does not matter there.
		 */
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();

			try {
				json.put("userId", getUserId());

				JSONArray pdArray = new JSONArray();
				Iterator<Map.Entry<String, PurchaseData>> it = mPurchaseData.entrySet().iterator();
				Map.Entry<String, PurchaseData> pdEntry;
				while (it.hasNext()) {
					pdEntry = it.next();
					pdArray.put(pdEntry.getValue().toJSON());
				}
				json.put("purchaseData", pdArray);

				json.put("purchaseUpdatesOffset", getPurchaseUpdatesOffset().toString());

				JSONArray skuDataArray = new JSONArray();
				Iterator<Map.Entry<String, SKUData>> it2 = mSKUData.entrySet().iterator();
				Map.Entry<String, SKUData> skuDataEntry;
				while (it2.hasNext()) {
					skuDataEntry = it2.next();
					skuDataArray.put(skuDataEntry.getValue().toJSON());
				}
				json.put("skuData", skuDataArray);

			} catch (JSONException e) {
				Log.e("AmazonBillingImpl", "toJSON: ERROR serializing: " + this);
			}

			return json;
		}

		public String toJSONStr() {
			return toJSON().toString();
		}
	}

	/**
	 * Rebuilds the current user from the stored user id. If that id has no stored entry, an empty
	 * record is created and saved at once, so the map always holds an entry for the stored current
	 * user; with no stored id mCurrentUser stays null.
	 */
	private void loadUserData() {

		String currentUserId = mSettingsCtrl.getStr(ESetting.BillingAmazonCurrentUserId);

		// Null when the setting has never been written; the empty map lets later puts and saves
		// work.
		mUserData = mSettingsCtrl.getMap(ESetting.BillingAmazonUserData, String.class, String.class);

		if (mUserData == null) {
			mUserData = new HashMap<String, String>();
		}

		if (!TextUtils.isEmpty(currentUserId)) {
			// Get data object for existing current user
			mCurrentUser = new UserData(currentUserId);

			String userData = mUserData.get(currentUserId);
			if (!TextUtils.isEmpty(userData)) {
				// Deserialize the user's data from json
				mCurrentUser.fromJSONStr(userData);
			} else {
				// Create new json representation of user data object
				userData = mCurrentUser.toJSONStr();
				mUserData.put(currentUserId, userData);
				saveUserData();
			}
		} else {
			mCurrentUser = null;
		}
	}

	/**
	 * Needs mCurrentUser to be non-null. Refreshes the current user's JSON in the map, then writes
	 * the current user id and the whole map in one transaction, so both settings are committed
	 * together.
	 */
	private void saveUserData() {
		mUserData.put(mCurrentUser.getUserId(), mCurrentUser.toJSONStr());
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		transaction.set(ESetting.BillingAmazonCurrentUserId, mCurrentUser.getUserId());
		transaction.set(ESetting.BillingAmazonUserData, mUserData);
		transaction.commitUpdates();
	}

	private void sendNotification(BillingNotification notification) {
		if (mListener != null) {
			mListener.onBillingNotification(notification);
		}
	}

	/**
	 * Clears all purchased states first so the previous user's items do not carry over, then
	 * rebuilds them from the new user's records: SENT requests are skipped, unfulfilled tokens are
	 * run through purchaseResponseSuccess, and fulfilled tokens re-mark their SKU if its count is
	 * above zero. Does nothing when the id already matches.
	 */
	private void switchCurrentUser(String toUserId) {
		if (!isCurrentUser(toUserId)) {

			mListener.onResetAllItemsPurchasedState();

			// Switch current user
			if (!TextUtils.isEmpty(toUserId)) {
				mCurrentUser = new UserData(toUserId);

				String userData = mUserData.get(toUserId);
				if (!TextUtils.isEmpty(userData)) {
					// Deserialize the user's data from json
					mCurrentUser.fromJSONStr(userData);

					// Get all requestIds saved for the new user (if the user existed before)
					Collection<PurchaseData> purchaseData = mCurrentUser.getAllPurchaseData();
					Log.i("AmazonBillingImpl", "switchCurrentUser: (" + purchaseData.size() + ") saved requestIds");
					String requestId;
					String sku;
					String purchaseToken;
					for (PurchaseData pd : purchaseData) {
						requestId = pd.getRequestId();
						// No purchase response has arrived yet, so there is no token or SKU to act
						// on.
						if (pd.getRequestState() == RequestState.SENT // this is an active (awaiting purchase response) requestId
						) {
							Log.i("AmazonBillingImpl", "switchCurrentUser: have not received purchase response for requestId still in SENT status: requestId (" + requestId + "), skipping");
							continue;
						}

						Log.d("AmazonBillingImpl", "switchCurrentUser: requestId (" + requestId + ") " + pd);

						purchaseToken = pd.getPurchaseToken();
						sku = pd.getSKU();

						// A response was received but the token was never marked fulfilled, so the
						// full success step is run again, which also marks the request FULFILLED
						// and saves.
						if (!pd.isPurchaseTokenFulfilled()) {
							// Has not fulfilled purchase of the purchase token against the sku yet, do it now
							Log.i("AmazonBillingImpl", "switchCurrentUser: requestId (" + requestId + ") userId (" + toUserId + ") sku (" + sku + ") purchaseToken ("
							      + purchaseToken + ") was NOT fulfilled, fulfilling purchase now");

							purchaseResponseSuccess(pd);
						} else {
							// Purchase token already fulfilled, check if the SKU is still fulfilled
							boolean isSkuFulfilled = mCurrentUser.getSKUData(sku).getFulfilledCount() > 0;
							if (isSkuFulfilled) {
								Log.i("AmazonBillingImpl", "switchCurrentUser: should fulfill sku (" + sku + ") is true, so fulfilling purchasing now");
								updatePurchaseStateForSku(sku, true);
							}

						}
					}
				} else {
					// Create new json representation of user data
					userData = mCurrentUser.toJSONStr();
					mUserData.put(toUserId, userData);
				}

				// Stores the new user as the current user id along with its refreshed record.
				saveUserData();
			} else {
				// An empty id clears the current user without saving, so the stored current user
				// id is left unchanged.
				mCurrentUser = null;
			}
		}
	}

	/**
	 * Maps the SKU to an item; a SKU with no mapped item is logged and ignored. Both branches only
	 * pass isPurchased on to the listener.
	 */
	private void updatePurchaseStateForSku(String sku, boolean isPurchased) {
		EBillingItem eBillingItem = AmazonBillingItemMap.getItem(sku);
		if (eBillingItem == null) {
			// Invalid SKU
			Log.d("AmazonBillingImpl", "updatePurchaseStateForSku: Invalid SKU");
			return;
		}
		if (isPurchased) {
			if (mListener != null) {
				mListener.onItemPurchasedStateChange(eBillingItem, true);
			}
		} else {
			if (mListener != null) {
				mListener.onItemPurchasedStateChange(eBillingItem, false);
			}
		}
	}

	/**
	 * Records are dropped, apart from the log line, while no user id has been received.
	 */
	public void addPurchaseData(PurchaseData data) {
		if (mCurrentUser != null) {
			mCurrentUser.addPurchaseData(data);
			saveUserData();
		} else {
			Log.e("AmazonBillingImpl", "addPurchaseData: User ID response haven't been received!");
		}
	}

	/**
	 * Listener and settings must be set before loadUserData reads settings, and the observer is
	 * registered before the user id and item data requests are sent.
	 */
	@Override
	public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		mListener = listener;
		mSettingsCtrl = settingsCtrl;
		mServiceContext = context;
		loadUserData();

		mPurchasingObserver = new AmazonBillingPurchasingObserver(this, mServiceContext);
		PurchasingManager.registerObserver(mPurchasingObserver);

		Log.i("AmazonBillingImpl", "create: call initiateGetUserIdRequest");
		PurchasingManager.initiateGetUserIdRequest();

		Set<String> set = AmazonBillingItemMap.getAllSkus();
		Log.i("AmazonBillingImpl", "create: call initiateItemDataRequest for skus: " + set);
		PurchasingManager.initiateItemDataRequest(set);
	}

	@Override
	public void destroy() {
	}

	/**
	 * False while there is no current user, and for a null id.
	 */
	public boolean isCurrentUser(String userId) {
		return mCurrentUser == null ? false : mCurrentUser.getUserId().equals(userId);
	}

	/**
	 * Asks for the user id again on each resume, so a different signed-in account can be picked up
	 * and switched to.
	 */
	public void onActivityResumed() {
		Log.i("AmazonBillingImpl", "onActivityResumed: call initiateGetUserIdRequest");
		PurchasingManager.initiateGetUserIdRequest();
	}

	/**
	 * A null user id means billing is not supported: the listener gets false and an
	 * AmazonBillingNotSupported notification is sent with -1 and an empty string.
	 */
	public void processGetUserIdResponse(String userId) {
		if (userId != null) {
			// After the SDK returns a user ID, call initiatePurchaseUpdatesRequest with the offset in that user ID's UserData object
			if (!isCurrentUser(userId)) {
				switchCurrentUser(userId);
			}

			// Saved per user, so the updates request continues from where this user's last updates
			// left off.
			Offset offset = mCurrentUser.getPurchaseUpdatesOffset();
			Log.i("AmazonBillingImpl", "processGetUserIdResponse: call initiatePurchaseUpdatesRequest from offset (" + offset + ")");
			PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			if (mListener != null) {
				mListener.onBillingSupportedResult(true);
			}
		} else {
			// Billing is NOT supported
			if (mListener != null) {
				mListener.onBillingSupportedResult(false);
			}
			sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.AmazonBillingNotSupported, -1, ""));
		}
	}

	/**
	 * The request is sent first because its id is the record key; it is stored as SENT until the
	 * purchase response arrives, and is not stored at all if there is no current user yet.
	 */
	@Override
	public void purchase(EBillingItem item, Context context) {
		String requestId = PurchasingManager.initiatePurchaseRequest(AmazonBillingItemMap.getSku(item));
		PurchaseData pd = new PurchaseData(requestId);
		pd.setRequestState(RequestState.SENT);
		addPurchaseData(pd);
	}

	/**
	 * The stored record is removed and the item marked purchased from the record's SKU; the SKU
	 * count is not changed.
	 */
	public void purchaseResponseAlreadyEntitled(PurchaseResponse purchaseResponse) {
		if (mCurrentUser != null) {
			String requestId = purchaseResponse.getRequestId();

			PurchaseData data = mCurrentUser.getPurchaseData(requestId);
			if (data == null) {
				Log.i("AmazonBillingImpl", "purchaseResponseAlreadyEntitled: requestId (" + requestId + ") does NOT match any requestId sent before!");
			} else {
				String sku = data.getSKU();
				mCurrentUser.removePurchaseData(requestId);
				updatePurchaseStateForSku(sku, true);
				saveUserData();
			}
		} else {
			Log.e("AmazonBillingImpl", "purchaseResponseAlreadyEntitled: User ID response haven't been received!");
		}
	}

	/**
	 * Only forgets the request; no purchased state changes.
	 */
	public void purchaseResponseFailed(PurchaseResponse purchaseResponse) {
		if (mCurrentUser != null) {
			String requestId = purchaseResponse.getRequestId();

			PurchaseData data = mCurrentUser.getPurchaseData(requestId);
			if (data == null) {
				Log.i("AmazonBillingImpl", "purchaseResponseFailed: requestId (" + requestId + ") does NOT match any requestId sent before!");
			} else {
				mCurrentUser.removePurchaseData(requestId);
				saveUserData();
			}
		} else {
			Log.e("AmazonBillingImpl", "purchaseResponseFailed: User ID response haven't been received!");
		}
	}

	/**
	 * Like a failed response: the request is dropped and nothing else changes.
	 */
	public void purchaseResponseInvalidSKU(PurchaseResponse purchaseResponse) {
		if (mCurrentUser != null) {
			String requestId = purchaseResponse.getRequestId();

			PurchaseData data = mCurrentUser.getPurchaseData(requestId);
			if (data == null) {
				Log.i("AmazonBillingImpl", "purchaseResponseInvalidSKU: requestId (" + requestId + ") does NOT match any requestId sent before!");
			} else {
				mCurrentUser.removePurchaseData(requestId);
				saveUserData();
			}
		} else {
			Log.e("AmazonBillingImpl", "purchaseResponseInvalidSKU: User ID response haven't been received!");
		}
	}

	/**
	 * Expects pd's token to match a stored record and its request id to be stored, since both
	 * lookups are dereferenced without null checks. The listener update is posted to the main
	 * thread while the token flag, FULFILLED state and save run on the calling thread.
	 */
	public void purchaseResponseSuccess(PurchaseData pd) {
		if (mCurrentUser != null) {
			String requestId = pd.getRequestId();
			final String sku = pd.getSKU();
			final String purchaseToken = pd.getPurchaseToken();

			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					updatePurchaseStateForSku(sku, true);
				}
			});

			Log.d("AmazonBillingImpl", "purchaseResponseSuccess: fulfilled SKU (" + sku + ") purchaseToken (" + purchaseToken + ")");

			// Set the purchase token to fulfilled, to avoid processing the same purchase token in the future
			mCurrentUser.getPurchaseDataByPurchaseToken(purchaseToken).setPurchaseTokenFulfilled();
			Log.i("AmazonBillingImpl", "purchaseResponseSuccess: set purchaseToken (" + purchaseToken + ") as fulfilled");

			// Set the request ID to fulfilled
			PurchaseData data = mCurrentUser.getPurchaseData(requestId);
			data.setRequestState(RequestState.FULFILLED);
			Log.i("AmazonBillingImpl", "purchaseResponseSuccess: requestId (" + requestId + ") setting requestState to (" + data.getRequestState() + ")");

			saveUserData();
		} else {
			Log.e("AmazonBillingImpl", "purchaseResponseSuccess: User ID response haven't been received!");
		}
	}

	/**
	 * Only reports the receipt's SKU as purchased on the main thread; no record, count or offset
	 * is changed here, and data is not read.
	 */
	public void purchaseUpdatesResponseSuccess(PurchaseUpdatesData data, Receipt receipt) {
		if (mCurrentUser != null) {
			Log.i("AmazonBillingImpl", "purchaseUpdatesResponseSuccess: receipt itemType (" + receipt.getItemType() + ") SKU (" + receipt.getSku() + ") purchaseToken ("
			      + receipt.getPurchaseToken() + ")");

			final String sku = receipt.getSku();
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					updatePurchaseStateForSku(sku, true);
				}
			});
		} else {
			Log.e("AmazonBillingImpl", "purchaseUpdatesResponseSuccess: User ID response haven't been received!");
		}
	}

	/**
	 * Reports the SKU as not purchased and lowers its count, so a later user switch does not
	 * restore it while the count is zero or less.
	 */
	public void purchaseUpdatesResponseSuccessRevokedSku(PurchaseUpdatesData data, String revokedSku) {
		if (mCurrentUser != null) {
			Log.i("AmazonBillingImpl", "purchaseUpdatesResponseSuccessRevokedSku: revoked sku (" + revokedSku + ")");

			final String rSku = revokedSku;
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					updatePurchaseStateForSku(rSku, false);
				}
			});

			SKUData skuData = mCurrentUser.getSKUData(revokedSku);
			skuData.fulfilledCountDown();
			Log.i("AmazonBillingImpl", "purchaseUpdatesResponseSuccessRevokedSku: fulfilled count down to (" + skuData.getFulfilledCount() + ") for sku (" + revokedSku + ")");

			saveUserData();
		} else {
			Log.e("AmazonBillingImpl", "purchaseUpdatesResponseSuccess: User ID response haven't been received!");
		}
	}

	/**
	 * Saved immediately, so the next updates request for this user starts from this offset.
	 */
	public void setPurchaseUpdatesOffset(Offset offset) {
		if (mCurrentUser != null) {
			mCurrentUser.setPurchaseUpdatesOffset(offset);
			saveUserData();
		} else {
			Log.e("AmazonBillingImpl", "setPurchaseUpdatesOffset: User ID response haven't been received!");
		}
	}

	/**
	 * Returns the updated stored record, or null when the request id is unknown or there is no
	 * current user. The SKU count rises once per call, so a second response with the same request
	 * id counts the SKU twice.
	 */
	public PurchaseData updatePurchaseData(PurchaseResponse purchaseResponse) {
		if (mCurrentUser != null) {
			String requestId = purchaseResponse.getRequestId();
			String userId = purchaseResponse.getUserId();
			Receipt receipt = purchaseResponse.getReceipt();

			// Update any stored purchase data with this request ID
			PurchaseData data = mCurrentUser.getPurchaseData(requestId);
			if (data == null) {
				// No stored purchase data for this request ID
				Log.i("AmazonBillingImpl", "updatePurchaseData: requestId (" + requestId + ") does NOT match any requestId sent before!");
			} else {
				String purchaseToken = receipt.getPurchaseToken();
				String sku = receipt.getSku();

				data.setUserId(userId);
				data.setRequestState(RequestState.RECEIVED);
				data.setPurchaseToken(purchaseToken);
				data.setSKU(sku);
				Log.d("AmazonBillingImpl", "updatePurchaseData: purchaseToken (" + purchaseToken + ") sku (" + sku + ") request state (" + data.getRequestState() + ")");

				SKUData skuData = mCurrentUser.getSKUData(sku);
				skuData.fulfilledCountUp();
				Log.i("AmazonBillingImpl", "updatePurchaseData: fulfilled count up to (" + skuData.getFulfilledCount() + ") for sku (" + sku + ")");

				saveUserData();
			}
			return data;
		} else {
			Log.e("AmazonBillingImpl", "updatePurchaseData: User ID response haven't been received!");
			return null;
		}
	}
}
