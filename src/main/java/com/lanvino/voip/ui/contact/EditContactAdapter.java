/*
 * Builds and keeps a vertical list of editable phone-number rows inside the given container,
 * backed by the _data list of PhoneNumber objects. The constructor and assignData both end _data
 * with an empty number for a new entry. Clicks on a row's type button, delete button or the add
 * button reach onClick, which finds the row from the view's tag and then opens a
 * PhoneTypeDialogChooser, removes the entry or appends an empty one. Every list change ends in
 * redraw, which reuses, refills, inflates and removes child views so the container matches _data
 * index by index. Text edits reach updateData through a per-row watcher, and number, sub-type and
 * delete changes are reported to the IIMPresenceExtensionChooseCallback.
 */
package com.lanvino.voip.ui.contact;

import android.app.Activity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

class EditContactAdapter implements View.OnClickListener, ITypeChooseCallback, ISettingsUiObserver {
	
	private MainActivity						mMainAct;
	private ViewGroup 							mContainer;
	
	private ArrayList<PhoneNumber> 				_data;
	private IIMPresenceExtensionChooseCallback	mIMPresenceCallback;
	/**
	 * Index of the row last clicked; -1 until onClick parses a numeric tag or setPhoneNumber is
	 * called.
	 */
	private int 								_position = -1;
	private PhoneTypeDialogChooser				mPhoneTypeDialogChooser;
	/**
	 * Index just deleted; redraw uses it once to drop that row's view and then resets it to -1.
	 */
	private int									mRemovePos = -1;
	/**
	 * Row whose type button opened the chooser; redraw rewrites that row's type label from its
	 * entry.
	 */
	private	int									mChooserRedrawPos = -1;
	private PhoneNumber							mEmptyPhoneNumber;	//empty number for add button
	private LayoutInflater						mInflater;

	/**
	 * Scratch references reused by redraw; mPhoneNumber is the entry a chosen sub-type is applied
	 * to.
	 */
	private LinearLayout 						mSinglePhoneItem;
	private EditContactNumberItemWrapper 		mItem;
	private PhoneNumber							mPhoneNumber;
	
	/** Class used to update data array on activity after finishing onTextChanged() */
	class CustomTextWatcher implements TextWatcher {

		private EditText mNumber;
		private String mNewNumber;
		private String mOldNumber;
		
		public CustomTextWatcher(EditText mNumber) {
			
			this.mNumber = mNumber;
			this.mOldNumber = null;
			this.mNewNumber = null;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			// Keeps the text from before the edit so updateData can report the old number.
			mOldNumber = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			mNewNumber = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			// Only real changes are passed on, so a setText with unchanged text from updateItem is
			// not reported as an edit.
			if (!mNewNumber.equals(mOldNumber)) {
				
				updateData(mNumber, mOldNumber, mNewNumber);
			}
		}
	}
	
	public EditContactAdapter(MainActivity mainAct, ViewGroup parent, IIMPresenceExtensionChooseCallback imPresenceCallback) {
		super();
		mMainAct = mainAct;
		mContainer = parent;
		mIMPresenceCallback = imPresenceCallback;
		
		// Cleared first because redraw matches child views to _data positions.
		mContainer.removeAllViews();
		
		mInflater = (LayoutInflater) mMainAct.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		_data = new ArrayList<PhoneNumber>();
		// No redraw here; rows appear once assignData or an add click triggers one.
		mEmptyPhoneNumber = createEmptyNumber();
		_data.add(mEmptyPhoneNumber);	//only one for add button
	}
	
	@Override
	public void onSubTypeChoosen(int subType, String subtypeLabel) {
		
		// mPhoneNumber is set by onClick or setPhoneNumber; if neither ran, the choice is dropped.
		if(mPhoneNumber != null) {
			
			int oldSubtype = mPhoneNumber.getSubType();
			mPhoneNumber.setSubType(subType);
			// An empty label leaves the previous label in place.
			if (!TextUtils.isEmpty(subtypeLabel)) {
				mPhoneNumber.setSubtypeLabel(subtypeLabel);
			}
			
			// The sub-type from before the change is passed along with the updated entry.
			mIMPresenceCallback.onSoftphoneSubTypeChanged(oldSubtype, mPhoneNumber);
			redraw();
		}
	}

