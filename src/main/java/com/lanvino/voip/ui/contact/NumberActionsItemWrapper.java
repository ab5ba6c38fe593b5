/*
 * Caches view lookups inside a dialog. Each getter searches the wrapped Dialog for one view id on
 * first use, stores the result in its own field and returns the stored view on later calls. The
 * only shared state is the dialog given to the constructor, so the dialog's content must exist
 * before any getter is called. Callers get live views from that layout, and changes they make show
 * up in the dialog directly.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

class NumberActionsItemWrapper
{
   /**
    * Each view field stays null until its getter runs, and the getter then fills it from
    * mBaseDialog.
    */
   private ViewGroup mAccountChooser;
   private ImageView mAccountChooserIcon;
   private TextView mCallNumber;
   private LinearLayout mCaller;
   private LinearLayout mPrefixCaller;
   private TextView mSmsNumber;
   private LinearLayout mSmsSender;
   private LinearLayout mTransfer;
   private LinearLayout mVideoCaller;
   private TextView mVideoNumber;
   private TextView mTransferNumber;
   
   private View mDividerCall;
   private View mDividerPrefixCall;
   private View mDividerVideo;
   private View mDividerSms;
   private View mDividerTransfer;
   
   private TextView mAccount;
   
   /**
    * Every getter searches this dialog's view hierarchy; it is set once in the constructor and
    * never replaced.
    */
   private Dialog mBaseDialog;
   
   public TextView getAccount()
   {
      // A lookup that finds nothing leaves the field null, so the next call searches again instead
      // of caching the miss.
      if( mAccount == null )
         mAccount = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvAccount);
      
      return mAccount;
   }
   
   public ViewGroup getAccountChooser()
   {
      // The cast is only checked at runtime: if the layout puts a view that is not a ViewGroup
      // under this id, the getter throws ClassCastException.
      if( mAccountChooser == null )
         mAccountChooser = (ViewGroup) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_rlAccounts);
      
      return mAccountChooser;
   }
   
   public ImageView getAccountChooserIcon()
   {
      if( mAccountChooserIcon == null )
         mAccountChooserIcon = (ImageView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_ivArrowIcon);
      
      return mAccountChooserIcon;
   }
   
   public TextView getCallNumber()
   {
      if( mCallNumber == null )
         mCallNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvCallNumber);

      return mCallNumber;
   }
   
   public LinearLayout getCaller()
   {
      if( mCaller == null )
         mCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llCall);

      return mCaller;
   }
   
   public View getDividerCall()
   {
      if( mDividerCall == null )
         mDividerCall = mBaseDialog.findViewById(R.id.buddy_vcard_dividerCall);

      return mDividerCall;
   }
   
   public View getDividerPrefixCall()
   {
      if( mDividerPrefixCall == null )
         mDividerPrefixCall = mBaseDialog.findViewById(R.id.buddy_vcard_dividerPrefixCall);

      return mDividerPrefixCall;
   }
   

   
   public View getDividerSms()
   {
      if( mDividerSms == null )
         mDividerSms = mBaseDialog.findViewById(R.id.buddy_vcard_dividerSms);

      return mDividerSms;
   }
   
   public View getDividerTransfer()
   {
      if( mDividerTransfer == null )
         mDividerTransfer = mBaseDialog.findViewById(R.id.buddy_vcard_dividerTransfer);

      return mDividerTransfer;
   }
   
   public View getDividerVideo()
   {
      if( mDividerVideo == null )
         mDividerVideo = mBaseDialog.findViewById(R.id.buddy_vcard_dividerVideo);

      return mDividerVideo;
   }

   /**
    * Declared beside its getter rather than with the other view fields, but it follows the same
    * lazy lookup and cache pattern.
    */
   private TextView mPrefixCallNumber;

   public TextView getPrefixCallNumber()
   {
      if( mPrefixCallNumber == null )
         mPrefixCallNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvPrefixCallNumber);

      return mPrefixCallNumber;
   }
   
   public LinearLayout getPrefixCaller()
   {
      if( mPrefixCaller == null )
         mPrefixCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llPrefixCall);

      return mPrefixCaller;
   }
   
   public TextView getSmsNumber()
   {
      if( mSmsNumber == null )
         mSmsNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvSmsNumber);

      return mSmsNumber;
   }

   public LinearLayout getSmsSender()
   {
      if( mSmsSender == null )
         mSmsSender = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llSms);

      return mSmsSender;
   }
   
   public LinearLayout getTransfer()
   {
      if( mTransfer == null )
         mTransfer = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llTransfer);

      return mTransfer;
   }

   public TextView getTransferNumber()
   {
      if( mTransferNumber == null )
         mTransferNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvTransferNumber);

      return mTransferNumber;
   }
   
   public LinearLayout getVideoCaller()
   {
      if( mVideoCaller == null )
         mVideoCaller  = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llVideoCall);

      return mVideoCaller;
   }
   
   public TextView getVideoNumber()
   {
      if( mVideoNumber == null )
         mVideoNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvVideoNumber);

      return mVideoNumber;
   }
   
   /**
    * Only stores the dialog and looks nothing up, so the wrapper can be built before the dialog's
    * views are inflated, as long as no getter runs earlier.
    */
   public NumberActionsItemWrapper(Dialog baseDialog)
   {
      mBaseDialog = baseDialog;
   }
   

}
