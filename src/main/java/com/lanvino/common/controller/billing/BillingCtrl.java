/*
 * Keeps the set of purchased billing items, persisted as a comma-separated setting, and a queue of
 * user notifications, while handing actual purchases to a store-specific IBillingImpl chosen from
 * BillingUtils.getBillingType. The implementation reports back through the IBillingImplListener
 * methods. Purchase-state changes update feature settings, the purchased list and observers.
 * Notifications pass a persisted suppression map, are queued, and observers are told one is
 * pending so they can pull it with getPendingNotification. isPurchased and isBillingSupported
 * answer from this cached state, and shutDown destroys the implementation.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.BillingNotification.EBillingNotificationType;
import com.lanvino.common.controller.billing.amazon.AmazonBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl.SettingsUpdateTransaction;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The instance and control of the Billing Controller. It handles all the
 * billing operations of the application.
 *
 * <u>Settings used by billing:</u>
 * <ul>
 * <li>BillingSuppressedNotifications
 * <li>BillingPurchasedItems
 * </ul>
 */
public class BillingCtrl
        extends RCtrlBase<IBillingCtrlObserver, IBillingCtrlActions>
        implements IBillingCtrlActions, IBillingImplListener {

    private Context mServiceContext;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Purchased items in insertion order; add and remove keep it free of duplicates and write
     * every change back to the BillingPurchasedItems setting.
     */
    private ArrayList<EBillingItem> mPurchasedItems = new ArrayList<EBillingItem>();
    /**
     * Null means the store has not answered yet; builds without billing get false at once,
     * otherwise the value comes from onBillingSupportedResult.
     */
    private Boolean mIsBillingSupported = null;
    /**
     * FIFO queue filled by sendNotification and drained one entry at a time by
     * getPendingNotification.
     */
    private ArrayList<BillingNotification> mPendingNotifications = new ArrayList<BillingNotification>();
    /**
     * A true value for a type drops notifications of that type; a missing or false entry lets them
     * through.
     */
    private Map<BillingNotification.EBillingNotificationType, Boolean> mSuppressedNotifications;

    private IBillingImpl mBillingImpl;

    public BillingCtrl(Context context, ISettingsCtrlActions settingsCtrl) {

        mSettingsCtrl = settingsCtrl;
        mServiceContext = context;
        // Saved state is loaded before the implementation is created, so callbacks into this
        // listener during create already see the purchased list and suppression map.
        loadPurchasedItems();
        loadSuppressedNotifications();

        mBillingImpl = createBillingImpl();
        // Only the None type gets the dummy implementation, which never reports support, so the
        // answer is fixed to false here.
        if (BillingUtils.getBillingType() == EBillingType.None)
            mIsBillingSupported = Boolean.valueOf(false);

        // Create and initialize specific billing implementation.
        mBillingImpl.create(mServiceContext, mSettingsCtrl, this);

    }

    private void addPurchadedItem(EBillingItem item) {
        // The contains check keeps the list duplicate-free and skips a settings write when nothing
        // changed.
        if (!mPurchasedItems.contains(item)) {
            mPurchasedItems.add(item);
            savePurchasedItems();
        }
    }

    private IBillingImpl createBillingImpl() {
        IBillingImpl billingImpl = null;

        // Decide which billing implementation to use if any.
        EBillingType billingType = BillingUtils.getBillingType();
        // getBillingType only yields None, Google or Amazon, so the dummy branch is taken exactly
        // for None.
        if (billingType == EBillingType.Google)
            billingImpl = new GoogleBillingImpl();
        else if (billingType == EBillingType.Amazon)
            billingImpl = new AmazonBillingImpl();
        else
            // Create a dummy billing implementation if the billing is not specified.
            billingImpl = new DummyBillingImpl();

        return billingImpl;
    }

    private void loadPurchasedItems() {

        // Cleared first so a reload replaces the list rather than appending to it.
        mPurchasedItems.clear();
        if (mSettingsCtrl == null) {
            Log.e("BillingCtrl", "loadPurchasedItems - Settings not initialized.");
            return;
        }

        String purchasedItemsStr = mSettingsCtrl.getStr(ESetting.BillingPurchasedItems);

        // A missing value or the _null_ marker means nothing has been bought.
        if (purchasedItemsStr == null || purchasedItemsStr.equals("_null_"))
            return;

        // Example: "Foo,,G729Codec" splits into three parts; the empty one is skipped, Foo fails
        // valueOf and is logged, leaving [G729Codec]. A saved empty string splits to one empty
        // part and yields no items.
        String purchasedItems[] = purchasedItemsStr.split(",");

        for (int i = 0; i < purchasedItems.length; i++) {
            if (TextUtils.isEmpty(purchasedItems[i]))
                continue;

            EBillingItem item;
            try {
                // valueOf throws for unknown names; catching it turns a stale entry into a logged
                // skip instead of aborting the whole load.
                item = EBillingItem.valueOf(purchasedItems[i]);
            } catch (IllegalArgumentException e) {
                item = null;
            }
            if (item == null) {
                Log.e("BillingCtrl", "loadPurchasedItems - Invalid item: " + purchasedItems[i]);
            } else {
                mPurchasedItems.add(item);
            }
        }
    }

    private void loadSuppressedNotifications() {

        mSuppressedNotifications = mSettingsCtrl
                .getMap(ESetting.BillingSuppressedNotifications, EBillingNotificationType.class, Boolean.class);

        // No stored map means nothing is suppressed, so an empty EnumMap keyed by the notification
        // enum is used.
        if (mSuppressedNotifications == null) {
            mSuppressedNotifications = new EnumMap<EBillingNotificationType, Boolean>(
                    EBillingNotificationType.class);
        }
    }

    private void removePurchasedItem(EBillingItem item) {
        if (mPurchasedItems.contains(item)) {
            mPurchasedItems.remove(item);
            savePurchasedItems();
        }
    }

    private void savePurchasedItems() {

        if (mSettingsCtrl == null) {
            Log.d("BillingCtrl", "savePurchasedItems - Settings not initialized.");
            return;
        }

        // Joins names with commas, e.g. [G729Codec, VideoFeature] becomes
        // "G729Codec,VideoFeature"; an empty list is stored as an empty string, which
        // loadPurchasedItems reads back as no items.
        String purchasedItems = "";
        for (int i = 0; i < mPurchasedItems.size(); i++) {
            if (i > 0)
                purchasedItems += ",";
            purchasedItems += mPurchasedItems.get(i).name();
        }
        mSettingsCtrl.set(ESetting.BillingPurchasedItems, purchasedItems);
    }

    private void saveSuppressedNotifications() {
        mSettingsCtrl.set(ESetting.BillingSuppressedNotifications, mSuppressedNotifications);
    }

    private void sendNotification(BillingNotification notification) {
        // Only a stored true discards. The notification is queued before observers are told, so an
        // observer pulling it during the callback finds it.
        Boolean discard = mSuppressedNotifications.get(notification.getNotificationType());
        if (discard == null || !discard) {
            mPendingNotifications.add(notification);
            fireOnBillingNotificationPending();
        }
    }

    /**
     * Dispatches the ItemPurchasedStateChange event to all subscribers.
     */
    void fireOnBillingItemPurchasedStateChange(final EBillingItem item, final boolean isPurchased) {
        // notifyObserver from RCtrlBase runs the action for the registered observers; the
        // parameters are final so the anonymous class can capture them.
        notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
            public void execute(IBillingCtrlObserver observer) {
                observer.onItemPurchasedStateChange(item, isPurchased);
            }
        });
    }

    /**
     * Dispatches the BillingNotificationPending event to all subscribers.
     */
    void fireOnBillingNotificationPending() {
        notifyObserver(new INotificationAction<IBillingCtrlObserver>() {
            public void execute(IBillingCtrlObserver observer) {
                observer.onBillingNotificationPending();
            }
        });
    }

    public IBillingImpl getBillingImpl() {
        return mBillingImpl;
    }

    public IBillingCtrlActions getEvents() {
        return this;
    }

    /**
     * Removes and returns the oldest queued notification, or null when the queue is empty, so a
     * caller can loop until null after a pending event.
     */
    public BillingNotification getPendingNotification() {
        BillingNotification notification = null;
        if (mPendingNotifications.size() > 0) {
            notification = mPendingNotifications.get(0);
            mPendingNotifications.remove(0);
        }
        return notification;
    }

    public Boolean isBillingSupported() {

        // The build type is checked first so builds without billing answer false without queuing a
        // notification.
        if (BillingUtils.getBillingType() == EBillingType.None) {
            // Billing is not included in this build.
            return Boolean.valueOf(false);
        }

        // Returns null while the answer is unknown. When support is known to be false, each call
        // queues another not-supported notification for the matching store, unless that type is
        // suppressed.
        if (mIsBillingSupported != null && !mIsBillingSupported) {
            if (BillingUtils.getBillingType() == EBillingType.Google)
                sendNotification(new BillingNotification(
                        EBillingNotificationType.GoogleBillingNotSupported, -1, null));
            else if (BillingUtils.getBillingType() == EBillingType.Amazon)
                sendNotification(new BillingNotification(
                        EBillingNotificationType.AmazonBillingNotSupported, -1, null));
        }

        return mIsBillingSupported;
    }

    public boolean isPurchased(EBillingItem item) {

        // An enabled auto-buy setting counts as purchased even when the item is not in the
        // purchased list.
        ESetting autoBuySetting = item.getAutoBuySetting();
        if (autoBuySetting != null && mSettingsCtrl.getBool(autoBuySetting)) {
            return true;
        }

        return mPurchasedItems.contains(item);
    }

    public void onBillingNotification(BillingNotification notification) {
        sendNotification(notification);
    }

    public void onBillingSupportedResult(boolean isSupported) {
        mIsBillingSupported = Boolean.valueOf(isSupported);
        Log.d("BillingCtrl", "onBillingSupportedResult(supported = " + isSupported);
    }

    public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {

        // Special handling of the G729 codec.
        if (item == EBillingItem.G729Codec) {
            // Each feature's dependent settings are switched together in one transaction so they
            // change as a unit; BroadWorksFeature has no branch and only updates the purchased
            // list.
            SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
            transaction.set(ESetting.G729Cell, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.G729Wifi, Boolean.valueOf(isPurchased));
            transaction.commitUpdates();
            Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - G729 codec settings updated.");
        } else if (item == EBillingItem.IMPSFeature) {
            SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
            transaction.set(ESetting.ImPresence, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.Sms, Boolean.valueOf(isPurchased));
            transaction.commitUpdates();
            Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - IMPS settings updated.");
        } else if (item == EBillingItem.VideoFeature) {
            SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
            transaction.set(ESetting.H264Wifi, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.H264Cell, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.VP8Wifi, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.VP8Cell, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.VideoEnabled, Boolean.valueOf(isPurchased));
            transaction.commitUpdates();
            Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - video codec settings updated.");
        } else if (item == EBillingItem.AMRWBCodec) {
            // Special handling of the AMR-WB codec.
            SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
            transaction.set(ESetting.AMRWBCell, Boolean.valueOf(isPurchased));
            transaction.set(ESetting.AMRWBWifi, Boolean.valueOf(isPurchased));
            transaction.commitUpdates();
            Log.d("BillingCtrl", "onBillingItemPurchasedStateChange - AMR-WB codec settings updated.");
        }


        // The list and observers are updated for every item after the settings; observers are
        // notified even when the item was already in that state.
        if (isPurchased) {
            addPurchadedItem(item);
        } else {
            removePurchasedItem(item);
        }
        fireOnBillingItemPurchasedStateChange(item, isPurchased);
    }

    public void onResetAllItemsPurchasedState() {

        // Iterates the enum rather than mPurchasedItems because each call removes the item from
        // that list, which would disturb iteration over it.
        for (EBillingItem item : EBillingItem.values()) {
            if (mPurchasedItems.contains(item)) {
                onItemPurchasedStateChange(item, false);
            }
        }
        savePurchasedItems();
    }

    public void purchase(EBillingItem item, Context context) {
        // With the dummy implementation this only logs, and no state-change callback follows.
        mBillingImpl.purchase(item, context);
    }

    public void shutDown() throws Throwable {
        // Destroy billing implementation.
        mBillingImpl.destroy();
    }

    /**
     * The whole map is written back on every change, so a suppression survives restarts.
     */
    public void supressNotifications(EBillingNotificationType type, boolean isSuppressed) {
        mSuppressedNotifications.put(type, isSuppressed);
        saveSuppressedNotifications();
    }

    /**
     * No-op implementation for builds without billing: it never calls the listener back and
     * purchase only logs.
     */
    private static class DummyBillingImpl implements IBillingImpl {

        public void create(Context context, ISettingsCtrlActions settings, IBillingImplListener listener) {

        }

        public void destroy() {

        }

        public void purchase(EBillingItem item, Context context) {
            Log.i("BillingCtrl", "purchase: billing is not included in this build");
        }

    }
}