	@Override
	public void onClick(View arg0) {
		
		Object tagObject;
		tagObject = arg0.getTag();
		// The tag holds the row index written by updateItem; a missing or non-numeric tag or an
		// out-of-range index is only logged, and _position and mPhoneNumber keep their previous
		// values.
		try {
			_position = Integer.parseInt(tagObject.toString());
			mPhoneNumber = _data.get(_position);
		} catch (Exception ex) {
			Log.e("EditContactAdapter", "Invalid convert to INT from: " + tagObject);
		}
		
		//phone subtype button
		if(arg0.getId() == R.id.contacts_edit_item_bPhoneType) {
			
			openPhoneTypeChooser();
			// Recorded so the next redraw rewrites this row's type label once a sub-type is
			// chosen.
			mChooserRedrawPos = _position;
			
		} else if(arg0.getId() == R.id.contacts_edit_item_ibDelete) {	//delete button
			
			// deletePhoneNumber ignores positions outside _data, such as a -1 left by a failed
			// parse.
			deletePhoneNumber(_position);
			
		} else if(arg0.getId() == R.id.contacts_edit_ibAddNumber) {	//add button

			addNewNumber();
		}	
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> changes) {
		
	}
	
	public int getItemPosition() { return _position; }
	
	public void setItemPosition(int pos) { _position = pos; }	
	
	public void createPhoneTypeDialogChooser() { 
		mPhoneTypeDialogChooser = new PhoneTypeDialogChooser(mMainAct, this);
	}
	
	public void openPhoneTypeChooser() {
		
		createPhoneTypeDialogChooser();
		mPhoneTypeDialogChooser.showPhoneType();
	}
	
	public PhoneTypeDialogChooser getPhoneTypeDialogChooser() { return mPhoneTypeDialogChooser; }
	
	/** It fills dataCollection array */
	public void assignData(ArrayList<PhoneNumber> collection, boolean isGenband) {

		_data.clear();
		// ArrayList.clone is a shallow copy: later list changes here do not touch the caller's
		// list, but the PhoneNumber objects are shared.
		_data = (ArrayList<PhoneNumber>) collection.clone();		//get loaded numbers to array 
		
		// The current empty entry is reused with sub-type -999 when isGenband is set,
		// Phone.TYPE_MOBILE otherwise; redraw gives -999 text input.
		if(isGenband)
			mEmptyPhoneNumber.setSubType(-999);	
		else
			mEmptyPhoneNumber.setSubType(Phone.TYPE_MOBILE);
		_data.add(mEmptyPhoneNumber);	//only one for add button
		
		redraw();
	}
	
	/** Removes view at some position and redrawing views */
	private synchronized void deletePhoneNumber(int pos) {
		
		if(pos >= 0 && pos < _data.size()) { 	//check for valid number
			
			PhoneNumber pn = _data.get(pos);
			_data.remove(pos);
			// redraw drops the view whose delete-button tag equals this index and shifts the
			// following rows up; the callback is told only after that.
			mRemovePos = pos;
			redraw();
			mIMPresenceCallback.onSoftphoneDeleted(pn);
		}
	}

	/** Appends a new empty number and redraws views */
	private synchronized void addNewNumber() {
		
		// mEmptyPhoneNumber now refers to the new entry, so a later assignData reuses this one.
		mEmptyPhoneNumber = createEmptyNumber();
		_data.add(mEmptyPhoneNumber);
		redraw();
	}
	
	private PhoneNumber createEmptyNumber() {
		
		PhoneNumber number = new PhoneNumber();
		// New rows default to Phone.TYPE_MOBILE, which gets phone input.
		number.setSubType(Phone.TYPE_MOBILE);
		number.setNumber("");
		
		return number;
	}
	
