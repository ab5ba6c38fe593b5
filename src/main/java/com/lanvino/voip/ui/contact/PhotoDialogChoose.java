/*
 * Shows a single-choice dialog of photo options supplied by the caller and reports the tapped
 * option through IContactPhotoOptionChooseCallback. The dialog is built once in the constructor
 * and reused by show, so every show presents the same list.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

import java.util.ArrayList;

class PhotoDialogChoose implements DialogInterface.OnClickListener
{
   private PhotoChoseSimpleAdapter mAdapter;
   private MainActivity mMainAct;
   private AlertDialog.Builder mAlertDialogBuilder;
   private AlertDialog mAlertDialog;
   private IContactPhotoOptionChooseCallback mCallback;

   public PhotoDialogChoose(MainActivity mainAct, ArrayList<PhotoChooseType> list,
         IContactPhotoOptionChooseCallback callback)
   {
      mMainAct = mainAct;
      mCallback = callback;

      createExtensionListAdapter(list);
      
      mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
      mAlertDialogBuilder.setTitle(R.string.tSelectPhoto);
      mAlertDialogBuilder.setIcon(R.drawable.icon);
      // Item 0 starts checked, and each tap calls onClick with the tapped position.
      mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0, this);
      mAlertDialogBuilder.setCancelable(true);
      mAlertDialog = mAlertDialogBuilder.create();
   }

   private void createExtensionListAdapter(ArrayList<PhotoChooseType> list)
   {
      mAdapter = new PhotoChoseSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, list);
   }

   /**
    * Closes the dialog directly, whereas onClick closes it through the dialog UI controller.
    */
   public void dismiss()
   {
      mAlertDialog.dismiss();
   }

   public boolean isShowing()
   {
      return mAlertDialog.isShowing();
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      // Closes the dialog first, then maps the tapped position to its entry in the list given to
      // the constructor and hands that entry to the callback.
      mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
      
      PhotoChooseType pht = mAdapter.getItem(which);
      mCallback.onContactPhotoOptionChoosen(pht);
   }

   public void show()
   { 
      if( mAlertDialog != null )
         mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
   }
}
