/*
 * Wraps one phone-number row view and looks up its type button, number field and delete button on
 * first request, keeping each for later calls. The number field gets this wrapper as its
 * long-click listener, and onLongClick returns true, so long presses on it are consumed.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

class EditContactNumberItemWrapper implements View.OnLongClickListener {

	private View 		mBaseView;
	private Button		mPhoneType;
	private EditText	mNumber;
	private ImageButton	mDelete;
	
	public EditContactNumberItemWrapper(View base) {
		super();
		mBaseView = base;
	}
	
	public Button getPhoneType() {
		if (null == mPhoneType) {
			mPhoneType = (Button) mBaseView.findViewById(R.id.contacts_edit_item_bPhoneType);
		}
		return mPhoneType;
	}
	
	public EditText getNumber() {
		if (null == mNumber) {
			mNumber = (EditText) mBaseView.findViewById(R.id.contacts_edit_item_etNumber);
			mNumber.setOnLongClickListener(this);
		}
		// Checked on every call, not only at the first lookup, so copy-paste is blocked whenever
		// both the build check and the data-leakage policy hold at call time.
		if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			MdmUtils.blockCopyPasteOnEditText(mNumber);
		}
		return mNumber;
	}
	
	public ImageButton getDeleteButton() {
		if (null == mDelete) {
			mDelete = (ImageButton) mBaseView.findViewById(R.id.contacts_edit_item_ibDelete);
		}
		return mDelete;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return true;
	}
}
