/*
 * Asks the user, in a list dialog that cannot be cancelled, whether to place a number through the
 * VoIP service or as an ordinary phone call, and then closes itself. onCreate shows the dialog
 * only for the CALL_ASK action when a "number" extra is present. onClick routes the choice: index
 * 0 starts the service with CALL_INTERCEPT, and index 1 marks the number in
 * CallInterceptBroadcastReceiver and then places a tel: ACTION_CALL.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.solmetro.gd.R;

public class CallSelectActivity extends Activity implements DialogInterface.OnClickListener
{
	/**
	 * Taken from the launching intent in onCreate before the dialog exists, so onClick always sees
	 * the value.
	 */
	private String		mNumber;

	@Override
	public void onClick( DialogInterface di, int nWhat )
	{
		// Item indexes follow the options array built in onCreate: 0 is tYes and 1 is tNo. The
		// neutral Cancel button reports a negative constant, so it matches neither branch and only
		// finishes.
		if( nWhat == 0 )
		{
			Intent intent = new Intent( this, BriaVoipService.class );
			intent.setAction( "com.lanvino.voip.action.CALL_INTERCEPT" );
			intent.putExtra( "number", mNumber );
			intent.putExtra( "EXTRA_INTENT_SOURCE", "CallSelectActivity intSrcThis=" + this );
			startService( intent );
		}
		else if( nWhat == 1 )
		{
			// Stored in the receiver's static field before the call intent is started, so the
			// value is already set when the outgoing call begins.
			CallInterceptBroadcastReceiver.mIgnoreNumber = mNumber;

			Intent intent = new Intent( Intent.ACTION_CALL );
			intent.setData( Uri.fromParts( "tel", mNumber, null ) );

			startActivity( intent );
		}

		// Reached for every choice, including Cancel, so the activity never stays open after the
		// dialog.
		finish();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		Log.d( "CallSelectActivity", "onCreate()" );

		super.onCreate( savedInstanceState );

		LocalString.setContext( this );

		Intent intent = getIntent();
		String strActivity = intent.getAction();

		// Only the CALL_ASK action shows the dialog; for any other action onCreate does nothing
		// further.
		if( strActivity.equals( "com.lanvino.voip.action.CALL_ASK" ) )
		{
			mNumber = intent.getExtras().getString( "number" );

			// Without a number there is nothing to dial, so the activity closes without showing a
			// dialog.
			if( mNumber == null )
				finish();
			else
			{
				CharSequence[] riOptions = new CharSequence[] {getText( R.string.tYes ), getText( R.string.tNo )};

				// Because the dialog is not cancelable, it closes only through a choice; both list
				// items and the neutral button report to onClick.
				AlertDialog dlg = new AlertDialog.Builder( this )
					.setTitle( LocalString.getExtStr( R.string.tCompleteCall ) )
					.setIcon( R.drawable.icon )
					.setItems( riOptions, this )
					.setCancelable( false )
					.setNeutralButton( R.string.tCancel, this )
					.create();

				dlg.show();
			}
		}
	}
}
