/*
 * Plain holder for one GUI key. The id, type, parent group and optional tag are fixed at
 * construction. Name and preference name stay null until their setters are called. GuiGroupKey
 * extends it to form group nodes.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;

public class GuiKey implements IGuiKey {
	private int mId;
	private EGuiKeyType mType;
	private IGuiGroupKey mGroup;
	private String mName;
	private String mPrefName;
	private Object mTag;

	public GuiKey(int aId, EGuiKeyType aType, IGuiGroupKey aGroup, Object aTag)
	{
		mId = aId;
		mType = aType;
		mGroup = aGroup;
		mTag = aTag;
	}
	
	/**
	 * Same as the four-argument constructor with a null tag.
	 */
	public GuiKey(int aId, EGuiKeyType aType, IGuiGroupKey aGroup)
	{
		mId = aId;
		mType = aType;
		mGroup = aGroup;
		mTag = null;
	}
	
	@Override
	public IGuiGroupKey getGroup() {
		return mGroup;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getPrefName() {
		return mPrefName;
	}

	@Override
	public Object getTag() {
		return mTag;
	}

	@Override
	public EGuiKeyType getType() {
		return mType;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public void setPrefName(String aPrefName) {
		mPrefName = aPrefName;
	}

}
