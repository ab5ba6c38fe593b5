/*
 * Plain holder of three int values (an id, a name and an image id), with a multi-line toString.
 */
package com.lanvino.voip.ui.phone;

class QSItem
{
	public int mId;
	public int mName;
	public int mImageID;
	
	public QSItem(int id, int name, int imageID)
	{
		super();
		mId = id;
		mName = name;
		mImageID = imageID;
	}
	
	@Override
	public String toString()
	{
		return "ID: " + mId + "\n" + "Name: " + mName + "\n" + "Image ID: " + mImageID + "\n\n"; 
	}
	
}
