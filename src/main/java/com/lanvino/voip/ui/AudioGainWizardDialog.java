/*
 * Short two-step prompt around the gain dialog. Built with BEFORE_SETTING it shows the intro
 * panel, and built with AFTER_SETTING it shows the closing panel. Its set button opens
 * AudioGainDialog in wizard mode and cancels itself; that dialog's onStop later opens this class
 * again with AFTER_SETTING, whose ok button only closes it.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solmetro.gd.R;

public class AudioGainWizardDialog extends Dialog implements OnClickListener {

	private Context mContext;
	private LinearLayout mLLBeforeSetting;
	private LinearLayout mLLAfterSEtting;
	private static boolean initialized = false;
	
	public AudioGainWizardDialog(Context ctx, EAudioGainWizard whatToShow) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_gain_dialog);
		
		mContext = ctx;
		
		mLLBeforeSetting = (LinearLayout) findViewById(R.id.audio_gain_dialog_before_setting);
		mLLAfterSEtting = (LinearLayout) findViewById(R.id.audio_gain_dialog_after_setting);
		
		// The three buttons are looked up in the one layout whatever the state, so the buttons of
		// both panels report to this listener.
		final int[] BUTTONS_IDS = new int[]{R.id.audio_gain_dialog_set, R.id.audio_gain_dialog_skip, R.id.audio_gain_dialog_ok};
		for (int i = 0; i < BUTTONS_IDS.length; i++) {
			Button btn = (Button) findViewById(BUTTONS_IDS[i]);
			btn.setOnClickListener(this);
		}
		
		setState(whatToShow);
	}
	
	/**
	 * Any other enum value leaves both panels as the layout defines them.
	 */
	private void setState(EAudioGainWizard whatToShow) {
		if (whatToShow == EAudioGainWizard.BEFORE_SETTING) {
			mLLBeforeSetting.setVisibility(View.VISIBLE);
			mLLAfterSEtting.setVisibility(View.GONE);
		} else {
			if (whatToShow == EAudioGainWizard.AFTER_SETTING) {
				mLLBeforeSetting.setVisibility(View.GONE);
				mLLAfterSEtting.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// depending onto the clicked button we have different actions:
		if (v.getId() == R.id.audio_gain_dialog_set) {
			//Start full audio setting dialog
			AudioGainDialog ad = new AudioGainDialog(mContext, true);			
			ad.show();
			// The gain dialog is shown before this one cancels, so it stays on screen once this
			// prompt is gone.
			this.cancel();
		} else {
			if (v.getId() == R.id.audio_gain_dialog_skip) {
				//cancel, do not change anything
				this.cancel();
			} else {
				if (v.getId() == R.id.audio_gain_dialog_ok) {
					//After setting, cancel this as well
					this.cancel();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		initialized = true;
	}

	@Override
	protected void onStop() {
		initialized = false;
		super.onStop();
	}
}
