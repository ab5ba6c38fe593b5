/*
 * Supplies rows for the quick start list from a list of QSItem, inflating each row from the given
 * layout and filling its text and icon from the item. The list reference is kept, not copied, so
 * refills done by the owner appear after notifyDataSetChanged, and updateItems swaps the
 * reference.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the quick start list
 */
class QuickStartPhoneScreenAdapter extends BaseAdapter {

	private Context mCtx;
	private List<QSItem> mItems;
	private int mItemLayout;

	public QuickStartPhoneScreenAdapter(Context aContext, int aResource, List<QSItem> aItems) {
		mItemLayout = aResource;
		mCtx = aContext;
		mItems = aItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call.
        ViewGroup vg =  (ViewGroup) View.inflate(mCtx,mItemLayout,null);
        TextView txtView = (TextView)vg.findViewById(R.id.quickstart_item_text);
        ImageView icnView = (ImageView)vg.findViewById(R.id.quickstart_item_icon);        
        QSItem item = mItems.get(position);
        txtView.setText(item.mName);
        icnView.setImageResource(item.mImageID);

        // Fonts are applied to every child before the icon is tinted.
        Utils.applyFontsToAllChildViews(vg, false);
        
        List<ColoringData> coloringData = new ArrayList<ColoringData>();
        // Only the icon is colored, using the brand tint setting in simple mode.
        coloringData.add(new ColoringData(R.id.quickstart_item_icon, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
		ColoringHelper.colorViews(vg, coloringData);

        return vg;
	}

	/**
	 * Only replaces the reference; the caller must still call notifyDataSetChanged, as refreshList
	 * does.
	 */
	public void updateItems(List<QSItem> aItems) {
		mItems = aItems;
	}
}
