package com.lanvino.common.controller.contact.facebook;

/**
 * One Facebook friend: id, first and last name, and profile link.
 */
public class FacebookContactDataObject
{
	private String mId;
	private String mFirstName;
	private String mLastName;
	private String mLink;

	public FacebookContactDataObject(String id, String firstName, String lastName, String link)
	{
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mLink = link;
	}

	public String getId()
	{
		return mId;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public String getLink()
	{
		return mLink;
	}
}
