/*
 * Converts address book entries between the app's GenbandContactDataObject and the SOAP forms
 * exchanged through SopiClient. Outgoing contacts are copied field by field into an
 * AddressBookEntryDO. Incoming SoapObject replies are read property by property into new
 * GenbandContactDataObject instances, using the string keys held in this class. The list methods
 * run the single-object conversion on every element of a reply; they differ only in whether each
 * entry's photo is loaded as it is built.
 */
package com.lanvino.common.util.genband.adrbook;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.util.genband.SopiClient;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class AddrBookObjectConversion {
	
	/**
	 * Property keys read from each incoming SoapObject. Each matches the name the corresponding
	 * AddressBookEntryDO.getPropertyInfo case sends, for example index 0 and "name", so the same
	 * spelling is used in both directions.
	 */
	private static String
		// The following are picked to correspond to the AddressBookEntryDO attributes
		NAME 				= "name",
		BUDDY 				= "buddy",
		BUSINESSPHONENUMBER = "businessPhoneNumber",
		EMAILADDRESS 		= "emailAddress",
		FAX 				= "fax",
		FIRSTNAME 			= "firstName",
		HOMEPHONENUMBER 	= "homePhoneNumber",
		LASTNAME 			= "lastName",
		MOBILE 				= "mobile",
		PAGER 				= "pager",
		PHOTOURL 			= "photoURL",
		PRIMARYCONTACT 		= "primaryContact";		

	private static String BACK_LIMITER  = ";";
	
	/**
	 * Copies all twelve fields in the order the AddressBookEntryDO constructor declares them, with
	 * buddy passed as a boolean. A null entry throws NullPointerException at the first getter.
	 */
	public static AddressBookEntryDO fromDataObject( GenbandContactDataObject entry ) {
		return new AddressBookEntryDO( entry.getName(), 
									   entry.isBuddy(), 
									   entry.getBusinessPhoneNumber(), 
									   entry.getEmailAddress(), 
									   entry.getFax(), 
									   entry.getFirstName(), 
									   entry.getHomePhoneNumber(), 
									   entry.getLastName(), 
									   entry.getMobile(), 
									   entry.getPager(), 
									   entry.getPhotoURL(),
									   entry.getPrimaryContact());
	}
	
	public static GenbandContactDataObject toDataObject( ContactType type,
	                                                     SoapObject so,
	                                                     String SERVER_GROUP ) {
	    // Passes -1 as the third constructor argument and the caller's server group as the fourth.
	    // The buddy text goes through Boolean.valueOf, so only "true" in any letter case gives
	    // true; any other text, or null, gives false.
	    return new GenbandContactDataObject(type, SopiClient.getProperty( so, NAME ), -1, SERVER_GROUP,
                    					    Boolean.valueOf( SopiClient.getProperty( so, BUDDY )).booleanValue(),
                    					    SopiClient.getProperty( so, BUSINESSPHONENUMBER ),
                    					    SopiClient.getProperty( so, EMAILADDRESS ),
                    					    SopiClient.getProperty( so, FAX ),
                    					    SopiClient.getProperty( so, FIRSTNAME ),
                    					    SopiClient.getProperty( so, HOMEPHONENUMBER ),
                    					    SopiClient.getProperty( so, LASTNAME ),
                    					    SopiClient.getProperty( so, MOBILE ),
                    					    SopiClient.getProperty( so, PAGER ),
                    					    SopiClient.getProperty( so, PHOTOURL ),
                    					    SopiClient.getProperty( so, PRIMARYCONTACT ));	
	}
	
	public static List<GenbandContactDataObject> toDataObjects( ContactType type,
	                                                            List<SoapObject> ret,
	                                                            String SERVER_GROUP ) {		
		List<GenbandContactDataObject> dataList = null;		
		// A null reply yields an empty list rather than null, so callers can iterate without a
		// null check.
		if(ret == null)
			dataList = new ArrayList<GenbandContactDataObject>( 0 );
		else {
			// Presized to the reply length, because exactly one contact is added per reply
			// element.
			dataList = new ArrayList<GenbandContactDataObject>( ret.size() );
			GenbandContactDataObject entry = null;
			for( int i=0; i < ret.size(); i++ ) {				
				entry = toDataObject( type, ret.get( i ), SERVER_GROUP );
				// Each entry's photo is loaded here before the entry is added.
				// toDataObjectsOptimized is otherwise identical but leaves this call out.
				entry.loadPhotoBitmap();
				dataList.add( entry );									
			}
		}
		return dataList;
	}
	
	/**
	 * Same conversion and null handling as toDataObjects, but loadPhotoBitmap is never called on
	 * the entries. The GAB search methods use this variant.
	 */
	public static List<GenbandContactDataObject> toDataObjectsOptimized( ContactType type,
	                                                                     List<SoapObject> ret,
	                                                                     String SERVER_GROUP ) {		
		List<GenbandContactDataObject> dataList = null;		
		if(ret == null)
			dataList = new ArrayList<GenbandContactDataObject>( 0 );
		else {
			dataList = new ArrayList<GenbandContactDataObject>( ret.size() );
			GenbandContactDataObject entry = null;
			for( int i=0; i < ret.size(); i++ ) {
				entry = toDataObject( type, ret.get( i ), SERVER_GROUP );
				dataList.add( entry );									
			}
		}
		return dataList;
	}	
}
