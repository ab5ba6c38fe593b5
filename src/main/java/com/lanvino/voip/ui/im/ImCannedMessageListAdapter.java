/*
 * Keeps a ViewGroup's children in step with a list of canned messages without a list view:
 * assignData stores the list, and redraw reuses, inflates or removes child rows so child i shows
 * item i. Each row's text view carries its message as tag and this object as click listener, and
 * onClick hands that text to the callback.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.solmetro.gd.R;

import java.util.ArrayList;

class ImCannedMessageListAdapter implements View.OnClickListener
{

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<CannedIM> _data;
	private ViewGroup mContainer;
	private ICannedIMChooseCallback mCallback;
	private CannedIMWrapper mItem;
	private LinearLayout mSingleCannedIMItem;

	public ImCannedMessageListAdapter(Context mContext, ViewGroup mContainer, ICannedIMChooseCallback cb)
	{
		this.mContext = mContext;
		this.mContainer = mContainer;
		this.mCallback = cb;

		mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_data = new ArrayList<CannedIM>();
	}

	private void redraw()
	{
		// Starts at -1 so that an empty list removes every child in the trim loop below.
		int index = -1;
		for(CannedIM e : _data)
		{
			index = _data.indexOf(e);
			
			// Check if new View needs to be created
			if(mContainer.getChildAt(index) == null)
			{
				mSingleCannedIMItem = (LinearLayout)mInflater.inflate(R.layout.canned_im_item, null);
				mItem = new CannedIMWrapper(mSingleCannedIMItem);
				updateItem(mItem, e, index);
				
				ArrayList<ColoringData> colorList = new ArrayList<ColoringData>();
				// Selection coloring is applied only when a row is first inflated; reused rows
				// keep what they already have.
				colorList.add(new ColoringData(R.id.canned_im_item_tvCannedIM, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
				ColoringHelper.colorViews(mSingleCannedIMItem, colorList);
				
				mContainer.addView(mSingleCannedIMItem);
			}
			// Reuse old View
			else
			{
				mItem = new CannedIMWrapper(mContainer.getChildAt(index));
				updateItem(mItem, e, index);
			}
			
		}

		// Remove old views from ViewGroup (when Arraylist has been shrunken)
		while (mContainer.getChildAt(index + 1) != null)
		{
			mContainer.removeViewAt(index + 1);
		}
	}

	private void updateItem(CannedIMWrapper item, CannedIM e, int index)
	{
		item.getCannedIMtv().setText(e.getMessage());
		item.getCannedIMtv().setTag(e.getMessage());
		item.getCannedIMtv().setOnClickListener(this);
	}

	public void assignData(ArrayList<CannedIM> data)
	{
		_data = data;
		redraw();
	}

	@Override
	public void onClick(View v)
	{
		// The tag set in updateItem holds the message text, so the callback receives the text of
		// the tapped row.
		mCallback.onCannedIMChoosen(v.getTag().toString());
	}

}
