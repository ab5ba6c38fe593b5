/*
 * Replaces the list dialog of CustomListPreference with an adapter whose rows show a title, an
 * optional per-entry summary and a checked indicator on the current value. The summaries come from
 * the first attribute of the CustomListPreferenceWithItemSummary styleable in the XML declaration
 * and are indexed in parallel with the entries. Rows use the preference_list_item layout, and
 * ListItemWrapper caches each row's child views in the row's tag so recycled rows skip repeated
 * lookups.
 */
package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briaccs.voip.R;

public class CustomListPreferenceWithItemSummary extends CustomListPreference{
	/**
	 * Indexed in parallel with getEntries(). It stays null with the one-argument constructor, and
	 * rows then show no summary.
	 */
	private CharSequence[] mEntrySummeries;
	private Context mContext;

	public CustomListPreferenceWithItemSummary(Context context) {
		super(context);
		init(context);
	}
	
	public CustomListPreferenceWithItemSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);		
		
		//get summeries from xml
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListPreferenceWithItemSummary);
		// Index 0 is the first attribute of the styleable. The result is null when the XML does
		// not set that attribute.
		mEntrySummeries =a.getTextArray(0);    	
        a.recycle();
	}
	
	private void init(Context context){
		mContext = context;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A new adapter is built for each dialog, so its selected index reflects the value at the
		// moment the dialog opens.
		builder.setAdapter(new CustomListPreferenceAdapter(), null);
		super.onPrepareDialogBuilder(builder);
	}
	
	private class CustomListPreferenceAdapter extends BaseAdapter{
		
		// -1 means no entry is selected
		int selected = -1;
		
		public CustomListPreferenceAdapter(){
			// The current value is matched against entry values, not against the displayed
			// entries.
			selected = findIndexOfValue(CustomListPreferenceWithItemSummary.this.getValue());
		}
		
		protected int findIndexOfValue(String value) {
	        CharSequence[] entryValues = CustomListPreferenceWithItemSummary.this.getEntryValues();
	        if (value != null && entryValues != null) {
	            // The search runs from the end, so with duplicate entry values the last index
	            // wins. A null value or missing entry values give -1.
	            for (int i = entryValues.length - 1; i >= 0; i--) {
	                if (entryValues[i].equals(value)) {
	                    return i;
	                }
	            }
	        }
	        return -1;
	    }
		
		
		public int getCount() {
			return CustomListPreferenceWithItemSummary.this.getEntries()==null?0:CustomListPreferenceWithItemSummary.this.getEntries().length;
		}

		public Object getItem(int position) {
			return CustomListPreferenceWithItemSummary.this.getEntries()[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup root) {
			View v = null;
			ListItemWrapper wrapper = null;
			if(convertView==null){
				 LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v = li.inflate(com.solmetro.gd.R.layout.preference_list_item, null);	
				 wrapper = new ListItemWrapper(v);
				 // Storing the wrapper as the tag lets a recycled convertView reuse its cached
				 // child views.
				 v.setTag(wrapper);
			}
			else{
				 v = convertView;		 
				 wrapper = (ListItemWrapper)v.getTag();			 
			}	
			
			if(wrapper != null)
			{
				 wrapper.getTitle().setText(CustomListPreferenceWithItemSummary.this.getEntries()[position]);
				 // Whenever summaries are set, the array must be at least as long as the entries.
				 wrapper.getSummery().setText(mEntrySummeries != null ? mEntrySummeries[position] : null);
				 // Only the row whose index matches the selection captured at construction is
				 // checked. Setting false on every other row clears the state left over from
				 // recycling.
				 if(position == selected)
				 {
					 wrapper.getIndicator().setChecked(true);					 
				 }
				 else
				 {
					 wrapper.getIndicator().setChecked(false);
				 }
			}
			 
			return v;
		}	
	}
	
	class ListItemWrapper{
		private View mBaseView;
		private CheckableImageView mIndicator;
		private TextView mSummery;
		private TextView mTitle;
		
		public ListItemWrapper(View base) {
			mBaseView = base;
		}
		
		/**
		 * Each getter looks up its child view on first use and returns the cached view afterwards.
		 */
		public CheckableImageView getIndicator(){
			if(mIndicator == null)
			{
				mIndicator = (CheckableImageView)mBaseView.findViewById(com.solmetro.gd.R.id.preference_list_item_selected);
			}
			return mIndicator;
		}
		
		public TextView getSummery(){
			if(mSummery == null)
			{
				mSummery = (TextView)mBaseView.findViewById(com.solmetro.gd.R.id.preference_list_item_summary);
			}
			return mSummery;			
		}
		
		public TextView getTitle(){
			if(mTitle == null)
			{
				mTitle = (TextView)mBaseView.findViewById(com.solmetro.gd.R.id.preference_list_item_title);
			}
			return mTitle;
		}
		
		
	}
}
