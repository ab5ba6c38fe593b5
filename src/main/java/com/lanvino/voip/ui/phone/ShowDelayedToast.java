/*
 * Shows a CustomToast for a long duration 750 ms after showDelayedToast is called, posting through
 * a Handler created in the constructor on the current thread's looper.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.lanvino.voip.ui.CustomToast;

/**
 * Shows a toast message after a short delay.
 */
class ShowDelayedToast 
{
	private Context mCtxt = null;
	private Handler mHandler = null;
	private Runnable mRunnable = null;
	
	ShowDelayedToast(Context aCtxt)
	{
		mCtxt = aCtxt;
		mHandler = new Handler();
	}
	
	public void cancelDelayedToast()
	{
		// Removes only the most recently posted runnable, since each showDelayedToast call
		// replaces mRunnable.
		mHandler.removeCallbacks(mRunnable);
		mHandler = null;
		mRunnable = null;
	}
	
	public void showDelayedToast(final String aMessageToShow)
	{	
		mRunnable = new Runnable() 
		{  
			public void run() 
			{  
					CustomToast.makeCustText(mCtxt, aMessageToShow, Toast.LENGTH_LONG).show();
			}  
		}; 

		mHandler.postDelayed(mRunnable, 750);
	}
}
