/*
 * A toast centered on screen whose view is the custom_toast layout holding the given text, with
 * the app fonts applied to its children. The two makeCustText factories take either a string
 * resource or text.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

public class CustomToast extends Toast {

	public CustomToast(Context contxt, CharSequence text, int duration) {
		super(contxt);
		
		setGravity(Gravity.CENTER, 0, 0);

		LinearLayout llCustRoot = (LinearLayout) View.inflate(contxt, R.layout.custom_toast, null);
		
        TextView tvText = (TextView) llCustRoot.findViewById(R.id.tvCustomToastText);
        tvText.setText(text);
        
    	setView(llCustRoot);
    	
    	Utils.applyFontsToAllChildViews(llCustRoot, false);
	}
	
	public static CustomToast makeCustText(Context contxt, int resId, int duration) {
		// The resource is resolved with the given context's resources before construction.
		String text = contxt.getResources().getString(resId);
		return new CustomToast(contxt, text, duration);
	}

	public static CustomToast makeCustText(Context contxt, CharSequence text, int duration) {
		return new CustomToast(contxt, text, duration);
	}
}
