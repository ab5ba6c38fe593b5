/*
 * Adapter that shows one cell per EMessageEmoticon value, in enum order, and listens for taps on
 * them. Each cell's image is tagged with its drawable id, and a tap maps that id back to the
 * emoticon. The emoticon is then handed to the conversation screen given at construction.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

class ImageAdapter extends BaseAdapter implements View.OnClickListener
{
    private Context mContext;
    private ImConversationScreen mScreen;
    
    public ImageAdapter(Context aContext, ImConversationScreen aScreen)
    {
        mContext = aContext;
        mScreen = aScreen;
    }

    @Override
    public int getCount()
    {
        return EMessageEmoticon.values().length;
    }

    @Override
    public Object getItem(int position)
    {
        return EMessageEmoticon.values()[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The drawable id is used both as the image and as the tag that onClick uses to find the
        // emoticon again.
        int emoticonResId = ((EMessageEmoticon)getItem(position)).getResId();        
        EmoticonWrapper wrapper = null;
        View view;
        
        // A recycled view is reused, but it gets a new wrapper on every call, so the child view
        // lookup is repeated on each bind.
        if (convertView == null)
        {
            view = View.inflate(mContext, R.layout.emoticon, null);
            wrapper = new EmoticonWrapper(view);
        }
        else
        {
            view = convertView;
            wrapper = new EmoticonWrapper(convertView);
        }
            
        wrapper.getEmoticonImageView().setTag(emoticonResId);
        wrapper.getEmoticonImageView().setImageResource(emoticonResId);
        // The adapter itself handles clicks on the image. Clicks on the rest of the cell do not
        // reach it.
        wrapper.getEmoticonImageView().setOnClickListener(this);
                        
        // Coloring is applied again on every bind with the brand default color, so recycled cells
        // are recolored too.
        List<ColoringData> coloringData = new ArrayList<ColoringData>();
        coloringData.add(new ColoringData(wrapper.getEmoticonImageView().getId(),  null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
        ColoringHelper.colorViews((ViewGroup)view, coloringData);
        
        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v instanceof ImageView)
        {
            ImageView imageView = (ImageView)v;
            Object resId = imageView.getTag();
            EMessageEmoticon emoticon = null;
            
            // Linear search over all emoticons by drawable id. The cast unboxes the Integer tag
            // set in getView. If no emoticon matches, null is passed to onEmoticonSelected.
            for (EMessageEmoticon eMessageEmoticon : EMessageEmoticon.values())
            {
                if (eMessageEmoticon.getResId() == (Integer)resId)
                {
                    emoticon = eMessageEmoticon;
                    break;
                }
            }
            
            mScreen.onEmoticonSelected(emoticon);
        }
    }
}
