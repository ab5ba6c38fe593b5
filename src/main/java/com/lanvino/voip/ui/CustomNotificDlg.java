/*
 * A dialog without a title that loads the custom_notific_dlg frame once in its constructor. Its
 * setContentView and setTitle overrides write into views of that frame instead of replacing it:
 * content goes into the flDlgContent_customNotifDlg container and the title into
 * tvTitleText_customNotifDlg. The frame's OK button dismisses the dialog.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.solmetro.gd.R;

public class CustomNotificDlg extends Dialog {

    public CustomNotificDlg(Context context) {
        super(context);
        
        // The window feature must be requested before any content is set, or the window rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Calls super directly, because this class's own setContentView overrides insert content
        // into the frame rather than load it.
        super.setContentView(R.layout.custom_notific_dlg);
        
        findViewById(R.id.btnOk_customNotifDlg).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dismiss();
        	}
        });
    }
    
    private void _updateDlgSize() {
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
    	ViewGroup flContent = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
    	// Removing the existing children first makes each call replace the content instead of
    	// stacking it.
    	flContent.removeAllViews();
    	flContent.addView(view, params);
    	
    	_updateDlgSize();
    }
    
    @Override
    public void setContentView(View view) {
    	ViewGroup flContent = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
    	flContent.removeAllViews();
    	flContent.addView(view);
    	
    	_updateDlgSize();
    }

    @Override
    public void setContentView(int layoutResID) {
    	ViewGroup flContent = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
    	flContent.removeAllViews();
    	// With the container passed as root, the inflated layout is attached to it directly.
    	View.inflate(getContext(), layoutResID, flContent);
    	
    	_updateDlgSize();
    }
    
    @Override
    public void setTitle(CharSequence charSequence) {
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitleText_customNotifDlg);
    	tvTitle.setText(charSequence);
    }
    
    @Override
    public void setTitle(int resId) {
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitleText_customNotifDlg);
    	tvTitle.setText(resId);
    }
}
