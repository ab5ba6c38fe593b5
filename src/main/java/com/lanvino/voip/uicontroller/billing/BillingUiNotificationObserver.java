/*
 * Shows pending billing notifications in one reused dialog that cannot be cancelled. When the UI
 * controller reports a pending notification, the check is posted to the main thread. If the dialog
 * is not already up, showNotification fetches the next notification from the controller and fills
 * the title and both message views. The close button can suppress that notification type, then
 * dismisses the dialog and calls showNotification again, so the dialog reopens for as long as
 * getPendingNotification keeps returning one. mNotification holds the notification on screen, so
 * the close handler knows which type to suppress.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Threading;
import com.solmetro.gd.R;

public class BillingUiNotificationObserver implements IBillingUiCtrlObserver {

	private IBillingUiCtrlActions mBillingController;
	private Context mActivityContext;
	private BillingNotification mNotification;
	private Dialog mNotificationDialog;
	
	public BillingUiNotificationObserver(IBillingUiCtrlActions controller, Context context)
	{
		mBillingController = controller;
		mActivityContext = context;
		// Built once with the given context, so all notifications reuse the same dialog and views.
		mNotificationDialog = new Dialog(mActivityContext);
		mNotificationDialog.setContentView(R.layout.billing_ui_notification);
		mNotificationDialog.setCancelable(false); // Require the user to explicitly press the OK button.

		Button btnClose = (Button)mNotificationDialog.findViewById(R.id.btnInAppBillingNotificationClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				if (((CheckBox)mNotificationDialog.findViewById(R.id.cbBillingNotificationSuppressWarnings)).isChecked()) {
					// mNotification is the notification shown when the dialog opened, so
					// suppression applies to its type before the next one is fetched.
					mBillingController.supressNotifications(mNotification.getNotificationType(), true);
				}
    			mNotificationDialog.dismiss();
    			// Checks at once for another pending notification; if the controller returns null,
    			// the dialog stays closed.
    			showNotification();
    		}
		});
	}

	private String getDefaultMessage(BillingNotification notification)
	{
		// Stays empty for any type outside the two cases, and showNotification then hides the
		// default-message view.
		String retVal = "";
		switch (notification.getNotificationType()) {
		case GoogleBillingNotSupported:
			retVal = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
			break;
			
		case GoogleCouldNotRestoreTransactions:
			retVal = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
			break;
		}
		return retVal;
	}

	private int getTitleResId(BillingNotification notification)
	{
		// Stays -1 only for a severity other than Info, Warning or Error.
		int retVal = -1;
    	switch (notification.getNotificationType().getSeverity()) 
    	{
    	case Info:
    		retVal = R.string.tBillingInfoTitle;
    		break;
    	case Warning:
    		retVal = R.string.tBillingWarningTitle;
    		break;
    	case Error:
    		retVal = R.string.tBillingErrorTitle;
    		break;
    	}
    	return retVal;
	}
	
	
	@Override
	public void onBillingNotificationPending() {
		Threading.executeOnMainThread(new Runnable() {
			public void run() {
				// Skipping while the dialog is up keeps mNotification unchanged; the pending item
				// is fetched instead by the close button's call to showNotification.
				if (!mNotificationDialog.isShowing()) {
					showNotification();
				}
			}
		});
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem item,
			boolean itemIsPurchased) {
		// not used
	}
	
	/**
	 * Unlike onBillingNotificationPending, this does not check isShowing and does not switch
	 * threads, so a direct caller must already be on the main thread.
	 */
	public void showNotification() {
		mNotification = mBillingController.getPendingNotification();
		if (mNotification != null) {

			mNotificationDialog.setTitle(getTitleResId(mNotification));
			
    		TextView tvDefaultMessage = (TextView)mNotificationDialog.findViewById(R.id.tvBillingNotificationDefaultMessage);
    		String defaultMessage = getDefaultMessage(mNotification);
    		// TextUtils.isEmpty treats null as empty, so each view is hidden when its text is
    		// missing; for example, a GoogleCouldNotRestoreTransactions notification with no
    		// custom message shows only the default text.
    		if (TextUtils.isEmpty(defaultMessage)) {
    			tvDefaultMessage.setVisibility(View.GONE);
    		} else {
    			tvDefaultMessage.setVisibility(View.VISIBLE);
    			tvDefaultMessage.setText(defaultMessage);
    		}
    		
    		TextView tvCustomMessage = (TextView)mNotificationDialog.findViewById(R.id.tvBillingNotificationCustomMessage); 
    		String customMessage = mNotification.getMessage();
    		if (TextUtils.isEmpty(customMessage)) {
    			tvCustomMessage.setVisibility(View.GONE);
    		} else {
    			tvCustomMessage.setVisibility(View.VISIBLE);
    			tvCustomMessage.setText(customMessage);
    		}
    		
    		mNotificationDialog.show();
    	} 		
	}

}
