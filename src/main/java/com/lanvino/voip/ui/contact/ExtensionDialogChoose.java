/*
 * Builds a single-choice dialog listing a none entry followed by each given phone number, and
 * passes the choice to IIMPresenceExtensionChooseCallback.onIMPresenceChoosen. The constructor
 * builds the list adapter first and then creates the dialog; show hands it to the dialog UI
 * controller. A pick dismisses the dialog through the same controller and reports an empty string
 * for none or the number text otherwise.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.ArrayList;

class ExtensionDialogChoose implements DialogInterface.OnClickListener {
	
	/**
	 * Code of the none entry; number entries use -999, so the two codes do not clash.
	 */
	private final int EmptyExtension = -100;
	private MainActivity					mMainAct;
	private IIMPresenceExtensionChooseCallback	mCallback;
	private AlertDialog.Builder				mAlertDialogBuilder;
	private AlertDialog						mAlertDialog;
	private PhoneSimpleAdapter				mAdapter;
	
	public ExtensionDialogChoose(MainActivity mainAct, ArrayList<PhoneNumber> list, IIMPresenceExtensionChooseCallback callback) {
		mMainAct = mainAct;
		mCallback = callback;
		
		createExtensionListAdapter(list);
		
		mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
		mAlertDialogBuilder.setTitle(LocalString.getStr(R.string.ce_contact_chose_extension));
		mAlertDialogBuilder.setIcon(R.drawable.icon);
		// Item 0, the none entry, starts checked.
		mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0, this);
		mAlertDialogBuilder.setCancelable(true);		
		mAlertDialog = mAlertDialogBuilder.create();
	}
	
	public void show() {
		
		if(mAlertDialog != null) {			
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}
	
	private void createExtensionListAdapter(ArrayList<PhoneNumber> list) {
		ArrayList<PhoneSubType> collection = new ArrayList<PhoneSubType>();
		//first possible position - none:
		PhoneSubType st = new PhoneSubType();
		st.Code = EmptyExtension;
		st.Name = mMainAct.getResources().getString(R.string.ce_contact_extension_none);
    	collection.add(st);		
    	//last, fill with data from phone numbers:
    	for (PhoneNumber pn : list) {
			PhoneSubType pst = new PhoneSubType();
			// Every number entry gets code -999; only Name tells them apart.
			pst.Code = -999;
			pst.Name = pn.getNumber();
			collection.add(pst);
		}
    	
		mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, collection);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		PhoneSubType res = mAdapter.getItem(which);
		String extable = res.Name;
		
		//if res.Code == EmptyExtension means that it is first possible value - none:
		if(res.Code == EmptyExtension) {
			extable = "";
		} else {
			extable = res.Name;
		}
		mCallback.onIMPresenceChoosen(extable);		
	}
}
