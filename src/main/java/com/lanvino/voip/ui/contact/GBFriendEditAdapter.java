/*
 * Keeps one phone number entry per subtype in a hash table and renders an editable row for each
 * entry into a given container. The constructor and assignData both first ensure an entry for each
 * of six fixed subtypes, setting those numbers to empty. assignData then overlays the given
 * numbers and redraws. Each row's text field carries a watcher bound to its subtype that writes
 * edits back into the table. getPhoneList returns the table's entries as a new list.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Not an Android adapter: it owns no list view and rebuilds every row on each redraw.
 */
class GBFriendEditAdapter {

	private MainActivity mMainAct;
	private ViewGroup mContainer;
	private LayoutInflater mInflater;
	private LinearLayout mSinglePhoneItem;
	private EditContactNumberItemWrapper mItem;
	/**
	 * Keyed by phone subtype. Entries are only ever added, never removed, so a subtype maps to the
	 * same PhoneNumber object for the adapter's lifetime.
	 */
	private Hashtable<Integer, PhoneNumber> _data;

	
	public GBFriendEditAdapter(MainActivity mainActivity, ViewGroup container) {
		super();
		mMainAct = mainActivity;
		mContainer = container;
		mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_data = new Hashtable<Integer, PhoneNumber>(6);
		createEmptyNumbers();
	}
	
	/**
	 * Updates the existing entry in place when the subtype is present; otherwise creates a plain
	 * phone-number entry of that subtype.
	 */
	private void addNumber(int subType, String numberStr) {
		if (_data.containsKey(subType)) {
			_data.get(subType).setNumber(numberStr);
		} else {
			PhoneNumber phoneNumber = new PhoneNumber();
			phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			phoneNumber.setSubType(subType);
			phoneNumber.setNumber(numberStr);
			_data.put(subType, phoneNumber);
		}
	}
	
	// One empty entry for every phone subtype the editor shows
	private void createEmptyNumbers() {
		addNumber(-999, "");
		addNumber(3, "");
		addNumber(1, "");
		addNumber(2, "");
		addNumber(6, "");
		addNumber(5, "");
	}
	
	/**
	 * Expects the subtype to be in the table already; watchers are created only for subtypes taken
	 * from it.
	 */
	private synchronized void updateData(int numberIndex, String number) {
		_data.get(numberIndex).setNumber(number);
	}

	public void assignData(ArrayList<PhoneNumber> phones) {
		// Resets the six fixed subtypes to empty first, so their numbers from an earlier
		// assignment remain only if the new list sets them again.
		createEmptyNumbers();
		if (!phones.isEmpty()) {
			for (PhoneNumber phoneNumber : phones) {
				addNumber(phoneNumber.getSubType(), phoneNumber.getNumber());
				// addNumber always leaves the subtype in the table, so this check can only log.
				if (!_data.containsKey(phoneNumber.getSubType())) {
					Log.e("GBFriendEditAdapter", "Error for PhoneType."+
								"Subtype("+phoneNumber.getSubType()+") - this CAN'T happen!");
				}
			}
		}
		redraw();
	}

	public ArrayList<PhoneNumber> getPhoneList() {
		// The list is new, but it holds the same PhoneNumber objects the editor keeps updating.
		return new ArrayList<PhoneNumber>(_data.values());
	}
	
	void redraw() {
		// Drops the old rows first, so each redraw shows exactly one row per table entry.
		mContainer.removeAllViews();
		// Row order follows the hash table's iteration order, not the order in which entries were
		// added.
		for (PhoneNumber phoneNumber : _data.values()) {
			mSinglePhoneItem = (LinearLayout) mInflater.inflate(R.layout.contacts_edit_item, null);
			mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);
			
			// Subtype 5 takes its label from a string resource instead of the entry's subtype
			// text.
			if ((phoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) &&
					(phoneNumber.getSubType() == 5)) {
				mItem.getPhoneType().setText(R.string.tFax2);
			} else {
				mItem.getPhoneType().setText(phoneNumber.getSubTypeString());
			}
			// The ShowUriDomain setting is passed to getNumber to choose the form of the number
			// shown.
			String num = phoneNumber.getNumber(
				mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents()
							.getBool(ESetting.ShowUriDomain));
			if (num != null) {
				mItem.getNumber().setTag(Integer.valueOf(phoneNumber.getSubType()));
				mItem.getNumber().setText(num);
			}
			// Subtypes -888 and -999 get plain text input; all others get phone keypad input.
			if ((phoneNumber.getSubType() != -888) &&
					(phoneNumber.getSubType() != -999)) {
				mItem.getNumber().setInputType(InputType.TYPE_CLASS_PHONE);
			} else {
				mItem.getNumber().setInputType(InputType.TYPE_CLASS_TEXT);
			}
			// Attached after setText, so the initial fill does not pass through the watcher.
			mItem.getNumber().addTextChangedListener(new CustomTextWatcher(phoneNumber.getSubType()));
			mItem.getDeleteButton().setVisibility(View.GONE);
			// Shifts the type label right by the generic padding and widens its parent by the same
			// amount to keep room for it.
			int padding = mMainAct.getResources().getDimensionPixelSize(R.dimen.genericPadding);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                  ViewGroup.LayoutParams.MATCH_PARENT,
                                                  ViewGroup.LayoutParams.MATCH_PARENT);
			params.setMargins(padding, 0, 0, 0);
			mItem.getPhoneType().setLayoutParams(params);
			View v = (LinearLayout) mItem.getPhoneType().getParent();
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = lp.width+padding;
			mContainer.addView(mSinglePhoneItem);
		}
	}

	/**
	 * Records the text before and after each change and writes the new text to its subtype's entry
	 * only when the two differ.
	 */
	class CustomTextWatcher implements TextWatcher {

		/**
		 * Holds the phone subtype used as the table key, not a row position.
		 */
		private int mPosition;
		private String mOldNumber;
		private String mNewNumber;

		public CustomTextWatcher(int position) {
			mPosition = position;
			mOldNumber = null;
			mNewNumber = null;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Skips the write when a change leaves the text the same.
			if (!mNewNumber.equals(mOldNumber)) {
				updateData(mPosition, mNewNumber);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			mOldNumber = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mNewNumber = s.toString();
		}
	}

}
