/*
 * Lists the presence statuses a user can pick, each row showing an icon, a label and a check mark
 * on the selected one. The constructor picks a fixed set once from settings: seven statuses under
 * the first feature flag checked, five for passive presence, and otherwise six, which include
 * on-the-phone. The selection is an index into that array that starts at 0. The setSelectedItem
 * overloads change it and redraw the list.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.solmetro.gd.R;

class ImPresenceStatusAdapter extends BaseAdapter
{
	/**
	 * Fixed after construction; getCount, getItem and the selection all index into it.
	 */
	private Presence.EPresenceStatus[] _data; 

	/**
	 * Index into _data; 0 selects the first status.
	 */
	private int mSelectedItem = 0;
	private MainActivity mMainActivity;
	/**
	 * Status of the row being bound; only used inside getView.
	 */
	private Presence.EPresenceStatus mPresenceStatus;
	
	public ImPresenceStatusAdapter(MainActivity context){
		mMainActivity = context;
		
		boolean IsGenBandFeature = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
		boolean IsPassivePresence = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeaturePassivePresence);
		// The first flag wins: if both settings are on, the seven-entry list is used.
		if (IsGenBandFeature)
		{
			_data = new Presence.EPresenceStatus[] {Presence.EPresenceStatus.eConnected, 
															   Presence.EPresenceStatus.eAway, 
															   Presence.EPresenceStatus.eOutToLunch,
															   Presence.EPresenceStatus.eBusy,
															   Presence.EPresenceStatus.eOnVacation,
															   Presence.EPresenceStatus.eDoNotDisturb,
															   Presence.EPresenceStatus.eAppearOffline };
		}
		else if (IsPassivePresence)
		{
			_data = new Presence.EPresenceStatus[] {Presence.EPresenceStatus.eAvailable, 
					   								   Presence.EPresenceStatus.eAway, 
													   Presence.EPresenceStatus.eBusy,
													   Presence.EPresenceStatus.eDoNotDisturb,
													   Presence.EPresenceStatus.eAppearOffline };
		}
		else
		{
		_data = new Presence.EPresenceStatus[] {Presence.EPresenceStatus.eAvailable, 
				   								   Presence.EPresenceStatus.eAway, 
												   Presence.EPresenceStatus.eBusy,
												   Presence.EPresenceStatus.eDoNotDisturb,
												   Presence.EPresenceStatus.eOnThePhone,
												   Presence.EPresenceStatus.eAppearOffline };
		}
	}
	
	@Override
	public int getCount() {
		return _data.length;
	}

	@Override
	public Object getItem(int position) {
		return _data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Presence.EPresenceStatus getSelectedItem(){
		return _data[mSelectedItem];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PresenceStatusItemWrapper wrapper;
		if ( view == null ) {
			// Inflated without a parent; recycled rows reuse the wrapper kept in the tag.
			LayoutInflater vi = (LayoutInflater)mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = vi.inflate(R.layout.im_personal_status_item, null);
        	wrapper = new PresenceStatusItemWrapper(view);
        	
			view.setTag(wrapper);
		} else {
			wrapper = (PresenceStatusItemWrapper)view.getTag();
		}		
		
		mPresenceStatus = _data[position];
		
		Drawable drawable = mPresenceStatus.getIcon();
		wrapper.getPresenceImage().setImageDrawable(drawable);
		
		wrapper.getPresenceText().setText(mPresenceStatus.getString());

		// The check mark is hidden explicitly on every other row, because a recycled row may still
		// show it from its old position.
		if (position == mSelectedItem) {
			wrapper.getSelectedImage().setVisibility(View.VISIBLE);
		} else {
			wrapper.getSelectedImage().setVisibility(View.GONE);
		}
		
		Utils.applyFontsToAllChildViews((ViewGroup)view, true);

		return view;
	}

	/**
	 * An index at or beyond the list length falls back to 0. For example, 6 in a five-entry list
	 * selects the first status.
	 */
	public void setSelectedItem(int i){
		mSelectedItem = 0;
		if (i < _data.length){
		    mSelectedItem = i;
		}
		notifyDataSetChanged();
	}
	/**
	 * The first equal entry wins. A status that is not in the current set, such as eOnThePhone in
	 * the five-entry list, leaves the selection at 0.
	 */
	public void setSelectedItem(Presence.EPresenceStatus status){
		mSelectedItem = 0;
		for (int i = 0; i < _data.length; i++)
		{
			if (_data[i].equals(status)) {
				mSelectedItem = i;
				break;
			}
		}
		notifyDataSetChanged();
	}

}
