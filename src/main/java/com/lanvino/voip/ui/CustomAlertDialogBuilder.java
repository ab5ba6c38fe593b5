/*
 * Shows a titleless dialog built from a custom notification layout, with an icon, a title, a
 * message and a single OK button, colored from the notification color resources. Callers fill it
 * through setIcon, setMessage and setTitle after construction. OK dismisses it and, when it was
 * built for a background alert hosted by MainActivity, also finishes that activity.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

public class CustomAlertDialogBuilder extends Dialog
implements android.view.View.OnClickListener {
	private final Context mContext;

	private ImageView mIcon;
	private TextView mTitle;
	private TextView mMessage; 

	/**
	 * When true, pressing OK also finishes the host MainActivity.
	 */
	private boolean mForBGAlert = false;

	public CustomAlertDialogBuilder(Context context, boolean forBGAlert) {
		super(context, R.style.ThemeDialogCustom);
		mContext = context;
		mForBGAlert = forBGAlert;

		// The window feature must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		int borderColor = mContext.getResources().getColor(
				R.color.customNotificationBorderColor);
		int textColor = mContext.getResources().getColor(
				R.color.customNotificationTextColor);
		
		View view = View.inflate(mContext,
				R.layout.custom_notification_dlg, null);
		
		mTitle = (TextView) view.findViewById(R.id.tvCustomAlertDlgTitle);
		mTitle.setTextColor(textColor);
		mIcon = (ImageView) view.findViewById(R.id.ivCustomAlertDlgIcon);
		mMessage = (TextView) view.findViewById(R.id.tvCustomAlertDlgMessage);
		mMessage.setTextColor(textColor);

		// The outer layout takes the border color, and the title and content areas take the
		// background color.
		view.findViewById(R.id.llCustomAlertDlg).setBackgroundColor(
				borderColor);


		mContext.getResources().getColor(
				R.color.customNotificationBorderColor);
		view.findViewById(R.id.llCustomAlertDlg_title).setBackgroundColor(
				mContext.getResources().getColor(
						R.color.customNotificationBackgroundColor));
		view.findViewById(R.id.llCustomAlertDlg_content).setBackgroundColor(
				mContext.getResources().getColor(
						R.color.customNotificationBackgroundColor));

		// Only the OK button is wired to this dialog's onClick.
		view.findViewById(R.id.btnCustomAlertDlgOk).setOnClickListener(this);
		
		setContentView(view);
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
		
		// The host is finished only for background alerts, and only when the context is
		// MainActivity.
		if(mForBGAlert) {
			if(mContext instanceof MainActivity) {
				((MainActivity)mContext).finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog and is consumed; other keys return false without calling
		// super.
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dismiss();
			handled = true;
			break;
		}

		if (handled) {
			return true;
		}

		return false;
	}

	/**
	 * Takes a drawable resource id.
	 */
	public void setIcon(int icon) {
		mIcon.setImageResource(icon);
	}

	public void setMessage(CharSequence msg) {
		mMessage.setText(msg);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	@Override
	public void setTitle(int titleResID) {
		// Takes a string resource id, not literal text.
		mTitle.setText(titleResID);
	}

}
