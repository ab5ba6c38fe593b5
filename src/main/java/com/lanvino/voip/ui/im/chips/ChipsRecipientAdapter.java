/*
 * Supplies autocomplete suggestions for the recipient chips field from local contacts.
 * CustomFilter builds the list on the filter's worker thread in two passes: numbers of contacts
 * whose name matches the text, then numbers whose digits match it. Both passes skip data ids the
 * RecipientsEditor already holds. Each candidate goes through putOneEntry, which keeps one entry
 * per destination string per contact. publishResults installs the collected maps into the base
 * adapter and refreshes the list, and getView adds the contact photo, loaded asynchronously.
 */
package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ChipsRecipientAdapter extends BaseRecipientAdapter {

	protected IContactsUICtrlEvents mContacts = null;
	protected ISettingsUiCtrlActions mSettings = null;
	protected IPhoneUIEvents mPhone = null;
	protected RecipientsEditor mRecipientsEditor = null;
	
	public ChipsRecipientAdapter(Context context, IContactsUICtrlEvents contacts, ISettingsUiCtrlActions settings, IPhoneUIEvents phone, RecipientsEditor recipientsEditor)
	{
		super(context, 10, 1);
		
		mContacts = contacts;
		mSettings = settings;
		mPhone = phone;
		mRecipientsEditor = recipientsEditor;
	}
	
	@Override
	protected void clearTempEntries() {		
		super.clearTempEntries();
	}

	@Override
	public Filter getFilter() {
		// A new filter object is created on each call.
		return new CustomFilter();
	}

	@Override
	protected int getItemLayout() {
		return R.layout.chips_recipient_dropdown_item;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = super.getView(position, convertView, parent);
		
		// The photo is looked up by the entry's contact id cast to int; when no contact data is
		// cached, the image view is left as the base adapter set it.
		RecipientEntry entry = getEntries().get(position);
		
		ImageView imageView = (ImageView) view.findViewById(getPhotoId());
		if (imageView != null)
		{
			ContactData data = mContacts.getCachedContactData((int) entry.getContactId());
			if (data != null)
			{
				data.getPhotoAsync(imageView);
			}
		}
		
		return view;
	}

	/**
	 * Keeps only the first entry for each pair of contact id and destination string. Example:
	 * contact 3 offers the same number as mobile and then as work, so the mobile entry is added
	 * and the work entry is dropped. The check is exact string equality. The base method gets a
	 * fresh empty set, so deduplication happens only here.
	 */
	protected void putOneEntry(final TemporaryEntry entry, boolean isAggregatedEntry, LinkedHashMap<Long, List<RecipientEntry>> entryMap, List<RecipientEntry> nonAggregatedEntries, HashMap<Long, Set<String>> existingDestinations) {
		// avoid filling contact with same destination (but different types only)
		Set<String> destinations = existingDestinations.get(entry.contactId);
		if (destinations == null || !destinations.contains(entry.destination)) {
			if (destinations == null) {
				destinations = new HashSet<String>();
			}
			destinations.add(entry.destination);
			existingDestinations.put(entry.contactId, destinations);		
			BaseRecipientAdapter.putOneEntry(entry, isAggregatedEntry, entryMap, nonAggregatedEntries, new HashSet<String>());
		}
	}

	private final class CustomFilter extends Filter {
		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			final FilterResults results = new FilterResults();
			// Empty input clears temporary entries and leaves results.values null, so
			// publishResults only clears.
			if (TextUtils.isEmpty(constraint)) {
				clearTempEntries();
			} else {
				// Already added ids are read once per filtering run and used by both passes.
				final HashSet<Long> addedIDs = mRecipientsEditor.getAddedNumberDataIDs();
				
				// 1) search phones by contact name
				// 2) search phone numbers by number string
				
				final int[] contactIds = mContacts.searchContacts(constraint.toString());
				
				// Caps the name pass at the first 10 contact ids, counting ids that have no cached
				// data.
				int count = 0;
                // Insertion order is kept, so contacts appear in the order the searches find them.
                final LinkedHashMap<Long, List<RecipientEntry>> entryMap =
                    new LinkedHashMap<Long, List<RecipientEntry>>();
                final List<RecipientEntry> nonAggregatedEntries =
                    new ArrayList<RecipientEntry>();
                final HashMap<Long, Set<String>> existingDestinations =
                    new HashMap<Long, Set<String>>();
                
				for (final int contactId : contactIds) {
					if (count >= 10) {
	                    break;  // Already looked at enough contacts.
	                }
					count++;
					
					final ContactData contactData = mContacts.getCachedContactData(contactId);
					
					if (contactData != null)
					{
						List<ContactDataPhoneNumberPair> pairs = mContacts.getFormattedPhoneNumbersForContact(contactId);
						
						// 1) phone number type
						for(ContactDataPhoneNumberPair pair : pairs)
						{
							// The name pass skips numbers with a null data id; the number pass
							// below keeps them.
							final Long id = pair.phoneNumber.getDataId();
							
							// do not show already added numbers
							if(id != null && !addedIDs.contains(id))
							{
								PhoneNumber phoneNumber = pair.phoneNumber;
								
								// No thumbnail URI is stored; getView loads the photo from the
								// contact cache instead.
								final TemporaryEntry tmp = new TemporaryEntry(
										contactData.getDisplayNameForAutocomplete(),
										phoneNumber.getNumber(),
										0,
										phoneNumber.getSubTypeString(),
										contactId,
										id,
										/*thumbnailUriString*/ null,
										contactData.getDisplayNameForAutocompleteSource(),
										false);
								
								putOneEntry(tmp, true, entryMap, nonAggregatedEntries, existingDestinations);
							}
						}
					}
				}
				
				// 2) search phone numbers by number string
				ArrayList<ContactDataPhoneNumberPair> phoneNumbers = mContacts.searchPhoneNumbers(constraint.toString(), 10);
				
				// At most 10 matches are requested. Numbers without a data id are allowed here and
				// stored with id 0.
				for(ContactDataPhoneNumberPair pair : phoneNumbers)
				{
					final Long id = pair.phoneNumber.getDataId();
					
					if(id == null || !addedIDs.contains(id))
					{
						// Prefers the controller's formatted text for the data id and falls back
						// to formatting the raw number through mPhone.
						String detailedNumber = null;
						if(id != null)
							detailedNumber = mContacts.getFormattedPhoneNumberForDataId(id);
						
						if(detailedNumber == null)
							detailedNumber = mPhone.getFormattedNumber(pair.phoneNumber.getNumber(), false);

						final TemporaryEntry tmp = new TemporaryEntry(
								pair.contactData.getDisplayNameForAutocomplete(),
								detailedNumber,
								0,
								pair.phoneNumber.getSubTypeString(),
								pair.contactData.getId(),
								id == null ? 0 : id,
								/*thumbnailUriString*/ null,
								pair.contactData.getDisplayNameForAutocompleteSource(),
								false);
						
						putOneEntry(tmp, true, entryMap, nonAggregatedEntries, existingDestinations);
					}
				}
				
				// Turns the collected map and list into the flat entry list through the base
				// adapter.
				List<RecipientEntry> entries = constructEntryList(entryMap, nonAggregatedEntries);
				
				// An empty destination set and a null params list are passed. The count of 1 marks
				// the result as present even when no entry was found.
				DefaultFilterResult filterResult =
                    new DefaultFilterResult(entries, entryMap, nonAggregatedEntries,
                            new HashSet<String>(), null);
                results.values = filterResult;
                results.count = 1;
			}

			
			return results;
		}
		

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Old temporary entries are cleared before the new result's maps replace the base
			// adapter's fields.
			clearTempEntries();
			if (results.values != null) {
				DefaultFilterResult filterResult = (DefaultFilterResult) results.values;
				mEntryMap = filterResult.entryMap;
				mNonAggregatedEntries = filterResult.nonAggregatedEntries;
				mExistingDestinations = filterResult.existingDestinations;
				
				// This filter always passes a null params list, so its results never reach
				// cacheCurrentEntries.
				if (filterResult.entries.size() == 0 && filterResult.paramsList != null) {
					cacheCurrentEntries();
				}
				updateEntries(filterResult.entries);
			}
		}
	}
}
