/*
 * Shows CropOption entries in a list, each row built from the crop_selector layout with the
 * option's icon and title. Rows are reused through the convert view and filled from the same list
 * passed to the ArrayAdapter superclass.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.CropOption;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class ImageCropOptionAdapter extends ArrayAdapter<CropOption> {

    /**
     * The same list instance given to super, read directly by position in getView.
     */
    private ArrayList<CropOption> mOptions;
    private LayoutInflater        mInflater;

    public ImageCropOptionAdapter(Context aContext, ArrayList<CropOption> aOptions) {
        super(aContext, R.layout.crop_selector, aOptions);

        this.mOptions = aOptions;
        this.mInflater = LayoutInflater.from(aContext);
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

        // A recycled row is refilled; a new row is inflated without a parent, so no parent layout
        // params apply.
        if (aConvertView == null) {
            aConvertView = mInflater.inflate(R.layout.crop_selector, null);
        }

        View    result = aConvertView;
        CropOption  item = mOptions.get(aPosition);

        // A null entry makes getView return null instead of a row view.
        if (item != null) {
            ((ImageView)   aConvertView.findViewById(R.id.crop_selector_iv_icon)).setImageDrawable(item.icon);
            ((TextView)    aConvertView.findViewById(R.id.crop_selector_tv_name)).setText(item.title);
        }
        else {
            result = null;
        }

        return result;
    }

}
