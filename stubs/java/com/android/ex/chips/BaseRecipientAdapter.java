// Plain stand-in for the chips widget library (no registry serves it): called members only.
package com.android.ex.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter of recipient suggestions: aggregated entries per contact first, then the others.
 * Subclasses supply the filter that finds them.
 */
public abstract class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    protected static class TemporaryEntry {
        public final String displayName;
        public final String destination;
        public final int destinationType;
        public final String destinationLabel;
        public final long contactId;
        public final long dataId;
        public final String thumbnailUriString;
        public final int displayNameSource;
        public final boolean isGalContact;

        public TemporaryEntry(String displayName, String destination, int destinationType, String destinationLabel,
                long contactId, long dataId, String thumbnailUriString, int displayNameSource, boolean isGalContact) {
            this.displayName = displayName;
            this.destination = destination;
            this.destinationType = destinationType;
            this.destinationLabel = destinationLabel;
            this.contactId = contactId;
            this.dataId = dataId;
            this.thumbnailUriString = thumbnailUriString;
            this.displayNameSource = displayNameSource;
            this.isGalContact = isGalContact;
        }
    }

    protected static class DefaultFilterResult {
        public final List<RecipientEntry> entries;
        public final LinkedHashMap<Long, List<RecipientEntry>> entryMap;
        public final List<RecipientEntry> nonAggregatedEntries;
        public final Set<String> existingDestinations;
        public final List<?> paramsList;

        public DefaultFilterResult(List<RecipientEntry> entries, LinkedHashMap<Long, List<RecipientEntry>> entryMap,
                List<RecipientEntry> nonAggregatedEntries, Set<String> existingDestinations, List<?> paramsList) {
            this.entries = entries;
            this.entryMap = entryMap;
            this.nonAggregatedEntries = nonAggregatedEntries;
            this.existingDestinations = existingDestinations;
            this.paramsList = paramsList;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    protected final int mPreferredMaxResultCount;
    protected LinkedHashMap<Long, List<RecipientEntry>> mEntryMap;
    protected List<RecipientEntry> mNonAggregatedEntries;
    protected Set<String> mExistingDestinations;
    private List<RecipientEntry> mEntries = new ArrayList<RecipientEntry>();
    private List<RecipientEntry> mTempEntries;

    public BaseRecipientAdapter(Context context, int preferredMaxResultCount, int queryMode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPreferredMaxResultCount = preferredMaxResultCount;
    }

    public Context getContext() {
        return mContext;
    }

    protected List<RecipientEntry> getEntries() {
        return mTempEntries != null ? mTempEntries : mEntries;
    }

    protected void updateEntries(List<RecipientEntry> newEntries) {
        mEntries = newEntries;
        notifyDataSetChanged();
    }

    protected void cacheCurrentEntries() {
        mTempEntries = mEntries;
    }

    protected void clearTempEntries() {
        mTempEntries = null;
    }

    protected List<RecipientEntry> constructEntryList(LinkedHashMap<Long, List<RecipientEntry>> entryMap,
            List<RecipientEntry> nonAggregatedEntries) {
        final List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
        int validEntryCount = 0;
        for (Map.Entry<Long, List<RecipientEntry>> mapEntry : entryMap.entrySet()) {
            final List<RecipientEntry> entryList = mapEntry.getValue();
            for (RecipientEntry entry : entryList) {
                entries.add(entry);
                validEntryCount++;
            }
            if (validEntryCount > mPreferredMaxResultCount) {
                break;
            }
        }
        if (validEntryCount <= mPreferredMaxResultCount) {
            for (RecipientEntry entry : nonAggregatedEntries) {
                if (validEntryCount > mPreferredMaxResultCount) {
                    break;
                }
                entries.add(entry);
                validEntryCount++;
            }
        }
        return entries;
    }

    /**
     * Adds the entry once per destination: to its contact's list when aggregated (the contact's
     * first entry becomes the top-level one), else to the plain list.
     */
    protected static void putOneEntry(TemporaryEntry entry, boolean isAggregatedEntry,
            LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries,
            Set<String> existingDestinations) {
        if (existingDestinations.contains(entry.destination)) {
            return;
        }
        existingDestinations.add(entry.destination);
        if (!isAggregatedEntry) {
            nonAggregatedEntries.add(RecipientEntry.constructTopLevelEntry(entry.displayName, entry.displayNameSource,
                    entry.destination, entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId,
                    entry.thumbnailUriString, true, entry.isGalContact));
        } else if (entryMap.containsKey(entry.contactId)) {
            entryMap.get(entry.contactId).add(RecipientEntry.constructSecondLevelEntry(entry.displayName,
                    entry.displayNameSource, entry.destination, entry.destinationType, entry.destinationLabel,
                    entry.contactId, entry.dataId, entry.thumbnailUriString, true, entry.isGalContact));
        } else {
            final List<RecipientEntry> entryList = new ArrayList<RecipientEntry>();
            entryList.add(RecipientEntry.constructTopLevelEntry(entry.displayName, entry.displayNameSource,
                    entry.destination, entry.destinationType, entry.destinationLabel, entry.contactId, entry.dataId,
                    entry.thumbnailUriString, true, entry.isGalContact));
            entryMap.put(entry.contactId, entryList);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    @Override
    public int getCount() {
        return getEntries() != null ? getEntries().size() : 0;
    }

    @Override
    public RecipientEntry getItem(int position) {
        return getEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getItemLayout() {
        return android.R.layout.simple_list_item_2;
    }

    protected int getDisplayNameId() {
        return android.R.id.title;
    }

    protected int getDestinationId() {
        return android.R.id.text1;
    }

    protected int getDestinationTypeId() {
        return android.R.id.text2;
    }

    protected int getPhotoId() {
        return android.R.id.icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RecipientEntry entry = getEntries().get(position);
        final View itemView = convertView != null ? convertView : mInflater.inflate(getItemLayout(), parent, false);
        setText(itemView, getDisplayNameId(), entry.isFirstLevel() ? entry.getDisplayName() : null);
        setText(itemView, getDestinationId(), entry.getDestination());
        setText(itemView, getDestinationTypeId(), entry.getDestinationLabel());
        return itemView;
    }

    private static void setText(View itemView, int id, String text) {
        View view = itemView.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }
}
