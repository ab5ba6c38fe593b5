/*
 * Builds a one-button alert dialog from an activity, either as a plain message or as HTML heading
 * and body text placed in the About layout with logos. Showing and dismissing go through the
 * MainActivity UI controller rather than the dialog itself, and the shown flag follows them: set
 * after show, cleared by the cancel and dismiss callbacks. The OK button click is forwarded to an
 * optional listener.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

public class NotificationDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	public static enum ETextType
	{
		eNormalText,
		eSimpleHtml
	}

	private ETextType meTextType;
    /**
     * True only between a show call that had a dialog and the next cancel or dismiss callback.
     */
    private boolean mbIsShown = false;   

	private AlertDialog.Builder mAlertDialogBuilder;
    private String mTitle;
    private String mHeading; 
    private String mMessage;
	private AlertDialog mAlertDialog;

	private INotificationDialogButtonClick mAlertDialogButtonClickListener;
	private boolean mIsCobrand;

	public NotificationDialog(Activity activity, String title, String heading, String message, ETextType eTextType, Boolean isCobrand, INotificationDialogButtonClick alertDialogButtonClickListener)
	{
		mTitle=title;
		mHeading=heading;
		mMessage=message;
		meTextType=eTextType;
		mAlertDialogButtonClickListener = alertDialogButtonClickListener;
		mIsCobrand = isCobrand;

		// With a null activity only an error is logged, so the builder and dialog stay null and
		// show and dismiss later do nothing.
		if (activity == null)
		{
			Log.e("NotifDialog", "specified context==null, application will crash!");
		} else
		{
			mAlertDialogBuilder = new AlertDialog.Builder(activity);
			mAlertDialogBuilder.setTitle(mTitle);

			// Only plain text makes the dialog non-cancelable. The HTML branch keeps the builder's
			// default cancelable setting.
			if (meTextType == ETextType.eNormalText)
			{
				mAlertDialogBuilder.setMessage(message);
				mAlertDialogBuilder.setCancelable(false);
			} else
			{
				//Non-plain text is shown through the About layout

				View aboutView = LayoutInflater.from(activity).inflate(R.layout.about, null);

				FrameLayout fl = new FrameLayout(activity);

				//The inflated view is filled in while attached to a temporary parent, then detached again

				fl.addView(aboutView);

				TextView tv = (TextView) fl.findViewById(R.id.tvAboutText);
				// Setting the color to the list's own default color pins the text to that single
				// color.
				tv.setTextColor(tv.getTextColors().getDefaultColor());
				tv.setText(Html.fromHtml(mHeading));

				tv = (TextView) fl.findViewById(R.id.tvAboutText1);
				tv.setTextColor(tv.getTextColors().getDefaultColor());
				tv.setText(Html.fromHtml(mMessage));

				ImageView iv = (ImageView) fl.findViewById(R.id.ivAboutLogo);
				iv.setImageResource(R.drawable.company_logo);

				// The powered-by image is replaced only for cobranded dialogs.
				if (mIsCobrand)
				{
					iv = (ImageView) fl.findViewById(R.id.ivPoweredBy);
					iv.setImageResource(R.drawable.cobrand_logo2);
				}

				// Android refuses to add a view that still has a parent, so it must be detached
				// before being given to the builder.
				fl.removeView(aboutView);

				mAlertDialogBuilder.setView(aboutView);
			}

			// The one OK button reports clicks to this object's onClick.
			mAlertDialogBuilder.setNeutralButton(LocalString.getStr(R.string.tOk), this);  
			mAlertDialogBuilder.setIcon(R.drawable.icon);

			mAlertDialog = mAlertDialogBuilder.create();

			// Both listeners clear the shown flag, so a back press and a programmatic dismissal
			// update it alike.
			mAlertDialog.setOnCancelListener(this);
			mAlertDialog.setOnDismissListener(this);
		}
	}

	public void dismiss(MainActivity ma)
	{
		if (mAlertDialog != null)
		{
			// The controller does the dismissal, and the shown flag is cleared only when onDismiss
			// fires.
			ma.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		}
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public boolean isShown()
	{
		return mbIsShown;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		mbIsShown = false;   
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The listener is optional. Without it the click only closes the dialog.
		if (mAlertDialogButtonClickListener != null)
		{
			mAlertDialogButtonClickListener.onNotificationDialogButtonClick(dialog, which);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		mbIsShown = false;		
	}

	public void show(MainActivity ma)
	{
		if (mAlertDialog != null)
		{
			ma.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog); 
			// Set right after the controller call, whether or not the dialog actually appeared.
			mbIsShown = true;
		}
	}

}
