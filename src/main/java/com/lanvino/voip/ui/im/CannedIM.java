/*
 * Holds the text of one canned message, empty until setMessage is called.
 */
package com.lanvino.voip.ui.im;

class CannedIM
{

	private String mMessage;

	public CannedIM()
	{
		mMessage = new String();
	}

	public String getMessage()
	{
		return mMessage;
	}
	
	public void setMessage(String s)
	{
		mMessage = s;
	}
}
