/*
 * Shows a preference that, when clicked, opens WebViewActivity. The URL comes from the XML
 * attribute or from setUrl, and an optional username and password are passed along as intent
 * extras. Setters take effect only if called before the click, and the preference never stores a
 * value.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.briaccs.voip.R;

public class WebButtonPreference extends ButtonPreference {

	private String 	mUrl;
	private String 	mUsername;
	private String 	mPassword;
	
	public WebButtonPreference(Context context) {
		this(context, null);
	}

	public WebButtonPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WebButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebButtonPreference);
		// Index 0 is the first attribute of the WebButtonPreference styleable; when it is absent,
		// mUrl stays null until setUrl is called.
		mUrl = a.getString(0);
		a.recycle();
	}

	@Override
	protected void onClick() {
		Intent intent = new Intent(getContext(), WebViewActivity.class);
		Bundle b = new Bundle();
		// These three keys are the ones WebViewActivity.onCreate reads back.
		b.putString("webview_url", mUrl);
		b.putString("webview_username", mUsername);
		b.putString("webview_password", mPassword);
		intent.putExtras(b);
		getContext().startActivity(intent);
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setUsername(String username) {
		mUsername = username;
	}
	
	/**
	 * Returning false keeps this button-like preference from writing anything to shared
	 * preferences.
	 */
	@Override
	protected boolean shouldPersist() {
		return false;
	}
}
