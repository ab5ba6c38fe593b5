/*
 * Holds one call management menu entry: its name, the rule name taken from it, URL, icon name, an
 * active flag and optional sub-items that make it a group.
 */
package com.lanvino.common.controller.callmanagement;

import java.util.ArrayList;
import java.util.List;

public class CallManagementItem 
{
	private String mName;
	private String mRuleName;
	private String mUrl;
	private String mIconName;
	private Boolean mActive;
	private List<CallManagementItem> mSubItems;
	
	public CallManagementItem(String name, String url, String iconName)
	{
		// New entries start inactive and have no sub-items.
		mActive = false;
		mSubItems = new ArrayList<CallManagementItem>();
		
		mName = name;
		// A name without an underscore gives lastIndexOf -1, so the whole name becomes the rule
		// name.
		mRuleName = name.substring(name.lastIndexOf("_") + 1); // "call_management_xxxRule" -> "xxxRule"
		mUrl = url;
		mIconName = iconName;
	}
	
	/**
	 * An entry with no sub-items counts as a leaf when the active rule is matched.
	 */
	public Boolean hasSubItems()
	{
		return !mSubItems.isEmpty();
	}
	
	public void addSubItem(CallManagementItem si)
	{
		mSubItems.add(si);
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getRuleName()
	{
		return mRuleName;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public List<CallManagementItem> getSubItems()
	{
		return mSubItems;
	}
	
	public Boolean isActive()
	{
		return mActive;
	}
	
	public void setActive(Boolean active)
	{
		mActive = active;
	}
}
