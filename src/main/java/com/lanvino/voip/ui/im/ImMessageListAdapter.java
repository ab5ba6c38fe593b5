/*
 * Backs a chat message list. It keeps its own copy of the messages and inflates one of three row
 * layouts for each message type: incoming, outgoing or other. Each row is filled with its text, an
 * error color and a resend symbol. The same object also handles clicks on that symbol, builds the
 * list's context menu and handles that menu's items. onCreateContextMenu stores the chosen message
 * in a field that onMenuItemClick reads later. Rows appear only after assignData; the constructor
 * starts with an empty list, and both of them notify the optional listener.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.OnListDataChangedListener;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

class ImMessageListAdapter extends BaseAdapter
	implements MenuItem.OnMenuItemClickListener, View.OnClickListener,View.OnCreateContextMenuListener
{
	/**
	 * Replaced as a whole by assignData; every position passed to the adapter methods indexes into
	 * this list.
	 */
	private List<InstantMessage> _data = new ArrayList<InstantMessage>(); 

	private Context mContext;
	/**
	 * Message of the row being bound; set at the start of each getView call and only meaningful
	 * during it.
	 */
	private InstantMessage mInstantMessage;
	private IImUICtrlEvents mUIController;
	private ISettingsUiCtrlActions mSettingsUIController;
	/**
	 * Set by onCreateContextMenu and read by onMenuItemClick, so a menu item must come from a menu
	 * built by this adapter.
	 */
	private InstantMessage mSelectedMessage;
	private OnListDataChangedListener mListener;
	/**
	 * Taken from the first outgoing row inflated and null until then. It restores the normal color
	 * on a recycled outgoing row that was last drawn in the error color.
	 */
	private ColorStateList mDefaultOutgoingTextColors;
	
	public ImMessageListAdapter(MainActivity context, OnListDataChangedListener listener){
		mContext = context;
		mListener = listener;
		mUIController = context.getUIController().getImUICBase().getUICtrlEvents();
		mSettingsUIController = context.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// The listener is told of a change even though the list is still empty.
		_data = new ArrayList<InstantMessage>();
		if (mListener != null){
			mListener.onListDataChanged();
		}
	}
	
	public void assignData(List<InstantMessage> data){
		// Copies the caller's list, so later edits to that list do not reach the rows until
		// assignData is called again.
		_data = new ArrayList<InstantMessage>(data);
		notifyDataSetChanged();
		if (mListener != null){
			mListener.onListDataChanged();
		}
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across assignData.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		InstantMessage data = _data.get(position);
		int type = 0;
		
	    // Maps message types to view types 0 to 2, matching getViewTypeCount's 3. Any type other
	    // than Incoming or Outgoing, such as TimeStamp, shares type 2.
	    switch (data.getMessageType()){
	       case Incoming: type = 0; break;
	       case Outgoing: type = 1; break;
	       default: type = 2; break;
	    }
	    return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;		

		mInstantMessage = _data.get(position);
		
		ImMessageItemWrapper imMsgItemWrapper;
		
		// A recycled view is reused only when its wrapper was built for the same message type;
		// otherwise a new row is inflated. Every view made here gets its wrapper as its tag.
		if (view != null && ((ImMessageItemWrapper) view.getTag()).getMessageType() == mInstantMessage.getMessageType())
		{
			imMsgItemWrapper = (ImMessageItemWrapper)view.getTag(); 
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Incoming)
			{
				// Inflated without a parent, so the row has no layout params yet; they are set
				// further down.
				view = inflater.inflate(R.layout.im_message_item_left, null);
			}
			else if (mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing)
			{
				view = inflater.inflate(R.layout.im_message_item_right, null);
			}
			else
			{
				view = inflater.inflate(R.layout.im_message_item_timestamp, null);
			}
        	imMsgItemWrapper = new ImMessageItemWrapper(view, mInstantMessage.getMessageType());
        	// Read right after inflating, before any error color is applied, so this is the
        	// layout's own outgoing color.
        	if (mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing)
        		mDefaultOutgoingTextColors = imMsgItemWrapper.getMessageText().getTextColors();
        	
			view.setTag(imMsgItemWrapper);
		}
		
		CharSequence msgText;
		
		if (mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.TimeStamp)
		{
			// Timestamp rows show the date in long style and the time in short style, in the
			// default locale.
			DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
			msgText = fmt.format(mInstantMessage.getMessageDate());
		}
		else
		{
			msgText = mUIController.getMessageWithUTF8Emoticons(mInstantMessage.getMessage());
			
			boolean bErrorMsg = false;
			// Only an outgoing message whose error type is set and is not eNoError counts as
			// failed.
			if ((mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing)
				&& (mInstantMessage.getErrorType() != null)
				&& (mInstantMessage.getErrorType() != IImManager.EImErrorType.eNoError))
			{
				bErrorMsg = true;
			}
			
			boolean bResendFeatureEnabled = mSettingsUIController.getBool(ESetting.FeatureResendFailedMessages);
	
			// The symbol is shown or hidden only when resending is enabled. Its tag holds the row
			// position so onClick can find the message. With the feature off, the symbol keeps
			// whatever state the layout or recycled row had.
			if (bResendFeatureEnabled)
			{
				if (bErrorMsg)
				{
					imMsgItemWrapper.getErrorSymbol().setVisibility(View.VISIBLE);
					imMsgItemWrapper.getErrorSymbol().setOnClickListener(this);
					imMsgItemWrapper.getErrorSymbol().setTag(position);
				}
				else
				{
					// Incoming rows are left alone here.
					if (mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing )
					{
						imMsgItemWrapper.getErrorSymbol().setVisibility(View.GONE);
					}
				}
			}
			
			// The error color applies whether or not resending is enabled. Otherwise an outgoing
			// row goes back to its default colors, so red from an earlier binding of a recycled
			// row does not stay.
			if (bErrorMsg)
			{
				int activeErrorColor = mContext.getResources().getColor(R.color.textInstantMessageError);
				imMsgItemWrapper.getMessageText().setTextColor(activeErrorColor);					
			}
			else if (mDefaultOutgoingTextColors != null
				&& mInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing)
			{
				imMsgItemWrapper.getMessageText().setTextColor(mDefaultOutgoingTextColors);
			}
		}
		
		imMsgItemWrapper.getMessageText().setText(msgText);
		// Links are added unless this is a Good Dynamics build with the data leakage policy
		// enforced.
		if(!Utils.isGoodDynamicsBuild() || !MdmUtils.isDataLeakagePolicyEnforced())
			Linkify.addLinks(imMsgItemWrapper.getMessageText(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		
		Utils.applyFontsToAllChildViews((ViewGroup)view, true);
			
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();        

        // A freshly inflated row has no params, so WRAP_CONTENT params are created for both width
        // and height. A recycled row only has its width reset.
        if (params == null) {
        	AbsListView.LayoutParams widthFillParams = new AbsListView.LayoutParams
                (AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(widthFillParams);
        }
        else{
        	view.getLayoutParams().width = AbsListView.LayoutParams.WRAP_CONTENT;
        }
        
		Utils.applyFontsToAllChildViews((ViewGroup)view, false);
		
		return view;
	}
	   
    /* ********************************************************************* */ 
    /*				   Live cycle of Message Context Menu                   */
    /* ********************************************************************* */
	@Override
	public void onClick(View v) {
		// Only the error symbol is handled. The error is cleared before resending, so the refresh
		// that follows draws the row without the symbol or the error color.
		if (v.getId() == R.id.im_message_item_ivMessageErrorSynbol)
		{
			int pos = (Integer)v.getTag();
			InstantMessage data = (InstantMessage)getItem(pos);
			data.setErrorType(IImManager.EImErrorType.eNoError);
			v.setVisibility(View.GONE);
			notifyDataSetChanged();
			mUIController.resendFailedMessage(data);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn){
		
		Log.d("ImMessageListAdapter", "onCreateContextMenu" );
				
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// When the menu info is not adapter menu info, no menu items are added.
			menuInfo =  (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e("ImMessageListAdapter", "bad menuInfoIn", e);
			return;
		}
		
		try {
			// The list counts header views in its positions, so the header count is subtracted.
			// For example, with one header, position 3 maps to index 2. If v is not a ListView,
			// the raw position is used instead.
			mSelectedMessage = _data.get(menuInfo.position - ((ListView)v).getHeaderViewsCount());
		} catch (ClassCastException e) {
			Log.w("ImMessageListAdapter", "Not a ListView", e);
			mSelectedMessage = _data.get(menuInfo.position);
		}
		
        
		// Copy (id 1) is offered only for non-timestamp messages with non-empty text. Delete (id
		// 2) is added only when the visibility for "DeleteMessageMenuItem" is Enabled; a null
		// visibility means no delete.
		if ((mSelectedMessage.getMessageType() != InstantMessage.EInstantMessageType.TimeStamp)
				&& (mSelectedMessage.getMessage() != null)
				&& (mSelectedMessage.getMessage().equals("") == false))
		{			
			MenuItem item = menu.add(0, 1, 0, R.string.tMessageCopy);
			item.setOnMenuItemClickListener(this);
			EGuiVisibility visibility = mSettingsUIController.getGuiVisibility(mSettingsUIController.getGuiKeyMap().getGuiKeyByName("DeleteMessageMenuItem") );
			if (visibility != null && visibility == EGuiVisibility.Enabled) {
				item = menu.add(0, 2, 0, R.string.menu_delete);
				item.setOnMenuItemClickListener(this);				
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d("ImMessageListAdapter", "onContextItemSelected! Item id is: " + item.getItemId() );
		
		// These ids match the ones added in onCreateContextMenu.
		switch(item.getItemId()){
        case 1:
        {      	
        	// Uses the same restriction as the linkify step. The click still counts as handled
        	// even when nothing is copied.
        	if(!Utils.isGoodDynamicsBuild() || !MdmUtils.isDataLeakagePolicyEnforced()) {
	    		ClipboardManager cmg = ((ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE));
	    		cmg.setText(mSelectedMessage.getMessage());
    		}
        	return true;
        }
        case 2:
        {        	
        	// Shows one of two toasts depending on whether the controller reports the delete as
        	// done.
        	if (mUIController.deleteInstantMessage(mSelectedMessage) == true)
        	{
            	CustomToast.makeCustText(mContext, R.string.tMessageDeleted, Toast.LENGTH_LONG).show();
        	}
        	else
        		CustomToast.makeCustText(mContext, R.string.tMessageNotDeleted, Toast.LENGTH_LONG).show();
        	return true;
        }
        default:
	        {
	        	Log.w("ImMessageListAdapter", "onContextItemSelected! Wrong!");
	        break;
	        }
		}
		// Unknown ids return false, so the click is not consumed here.
		return false;
	}
	
}
