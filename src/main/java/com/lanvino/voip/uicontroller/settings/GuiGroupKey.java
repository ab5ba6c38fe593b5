/*
 * A GUI key that also acts as a group node in a tree, holding child keys and child subgroups.
 * Children are only added through addKey and addSubgroup. The parent link set in a child's
 * constructor is separate, so a caller wiring the tree sets both sides. Both lists are created on
 * the first add, and the getters copy them into new arrays.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.ArrayList;

public class GuiGroupKey extends GuiKey implements IGuiGroupKey {
	private ArrayList<IGuiKey> mKeys = null;
	private ArrayList<IGuiGroupKey> mSubgroups = null;
	
	public GuiGroupKey(int aId, EGuiKeyType aType, IGuiGroupKey aGroup) {
		super(aId, aType, aGroup);
	}
	
	public void addKey(IGuiKey aKey)
	{
		if(mKeys == null) mKeys = new ArrayList<IGuiKey>();
		mKeys.add(aKey);
	}
		
	public void addSubgroup(IGuiGroupKey aSubgroup)
	{
		if(mSubgroups == null) mSubgroups = new ArrayList<IGuiGroupKey>();
		mSubgroups.add(aSubgroup);
	}

	@Override
	public IGuiKey[] getKeys() {
		IGuiKey[] answer;
		// With no key ever added, the list is still null, and an empty array is returned instead
		// of null.
		if(mKeys!=null)
		{
			answer = new IGuiKey[mKeys.size()];
			// toArray fills the presized array, so the result is a copy that callers can change
			// without touching the list.
			answer = mKeys.toArray(answer);
		} else
		{
			answer = new IGuiKey[0];
		}	
		return answer;
	}

	@Override
	public IGuiGroupKey[] getSubgroups() {
		IGuiGroupKey[] answer;
		if(mSubgroups!=null)
		{
			answer = new IGuiGroupKey[mSubgroups.size()];
			answer = mSubgroups.toArray(answer);
		} else
		{
			answer = new IGuiGroupKey[0];
		}	
		return answer;
	}

}
