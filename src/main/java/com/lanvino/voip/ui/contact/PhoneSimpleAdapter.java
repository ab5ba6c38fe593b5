/*
 * Adapts a list of PhoneSubType entries to rows that show each entry's Name in black text. The
 * layout id comes from the caller and must contain a TextView with id android.R.id.text1.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solmetro.gd.R;

import java.util.ArrayList;

class PhoneSimpleAdapter extends ArrayAdapter<PhoneSubType>
{
   private ArrayList<PhoneSubType> mTypes;
   private int mTextViewResourceId;
   private Context mContext;
   
   public PhoneSimpleAdapter(Context context, int textViewResourceId, ArrayList<PhoneSubType> types)
   {
      super(context, textViewResourceId, types);
      // Keeps its own reference to the list, so getView reads the same entries the base
      // ArrayAdapter counts.
      mTypes = types;
      mContext = context;
      mTextViewResourceId = textViewResourceId;
   }

   public View getView(int position, View convertView, ViewGroup parent)
   {
      LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // A new row is inflated on every call, and convertView is not reused.
      View v = li.inflate(mTextViewResourceId, parent, false);
      
      PhoneSubType curr = mTypes.get(position);

      TextView tv = (TextView)v.findViewById(android.R.id.text1);
      tv.setText(curr.Name);
      tv.setTextColor(mContext.getResources().getColor(R.color.black));
      return v;
   }
}
