/*
 * Reads the app's XML resource named "account" into ContactAccount records, then returns the first
 * record that matches an account registered on the device. A record matches when its manufacturer
 * attribute contains the device manufacturer and its name equals, ignoring case, an Android
 * account of its type. The list is built in one parsing pass, and matching against AccountManager
 * starts only after the parser is closed.
 */
package com.lanvino.common.controller.nabsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.lanvino.common.util.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * A Utility class for obtaining the Android ContactAccounts. 
 */
public class NabSyncAccountUtil {

	/**
	 * Returns null when the resource cannot be read, when no entry matches the manufacturer, or
	 * when no registered account of the entry's type has the entry's name. Parse errors are
	 * printed and swallowed, so entries completed before the error are still checked.
	 */
	public static ContactAccount getContactAccountForDevice(Context context) 
	{
		int eventType;
		ContactAccount contactAccount = null;
		ArrayList<ContactAccount> contactAccountList = null;
		XmlResourceParser xml = null;
		try
		{
			Resources resources = context.getResources();
			xml = resources.getXml(resources.getIdentifier("account", "xml", context.getPackageName()));
	         
			eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
		         switch (eventType)
		         {
		         case XmlPullParser.START_DOCUMENT:
		        	 contactAccountList = new ArrayList<ContactAccount>();
		        	 break;
		         case XmlPullParser.START_TAG:
		        	 if(xml.getName().equalsIgnoreCase("account"))
		        	 {
		        		 // A new record is made for each opening account tag but is added to the
		        		 // list only at the closing tag, so an attribute missing from the XML
		        		 // leaves that field null.
		        		 contactAccount = new ContactAccount();
		        		 contactAccount.manufacturer = xml.getAttributeValue(null, "manufacturer");
		        		 contactAccount.name = xml.getAttributeValue(null, "name");
		        		 contactAccount.type = xml.getAttributeValue(null, "type");
		        	 }
		        	 break;
		         case XmlPullParser.END_TAG:
		        	 if(xml.getName().equalsIgnoreCase("account"))
		        	 {	  
		        		 if (contactAccount != null) 
		        		 {
		        			 contactAccountList.add(contactAccount);
		        		 }	 		 
		        	 }
		        	 break;	        	
		         }       
		         eventType = xml.next();  	        
			}	 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (xml != null)
			{
				xml.close();
			}
		}
			
		if (contactAccountList != null) 
		{	
			//Check whether current account is registered.
			AccountManager accManager = null;
			Account[] accounts = null;
			String manufacturer = Utils.getDeviceManufacturer();

			for (ContactAccount contact : contactAccountList) 
			{
				// Lowercase substring test: an entry manufacturer of "acme-mobile,other" matches a
				// device manufacturer of "ACME".
				if ((contact.manufacturer != null) && 
					(contact.manufacturer.toLowerCase().contains(manufacturer.toLowerCase()))) 
				{
					// Entries lacking a type or name are skipped, because both are needed to look
					// up and compare device accounts.
					if (contact.type != null && contact.name != null) 
					{						
						accManager = AccountManager.get(context);
						accounts = accManager.getAccountsByType(contact.type);

						for (Account acc : accounts) 
						{
							if (acc.name.equalsIgnoreCase(contact.name)) 
							{
								return contact;
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Holds one account element's manufacturer, name and type attributes; any of them may be null.
	 */
	public static class ContactAccount 
	{
		public String manufacturer;
		public String name;
		public String type;
		
		public ContactAccount(){}
	}
}
