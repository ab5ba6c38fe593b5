/*
 * Builds a ringtone picker list from the RingtoneManager cursor, putting optional Default and
 * Silent rows ahead of the device ringtones, and previews each row as it is tapped in the dialog.
 * _init fills the labels and values once, at construction. While the dialog is open, each tap
 * records the index, playRingtone schedules run on the handler after a delay, and run plays that
 * row. Closing the dialog stops playback and applies the chosen value without persisting it.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.ListPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.lanvino.common.util.LocalString;
import com.briaccs.voip.R;

public class CustRingtonePref2 extends ListPreference implements Runnable {

	/**
	 * Count of extra rows (Default, Silent) placed before the cursor rows; cursor row n lands at
	 * index n + mIndexOffset.
	 */
	private int mIndexOffset = 0;
	/**
	 * Ringtone category given to RingtoneManager; the attribute constructor can replace it with
	 * the styleable's first attribute.
	 */
	private int mRingtoneType = RingtoneManager.TYPE_RINGTONE;
	private boolean mShowDefault = true;
	private boolean mShowSilent = true;
	

	private Handler mHandler;
	private RingtoneManager mRingtoneManager;
	
	/**
	 * Value stored for the Default row and played when that row is previewed; falls back to the
	 * system default ringtone URI.
	 */
	private Uri mUriForDefaultItem;
	/**
	 * Created on the first preview of the Default row and reused after that.
	 */
	private Ringtone mDefaultRingtone = null;
	/**
	 * -1 means the row is absent; run compares the tapped index against these two fields.
	 */
	private int mDefaultRingtoneIndex = -1;
	private int mSilentRingtoneIndex = -1;
	/**
	 * Index selected in the open dialog: set from the current value when the dialog is built,
	 * updated on each tap, and read by run and onDialogClosed.
	 */
	private int mMineClickedDialogEntryIndex;
	
	/**
	 * Ringtone started by the latest preview, so that it can be stopped later.
	 */
	private Ringtone mCurrentPlayingRingtone = null;
	
	public CustRingtonePref2(Context context) {
		super(context);
		_init();
	}

	public CustRingtonePref2(Context context, AttributeSet attrs) {

		super(context, attrs);

		TypedArray ringtoneAttributes = context.obtainStyledAttributes(
				attrs, R.styleable.CustRingtonePref2);
		
		mRingtoneType = ringtoneAttributes.getInt(0, 
			RingtoneManager.TYPE_RINGTONE);

		// Returns the TypedArray to the framework once the type has been read.
		ringtoneAttributes.recycle();

		_init();
		
	}
	private void _init() {
		
		mRingtoneManager = new RingtoneManager(getContext());
		mHandler = new Handler();

		if(mShowDefault) {
			mUriForDefaultItem = RingtoneManager.getDefaultUri(mRingtoneType);
			if (mUriForDefaultItem == null) {
				mUriForDefaultItem = Settings.System.DEFAULT_RINGTONE_URI;
			}
		}

		if (mRingtoneType != -1) {
			mRingtoneManager.setType(mRingtoneType);
		}

		((Activity)getContext()).setVolumeControlStream(mRingtoneManager.inferStreamType());
		Cursor cursor = mRingtoneManager.getCursor();
		
		String[] entryValues = null;
		String[] entries = null;
		int listTotal = cursor.getCount();
		String defaultValue = null;

		// When the cursor has no rows this block is skipped, and the entries and values passed to
		// the list stay null.
		if (listTotal != 0 || cursor.moveToFirst()) {
			mIndexOffset = 0;
			// With both extra rows shown, Default gets index 0, Silent gets 1 and mIndexOffset
			// ends at 2.
			if (mShowDefault)
				mDefaultRingtoneIndex = mIndexOffset++;
			
			if (mShowSilent)
				mSilentRingtoneIndex = mIndexOffset++;
				
			entryValues = new String[listTotal + mIndexOffset];
			entries = new String[listTotal + mIndexOffset];
			
			if (mShowDefault) {
				entryValues[mDefaultRingtoneIndex] = mUriForDefaultItem.toString();
				entries[mDefaultRingtoneIndex] = LocalString.getStr(com.solmetro.gd.R.string.tDefaultRingtone);

				/*
				 * Resolve the actual default ringtone so its title can be
				 * shown next to the default entry
				 */
				Uri actualDefaultRingtoneUri = RingtoneManager
						.getActualDefaultRingtoneUri(getContext(), mRingtoneType);

				// An unset actual default becomes "", which the check below turns into a Silent
				// label.
				defaultValue = actualDefaultRingtoneUri != null ? actualDefaultRingtoneUri
						.toString() : "";
			}
			
			if (mShowSilent) {
				entryValues[mSilentRingtoneIndex] = "";
				entries[mSilentRingtoneIndex] = LocalString.getStr(com.solmetro.gd.R.string.tSilentRingtone);
			}

			// With no actual default set, the Default label gains the Silent text in brackets.
			if(mDefaultRingtoneIndex > -1 && defaultValue != null && "".equals(defaultValue)) {
				entries[mDefaultRingtoneIndex] += " (" +
							LocalString.getStr(com.solmetro.gd.R.string.tSilentRingtone) + ")";
			}

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				int pos = cursor.getPosition();

				String ringTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				String ringUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
				String ringID = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
					
				// Each value is the cursor URI, then "/", then the row id, so base URI "base" with
				// id 7 gives "base/7", the form compared with the actual default below.
				entryValues[pos + mIndexOffset] = ringUri + "/" + ringID;
				entries[pos + mIndexOffset] = ringTitle;

				// The row that matches the actual default adds its title to the Default label, for
				// example "Default (Title)".
				if(mDefaultRingtoneIndex > -1 && defaultValue != null && defaultValue.equals(entryValues[pos
								+ mIndexOffset])) {
					entries[mDefaultRingtoneIndex] += " (" + entries[pos + mIndexOffset] + ")";

				}

				cursor.moveToNext();
			}
		}
		
		cursor.deactivate();

		setEntries(entries);
		setEntryValues(entryValues);
	}

	/**
	 * Lets the host stop any preview when its activity stops.
	 */
	public void activityStopped() {
		_stopAnyPlayingRingtone();
	}
	
	private void _stopAnyPlayingRingtone() {
		// Drops a pending delayed preview so it cannot start after the stop.
		mHandler.removeCallbacks(this);
		
		if (mCurrentPlayingRingtone != null && mCurrentPlayingRingtone.isPlaying()) {
			
			mCurrentPlayingRingtone.stop(); 
			mCurrentPlayingRingtone = null;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		
		super.onDialogClosed(positiveResult);

		_stopAnyPlayingRingtone();

		// Applies only on OK with a valid index, and callChangeListener can still veto the change.
		if (positiveResult && mMineClickedDialogEntryIndex >= 0 && getEntryValues() != null) {

			String summary = getEntryValues()[mMineClickedDialogEntryIndex].toString();

			if (callChangeListener(summary)) {
				setValue(summary);
			}
		}
	}

	@Override
	public void setValue(String value) {
		
		super.setValue(value);

		// The summary shows the label of the entry that matches the new value.
		setSummary(getEntry());
	}
	
	@Override
	protected boolean shouldPersist() {
		
		// Returning false keeps setValue from writing to SharedPreferences.
		return false; 
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		super.onPrepareDialogBuilder(builder);
		
		// findIndexOfValue gives -1 when the current value is not in the list, so no row is
		// checked and onDialogClosed applies nothing unless a row is tapped.
		mMineClickedDialogEntryIndex = getValueIndex();
		builder.setSingleChoiceItems(this.getEntries(), 
				mMineClickedDialogEntryIndex,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {

						mMineClickedDialogEntryIndex = which;
						// Each tap stops the previous preview and starts the new one after 300 ms.
						CustRingtonePref2.this.playRingtone(which, 300);
					}
				});

		// The OK button is handled by this preference's own dialog click handling, which closes
		// the dialog with a positive result.
		builder.setPositiveButton(android.R.string.ok, this);
	}
	
	private int getValueIndex() {
		
		return this.findIndexOfValue(this.getValue());
	}

	/**
	 * Cancels any preview in progress and schedules run after delay ms; run reads the row from
	 * mMineClickedDialogEntryIndex.
	 */
	private void playRingtone(int position, int delay) {
		
		_stopAnyPlayingRingtone();
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, delay);
	}
	
	public void run() {
		
		// The Silent row plays nothing.
		if(mMineClickedDialogEntryIndex != mSilentRingtoneIndex) {
			
			Ringtone ringtone;

			if(mMineClickedDialogEntryIndex == mDefaultRingtoneIndex) {
				if(mDefaultRingtone == null){
					mDefaultRingtone = RingtoneManager.getRingtone(getContext(), mUriForDefaultItem);
				}
				if(mDefaultRingtone != null){
					mDefaultRingtone.setStreamType(mRingtoneManager.inferStreamType());
				}
				ringtone = mDefaultRingtone;
			} else {
				
				// Other rows play the stored value, parsed as a URI.
				Uri uri = Uri.parse(getEntryValues()[mMineClickedDialogEntryIndex].toString());
				ringtone = RingtoneManager.getRingtone(getContext(), uri);
			}

			mCurrentPlayingRingtone = ringtone;
			
			if (mCurrentPlayingRingtone != null)
				mCurrentPlayingRingtone.play();
		}
	}
}
