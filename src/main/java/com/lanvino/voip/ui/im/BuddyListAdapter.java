/*
 * Feeds a list view with buddy rows built from Presence objects. reloadData gathers entries from
 * SMS-enabled accounts, from the buddy list or from the Genband contact controller, depending on
 * the open session type and settings. It then sorts them by nickname, and filterList narrows them
 * to the search text. getView reads only the filtered list, so every data change ends in
 * filterList, which also calls notifyDataSetChanged. Each row is bound through a
 * BuddyListItemWrapper kept as the view tag, and matches of the search text are colored with the
 * brand tint.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BuddyListAdapter extends BaseAdapter
{
	private MainActivity mMainAct;
	/**
	 * Every entry gathered by reloadData, sorted by nickname; updateBuddyPresence edits these
	 * objects in place.
	 */
	private ArrayList<Presence> mBuddyData;
	/**
	 * What the list shows: a new list of matches, or the very same list object as mBuddyData when
	 * no search text is set.
	 */
	private ArrayList<Presence> mFilteredBuddyData;
	private ArrayList<IBuddy> mBuddyList;
	private Drawable mDrawableStatusIcon;
	/**
	 * Search text; null or blank means no filtering, and matching trims it and ignores case.
	 */
	private String mSearchFilter;
	/**
	 * When true, an SMS session adds one entry per SMS-enabled SIP account.
	 */
	private boolean mUseSms;


	public BuddyListAdapter(MainActivity mainAct, ArrayList<IBuddy> list, boolean useSMS)
	{
		mMainAct = mainAct;
		mUseSms = useSMS;
		mBuddyList = list;

		// Starts with no search text, so the first filterList inside reloadData shows everything.
		mSearchFilter = "";
		
		reloadData();
	}
	
	/** 
	 * Split name by spaces into first and last names
	 * @param firstName
	 * @param lastName
	 * @param fullName
	 */
	private void changeGuiForFirstLastName(TextView firstName, TextView lastName, String fullName)
	{
		if(firstName == null || lastName == null || fullName == null)
		{
			return;
		}
		
		if(fullName.contains(" "))
		{
			// Example: "Anna Maria Lee" gives first name "Anna" and last name "Maria Lee"; " Anna"
			// contains a space but trims to one piece, so its last name is hidden.
			String [] splitedNick = fullName.trim().split(" ");
			
			String fName = splitedNick[0].trim();
			String lName = "";
			for(int i=1; i<splitedNick.length; i++)
			{
				lName += " " + splitedNick[i];
			}
			
			// First name (or only)
			if(fName.trim().isEmpty())
			{
				// Each view is explicitly shown or hidden because getView reuses rows, so a view
				// hidden for one buddy may need showing for the next.
				firstName.setVisibility(View.GONE);
			}
			else
			{
				firstName.setText(fName.trim());
				firstName.setVisibility(View.VISIBLE);
			}
			
			// Last name
			if(lName.trim().isEmpty())
			{
				lastName.setVisibility(View.GONE);
			}
			else
			{
				lastName.setText(lName.trim());
				lastName.setVisibility(View.VISIBLE);
			}
		}
		else // Only one name
		{
			lastName.setVisibility(View.GONE);
			
			if(fullName.trim().isEmpty())
			{
				firstName.setVisibility(View.GONE);
			}
			else
			{
				firstName.setText(fullName.trim());
				firstName.setVisibility(View.VISIBLE);
			}
		}
	}
	

	private void filterList()
	{
		mFilteredBuddyData = new ArrayList<Presence>();
		
		if(mSearchFilter != null && !mSearchFilter.trim().isEmpty())
		{
			for(Presence p:mBuddyData)
			{
				// Example: filter " an " is trimmed to "an" and matches nicknames "Anna" and "Dan"
				// but not "Bob"; entries with a null nickname never match.
				if(p.getNickname() != null && p.getNickname().toLowerCase(Locale.US).contains(mSearchFilter.trim().toLowerCase(Locale.US)))
				{
					mFilteredBuddyData.add(p);
				}
			}
		}
		else
		{
			// Shares the full list rather than copying it, so the sorted order and later presence
			// edits show directly.
			mFilteredBuddyData = mBuddyData;
		}
		
		notifyDataSetChanged();
	}

	/**
	 * XMPP contacts use their presence nickname; other contacts join first and last name in the
	 * order set by Utils.mDisplayOrder and append the name after " | ". Example: "Anna", "Lee",
	 * "alee" gives "Anna Lee | alee", or "Lee Anna | alee" when the order is 2. Only when all
	 * three are empty, or an XMPP contact has no nickname, does it fall back to getName(), which
	 * may be null.
	 */
	private String getGenbandDisplayName(GenbandContactDataObject contactItem)
	{
		String displayName = null;
		if (contactItem.getType().ordinal() == GenbandContactDataObject.ContactType.eXmpp.ordinal())
		{
			if (contactItem.getPresence() != null)
			{
				displayName = contactItem.getPresence().getNickname();
			}
		}
		else
		{
			String firstName = contactItem.getFirstName() != null ? contactItem.getFirstName() : "";
			String lastName = contactItem.getLastName() != null ? contactItem.getLastName() : "";
			String name = contactItem.getName() != null ? contactItem.getName() : "";

			if (Utils.mDisplayOrder == 2)
			{
				displayName = (lastName + " " + firstName).trim();
			}
			else
			{
				displayName = (firstName + " " + lastName).trim();
			}
			
			if (!TextUtils.isEmpty(name))
			{
				displayName += " | " + name;
			}
		}
		if (TextUtils.isEmpty(displayName))
		{
			displayName = contactItem.getName(); 
		}
		return displayName;
	}

	/**
	 * Colors each occurrence of the trimmed search text in the view's current text, ignoring case.
	 * Does nothing for a null view or blank filter; errors from the color lookup reach the caller,
	 * which logs them.
	 */
	private void markFilterText(TextView tv) throws Exception
	{
		if(tv == null || mSearchFilter == null || mSearchFilter.trim().isEmpty())
		{
			return;
		}
		
		int color = ColoringHelper.convertToColorInt(mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.ColorBrandTint));
		String csq = tv.getText().toString();
		String text = csq.toLowerCase(Locale.US);
		String filter = mSearchFilter.trim().toLowerCase(Locale.US);
		int start = 0;
		int end = filter.length();
		
		List<Integer> startPositions = new ArrayList<Integer>();
		// Adding one keeps the loop test above zero and moves the next search one character on, so
		// overlapping matches count. Example: text "anna", filter "an": a match at 0 sets start to
		// 1, the next search fails, start becomes 0 and the loop ends with one position.
		while((start = text.indexOf(filter,start)+1)>0)
		{
			startPositions.add(start-1);
		}
		
		Spannable spanText = new SpannableString(csq);
		for(int st : startPositions)
		{
			// Each span runs the filter's length from a match start; overlapping matches give
			// overlapping spans.
			spanText.setSpan(new ForegroundColorSpan(color),st,  st+end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		tv.setText(spanText);
	}

	public int getCount()
	{
		return mFilteredBuddyData.size();
	}

	public Object getItem(int position)
	{
		return mFilteredBuddyData.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		BuddyListItemWrapper wrapper = null;
		
		// A new row stores its wrapper as the tag and a reused row reads it back, so child lookups
		// happen once per row view.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.buddy_list_item_simple, null);
			wrapper = new BuddyListItemWrapper(convertView);
			convertView.setTag(wrapper);
		}
		else
		{
			wrapper = (BuddyListItemWrapper)convertView.getTag();
		}
		
		Presence buddy = mFilteredBuddyData.get(position);
		
		// The marker address that reloadData gives SMS entries selects the SMS icon in place of a
		// presence icon.
		if(buddy.getAddress().equals("#SMS_SESSION#"))
		{
			mDrawableStatusIcon = mMainAct.getResources().getDrawable(R.drawable.im_sms_icon);
		}
		else
		{
			mDrawableStatusIcon = buddy.getStatus().getIcon();
		}
			
		wrapper.getPresenceImage().setImageDrawable(mDrawableStatusIcon);
		
		// The session type is read on each call and picks the label style; reloadData uses the
		// same type to decide which entries exist.
		if(mMainAct.getUIController().getImUICBase().getUICtrlEvents().getSessionType() == ImSession.ESessionType.eIM)
		{
			changeGuiForFirstLastName(wrapper.getBuddyFirstName(), wrapper.getBuddyLastName(), buddy.getNickname());
		}
		else // = SMS
		{
			// The label falls back in steps: "Account" if reading the id fails, then the account
			// id if the account or its name can't be fetched; the exception is logged and the row
			// still shows.
			String accName = "Account";
			try
			{
				accName = buddy.getAccountId();
				IAccountsUiCtrlActions ctrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();
				Account acc = ctrl.getAccount(buddy.getAccountId());
				accName = acc.getAccountName();
			}
			catch(Exception e)
			{
				Log.w("BuddyListAdapter", "Can't get account name ", e);
			}
			String name = mMainAct.getResources().getString(R.string.tSendSms) + " - " + accName;
			wrapper.getBuddyLastName().setVisibility(View.GONE);
			wrapper.getBuddyFirstName().setVisibility(View.VISIBLE);
			wrapper.getBuddyFirstName().setText(name);
		}
		
		Utils.forceThinFont(wrapper.getBuddyFirstName(), true);
		Utils.forceThinFont(wrapper.getBuddyLastName(), false);
		
		// Marking runs after the text is final so the spans cover the shown label; a failure only
		// loses the highlight.
		try
		{
			markFilterText(wrapper.getBuddyFirstName());
			markFilterText(wrapper.getBuddyLastName());
		}
		catch(Exception e)
		{
			Log.w("BuddyListAdapter", "Exception while marking ", e);
		}		

		return convertView;
	}
	
	/**
	 * Rebuilds mBuddyData from scratch, then sorts and refilters it. SMS entries need both mUseSms
	 * and an SMS session, and buddy or Genband entries appear only in an IM session, so an SMS
	 * session with mUseSms false yields an empty list.
	 */
	public void reloadData()
	{
		mBuddyData = new ArrayList<Presence>();
		IAccountsUiCtrlActions accountsCtrl = mMainAct.getUIController().getAccountsUICBase().getUICtrlEvents();

		IImUICtrlEvents imCtrl = mMainAct.getUIController().getImUICBase().getUICtrlEvents();
		ImSession.ESessionType openType = imCtrl.getSessionType();
		if(mUseSms && openType == ImSession.ESessionType.eSMS)
		{
			List<Account> activeAcc = accountsCtrl.getActiveAccounts(EAccountType.Sip);
			
			if(activeAcc != null)
			{
				for(Account a:activeAcc)
				{
					if(a.getIsSms())
					{
						// One SMS entry per SMS-enabled account
						Presence p = new Presence("#SMS_SESSION#", a);
						mBuddyData.add(p);
					}
				}
			}
		}
		
		if(openType == ImSession.ESessionType.eIM)
		{
			if (!mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled())
			{
			
    			for(IBuddy i:mBuddyList)
    			{
    				Presence p = i.getPresence();
    				if(p == null)
    				{
    					Log.e("BuddyListAdapter", "Buddy (" + i.getImAddress() + ") Presence is NULL, find reason why!!!");
    					// Skips this buddy. Sorting and filterList still run for the rest.
    					continue;
    				}
    				// The buddy's display name is written into the Presence object it returns, so
    				// sorting and filtering use the display name.
    				p.setNickname(i.getDisplayName()); // Override Nick with displayName
    				mBuddyData.add(p);
    			}
			}
			else
			{
				try
				{
					IGenbandContactUICtrlEvents genbandCtrl = mMainAct.getUIController().getGenbandContactUICBase().getUICtrlEvents();

					// The size and each item are requested with the same flags.
					final int listSize = genbandCtrl.getListSize(true, true);
					for (int i = 0; i < listSize; ++i)
    				{
						GenbandContactDataObject contactItem = genbandCtrl.getContactItem(i, true, true);
    					Presence p = contactItem.getPresence();
    					// A contact without presence gets a new Presence for its primary contact
    					// and account, with unknown status and no subscription, so it still
    					// appears.
    					if (p == null)
    					{
    						Account a = accountsCtrl.getAccount(contactItem.getAccountId());
           					p = new Presence(contactItem.getPrimaryContact(), a);
           					p.setStatus(Presence.EPresenceStatus.eUnknown);
           					p.setSubscription(false);
    					}
    					String displayName = getGenbandDisplayName(contactItem);
    					// Never left null here, because the sort comparator calls
    					// compareToIgnoreCase on every nickname.
    					p.setNickname(displayName != null ? displayName : "");
    					mBuddyData.add(p);
    				}
			
				} catch (GenbandException e)
				{
					// A GenbandException ends the loop; contacts already added stay and are still
					// sorted and shown.
					Log.w("BuddyListAdapter", "Genband Exception ", e);
				}
			}
		}
		
		// Case-insensitive order by nickname, for example "bob" before "Carl".
		Collections.sort(mBuddyData, new Comparator<Presence>()
		{
			public int compare(Presence object1, Presence object2)
			{
				return object1.getNickname().compareToIgnoreCase(object2.getNickname());
			}
		});
		
		filterList();
	}

	/**
	 * Replaces the search text and refilters at once; null or blank shows every entry.
	 */
	public void setSearchFilter(String filter)
	{
		mSearchFilter = filter;
		filterList();
	}

	/**
	 * Copies status and note from p into the first entry that isPresenceEqual matches, then
	 * refilters so the rows redraw; with no match the data stays as is but the list still
	 * refreshes.
	 */
	public void updateBuddyPresence(Presence p)
	{
		for(Presence i:mBuddyData)
		{
			if(i.isPresenceEqual(p))
			{
				i.setStatus(p.getStatus());
				i.setPresenceNote((p.getRealPresenceNote()));
				break;
			}
		}
		
		filterList();
	}

}