	/** Redraw only changed views */
	private void redraw() {
		int i = -1;
		boolean hasFocus;
		
		for(PhoneNumber number : _data) {		
			
			// indexOf returns the first element equal to number, so i equals the loop position
			// only when no earlier entry equals it.
			i = _data.indexOf(number);	//get current position
				
			// getChildAt returns null past the last child, so a missing view at i means a new row:
			// it is inflated, filled, appended, focused and given its watchers. Example: 3 entries
			// and 2 children inflate only row 2.
			if(mContainer.getChildAt(i) == null) {	//fill container with elements
				mSinglePhoneItem = (LinearLayout)mInflater.inflate(R.layout.contacts_edit_item, null);
				mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);
				updateItem(mItem, number, i);
				
				mContainer.addView(mSinglePhoneItem);	//add filled layout to container
				mItem.getNumber().requestFocus();
				// The watcher is added after updateItem has set the text, so that first setText is
				// not reported as an edit.
				mItem.getNumber().addTextChangedListener(new CustomTextWatcher(mItem.getNumber()));
				
				if(mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeaturePhoneNumberFormatting)) {
					mItem.getNumber().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				}
				
				// Sub-types -888 and -999 get plain text input and all others phone input; reused
				// rows apply the same rule below.
				if((number.getSubType() == -888) || (number.getSubType() == -999)) {	
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
				}
				
				Collection<ColoringData> coloringData = new ArrayList<ColoringData>();
				coloringData.add(
						new ColoringData(mItem.getDeleteButton().getId(), null, 
								ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, 
								true));
				ColoringHelper.colorViews(mSinglePhoneItem, coloringData);

			} else {	//if removed element not last in collection
				
				// Reused row: its delete tag still holds the index from the last draw, so a match
				// with mRemovePos marks the deleted entry's view.
				mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(i));				
				if(Integer.parseInt(mItem.getDeleteButton().getTag().toString()) == mRemovePos) {
					
					//save current focus position
					hasFocus = false;
					if(mItem.getNumber().hasFocus()) {
						hasFocus = true;
					}
					
					//remove current item from container
					mContainer.removeViewAt(i);
					mRemovePos = -1;
					// After the removal the next view slides to i and is refilled with the entry
					// now at i; focus follows if the removed row had it, and mRemovePos is cleared
					// so no later row matches.
					mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(i));
					
					//update view with new values
					updateItem(mItem, number, i);
					
					//check if focus must be requested for current view
					if(hasFocus) {
						mItem.getNumber().requestFocus();
					} 
					
				} else {		//update view with new values
	
					updateItem(mItem, number, i);
				}
				
				//need for update after phone type changes
				if(Integer.parseInt(mItem.getDeleteButton().getTag().toString()) == mChooserRedrawPos) {
					mItem.getPhoneType().setText(number.getSubTypeString());
				}
	
				if((number.getSubType() == -888) || (number.getSubType() == -999)) {	
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
				}
			}//-if current view not null
			
		}	//-for loop
		
		// Still set means no reused view matched, so the deleted row was the last view, at i + 1.
		// Example: 4 entries, delete index 3; the loop ends at i = 2, and child 3 is removed after
		// passing any focus to row 2.
		if(mRemovePos > -1) {
			//check focus on last element
			mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(i+1));
			if(mItem.getNumber().hasFocus() && i > -1) {
				mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(i));
				mItem.getNumber().requestFocus();
			}
			
			//remove last element from container
			mContainer.removeViewAt(i+1);
		}
		
		// Remove every remaining view below the last phone number, not only the one at (i + 1).
		while (mContainer.getChildAt(i+1)!= null){
			mContainer.removeViewAt(i+1);
		}
		// Cleared so the next redraw treats no index as deleted.
		mRemovePos = -1;
	}
	
	/** Updates one current view */
	private void updateItem(EditContactNumberItemWrapper item, PhoneNumber number, int i) {
		
		item.getPhoneType().setText(number.getSubTypeString());
		// All three tags carry index i; onClick, updateData and redraw read them back to find the
		// entry.
		item.getPhoneType().setTag(i);
		item.getPhoneType().setOnClickListener(this);
		
		item.getNumber().setTag(i);
		item.getNumber().setText(number.getNumber());
		
		item.getDeleteButton().setTag(i);
		item.getDeleteButton().setOnClickListener(this);
	}
	
	/** Updates current element in array with new data */
	private synchronized void updateData(EditText phoneNumberTextField, String oldNumber, String newNumber) {
		
		// The field's tag gives the index in _data; the entry changes in place and the callback
		// gets the old text and the updated entry.
		PhoneNumber pn = _data.get(Integer.parseInt(phoneNumberTextField.getTag().toString()));
		pn.setNumber(newNumber);
		
		mIMPresenceCallback.onSoftphoneNumberChanged(oldNumber, pn);
	}
	
	/**
	 * Returns the adapter's own list, trailing empty entry included; changes made by the caller
	 * show up here.
	 */
	public ArrayList<PhoneNumber> getPhoneList() { return _data; }
	/**
	 * Selects the entry the next sub-type choice applies to; positions outside _data are ignored.
	 */
	public void setPhoneNumber(int pos) {
		if(pos >= 0 && pos < _data.size()) {
			mPhoneNumber = _data.get(pos);
			_position = pos;
		}
	}
}
