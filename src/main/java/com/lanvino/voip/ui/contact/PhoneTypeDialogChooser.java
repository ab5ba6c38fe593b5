/*
 * Lets the user pick a phone number type from a list dialog and reports the choice through
 * ITypeChooseCallback. The constructor builds the list of type entries once. showPhoneType then
 * builds and shows the list dialog, and this object handles its clicks, Back key and dismissal.
 * Picking the custom entry opens a second dialog with a text field, and its buttons report the
 * custom type with the typed label or with null. All showing and dismissing goes through the
 * dialog UI controller fetched in the constructor.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;

class PhoneTypeDialogChooser implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnKeyListener
{
   private PhoneSimpleAdapter mAdapter;
   private AlertDialog.Builder mAlertDialogBuilder;
   private MainActivity mMainAct;
   /**
    * Gets one onSubTypeChoosen call for each completed choice: the type code plus a label, which
    * is non-null only for a confirmed custom label.
    */
   private ITypeChooseCallback mCallback;
   
   private AlertDialog mAlertDialogPhoneType;
   private AlertDialog mAlertDialogNewCustomLabel;
   /**
    * Recreated by each showNewCustomLabel call, and null until the first one.
    */
   private EditText mInputForTheCustomLabel;
   private IDialogUiCtrlActions mDialogUICtrl;

	public PhoneTypeDialogChooser(MainActivity mainAct, ITypeChooseCallback callback)
	{
	   mMainAct = mainAct;
	   mCallback = callback;
	   // Runs after mMainAct is set, because building the list reads a setting through the
	   // activity's controller and the adapter uses the activity as context.
	   createSubTypeListAdapter();

      mDialogUICtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
	}
	
	private void createSubTypeListAdapter()
	{
	   ArrayList<PhoneSubType> values = new ArrayList<PhoneSubType>();

	   // 1st is Softphone (if HaveSoftphoneType)
      if( mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.HaveSoftphoneType) )
      {
         PhoneSubType softphoneType = new PhoneSubType();
         // With this entry present, every later type moves down one list position, for example
         // Home from index 0 to 1. onClick maps positions through the adapter, so the reported
         // codes stay correct.
         softphoneType.Code = -999;
         softphoneType.Name = LocalString.getStr(R.string.tPhoneTypeSoftphone);
         values.add(softphoneType);
      }
      
      // 2nd Home
      PhoneSubType phoneTypeHome = new PhoneSubType();
      phoneTypeHome.Code = Phone.TYPE_HOME;
      phoneTypeHome.Name = LocalString.getStr(R.string.tPhoneTypeHome);
      values.add(phoneTypeHome);
      
	   // Then Work, Mobile, etc
	   PhoneSubType phoneTypeWork = new PhoneSubType();
	   phoneTypeWork.Code = Phone.TYPE_WORK;
	   phoneTypeWork.Name = LocalString.getStr(R.string.tPhoneTypeWork);
	   values.add(phoneTypeWork);
	   
      PhoneSubType phoneTypeMobile = new PhoneSubType();
      phoneTypeMobile.Code = Phone.TYPE_MOBILE;
      phoneTypeMobile.Name = LocalString.getStr(R.string.tPhoneTypeMobile);
      values.add(phoneTypeMobile);

      PhoneSubType phoneTypeHomeFax = new PhoneSubType();
      phoneTypeHomeFax.Code = Phone.TYPE_FAX_HOME;
      phoneTypeHomeFax.Name = LocalString.getStr(R.string.tHomeFax);
      values.add(phoneTypeHomeFax);
      
      PhoneSubType phoneTypeWorkFax = new PhoneSubType();
      phoneTypeWorkFax.Code = Phone.TYPE_FAX_WORK;
      phoneTypeWorkFax.Name = LocalString.getStr(R.string.tWorkFax);
      values.add(phoneTypeWorkFax);
      
      PhoneSubType phoneTypePager = new PhoneSubType();
      phoneTypePager.Code= Phone.TYPE_PAGER;
      phoneTypePager.Name = LocalString.getStr(R.string.tPager);
      values.add(phoneTypePager);
      
      PhoneSubType phoneTypeMain = new PhoneSubType();
      phoneTypeMain.Code= Phone.TYPE_MAIN;
      phoneTypeMain.Name = LocalString.getStr(R.string.tPhoneTypeMain);
      values.add(phoneTypeMain);
      
      PhoneSubType phoneTypeOther = new PhoneSubType();
      phoneTypeOther.Code = Phone.TYPE_OTHER;
      phoneTypeOther.Name = LocalString.getStr(R.string.tPhoneTypeOther);
      values.add(phoneTypeOther);
      
      PhoneSubType phoneTypeCustom = new PhoneSubType();
      phoneTypeCustom.Code = Phone.TYPE_CUSTOM;
      phoneTypeCustom.Name = LocalString.getStr(R.string.tPhoneTypeCustom);
      values.add(phoneTypeCustom);
     
      
      // Rows use the platform's simple_list_item_1 layout, whose TextView has the
      // android.R.id.text1 id the adapter looks up.
      mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, values);
	}
	
   
   public void dismiss()
   {
      // A dialog is dismissed only if it was ever created, so calling this before either show
      // method does nothing.
      if( mAlertDialogPhoneType != null )
         mDialogUICtrl.dismiss(mAlertDialogPhoneType);
      
      if( mAlertDialogNewCustomLabel != null )
         mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
   }
   
	public AlertDialog getAlertDialogNewCustomLabel()
	{
	   return mAlertDialogNewCustomLabel;
	}
	
	public AlertDialog getAlertDialogPhoneType()
	{
	   return mAlertDialogPhoneType;
	}
	
	public EditText getCustomLabelEditText()
	{
	   // The copy-paste block is applied on every call, not once, and only when both checks pass.
	   // Before showNewCustomLabel has run, the field is still null.
	   if (Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced())
	   {
	      MdmUtils.blockCopyPasteOnEditText(mInputForTheCustomLabel);
	   }

	   return mInputForTheCustomLabel;
	}

   public void onClick(DialogInterface dialog, int which)
   {
      // One listener serves both dialogs, so the source dialog picks the branch. For the list
      // dialog, which is a list position; for the label dialog, it is a button id.
      if( dialog == mAlertDialogPhoneType )
      {

         // The position maps straight to the adapter entry. For example, with the softphone entry
         // present, position 2 is Work.
         PhoneSubType subType = mAdapter.getItem(which);
         
         if( subType.Code == Phone.TYPE_CUSTOM ) // show new label dialog
         {
            // The callback is deferred: the custom code is reported only when the label dialog is
            // answered.
            showNewCustomLabel();
         }
         else 
         {
            mCallback.onSubTypeChoosen(subType.Code, null);
         }
         // Runs in both branches, so the list closes whether or not the label dialog opens.
         mDialogUICtrl.dismiss(mAlertDialogPhoneType);
      }
      else if( dialog == mAlertDialogNewCustomLabel )
      {
         // Cancel leaves this null, so the callback still receives TYPE_CUSTOM but without a
         // label.
         String customLabel = null;
         switch(which)
         {
            case DialogInterface.BUTTON_POSITIVE:
               customLabel = mInputForTheCustomLabel.getText().toString();
               //no break
            case DialogInterface.BUTTON_NEGATIVE: //intentional
         }
         mCallback.onSubTypeChoosen(Phone.TYPE_CUSTOM, customLabel);
         mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
      }
   }


   public void onDismiss(DialogInterface dialog)
   {
      // A dismissal of either dialog, including one not started by this class, is routed through
      // the controller as well.
      if( dialog.equals(mAlertDialogPhoneType) )
      {
         mDialogUICtrl.dismiss(mAlertDialogPhoneType);
      }
      else if( dialog.equals(mAlertDialogNewCustomLabel) )
      {
         mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
      }
   }


   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
   {
      boolean consumed = false;
      
      // Only the list dialog registers this listener. Back is consumed and closes the list through
      // the controller, so the dialog's own cancel handling is skipped and no callback fires.
      if( keyCode == KeyEvent.KEYCODE_BACK )
      {
         consumed = true;
         mDialogUICtrl.dismiss(mAlertDialogPhoneType);
      }
      
      // Returning false for any other key leaves it to the dialog's default handling.
      return consumed;
   }

   public void showNewCustomLabel()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(mMainAct);
      builder.setTitle(mMainAct.getString(R.string.tCustomLabelTitle));

      // A new field and a new dialog are built on every call, replacing the references kept from
      // earlier calls.
      mInputForTheCustomLabel = new EditText(mMainAct);
      builder.setView(mInputForTheCustomLabel);

      builder.setPositiveButton(mMainAct.getString(R.string.tOk), this);
      builder.setNegativeButton(mMainAct.getString(R.string.tCancel), this);
      
      mAlertDialogNewCustomLabel = builder.create();
      // Not cancelable, so Back and outside taps do not close it. Only the two buttons end it, and
      // both report through onClick.
      mAlertDialogNewCustomLabel.setCancelable( false );
      mAlertDialogNewCustomLabel.setOnDismissListener(this);

      mDialogUICtrl.show(mAlertDialogNewCustomLabel, "PhoneTypeDialogChooser.mAlertDialogNewCustomLabel");

      // Asks for the soft keyboard to stay visible with this dialog, so the label can be typed at
      // once.
      mAlertDialogNewCustomLabel.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
   }
   
   
   
   /**
    * Launch an alert dialog to choose the phone number type
    */
   public void showPhoneType()
   {
      mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
      mAlertDialogBuilder.setTitle( LocalString.getStr(R.string.ce_contact_chose_subtype) );
      mAlertDialogBuilder.setIcon(R.drawable.icon);
      // Item 0 starts checked, and each tap calls onClick with the tapped position.
      mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0, this);
      mAlertDialogBuilder.setCancelable(true);
      mAlertDialogPhoneType = mAlertDialogBuilder.create();
      mAlertDialogPhoneType.setOnKeyListener(this);
      mAlertDialogPhoneType.setInverseBackgroundForced(true);

      mAlertDialogPhoneType.setOnDismissListener(this);
      
      mDialogUICtrl.show(mAlertDialogPhoneType, "PhoneTypeDialogChooser.mAlertDialogPhoneType");
   }

}
