// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the application groups, one row per group titled by its section.
 */
final class ApplicationListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<String> mTitles = new ArrayList<String>();
    private final List<ApplicationItem> mItems = new ArrayList<ApplicationItem>();

    ApplicationListAdapter(Context context) {
        mContext = context;
    }

    void addSection(String title, ApplicationItem item) {
        mTitles.add(title);
        mItems.add(item);
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        view.setText(mTitles.get(position));
        return view;
    }
}
