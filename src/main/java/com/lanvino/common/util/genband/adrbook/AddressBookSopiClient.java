/*
 * Calls the PBX's address book and global address book (GAB) SOAP services through SopiClient.
 * Each write or search method wraps its arguments in KvmSerializable objects and adds them in
 * order to a SoapObject named after the remote operation. That object goes into a SOAP 1.1
 * envelope with class mappings for those objects, and is sent to the namespace joined with the
 * service name. Reads cast the reply to a list of SoapObject and hand it to
 * AddrBookObjectConversion. A failure inside the call is rethrown as GenbandException. The class
 * keeps no per-call state; the only shared values are static constants.
 */
package com.lanvino.common.util.genband.adrbook;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This SOPI client is for services exposed by Genband PBX.
 */
public class AddressBookSopiClient
{
	
    /**
     * Upper bound on how many results the GAB searches request.
     */
    private static int MAX_NUMBER_OF_ITEMS = 1000;
	/**
	 * Declared after MAX_NUMBER_OF_ITEMS because static initializers run in textual order, so it
	 * takes the value 1000. Each search asks for the range 0 to this value.
	 */
	private static int NUMBER_OF_ITEMS = MAX_NUMBER_OF_ITEMS;
	
    /**
     * Both service names are appended to the caller's namespace to form the endpoint passed to
     * SopiClient.call. For example, namespace "ns/" gives "ns/AddressBookUserService".
     */
    private static String ADDRESS_BOOK_USER_SERVICE = "AddressBookUserService";
	private static String GAB_USER_SERVICE = "GABUserService";
	
	/**
	 * Element names for the request parameters. Each is used both as the PropertyInfo name and as
	 * the type name in addMapping, so those two stay in step.
	 */
	private static String ADDRESS_BOOKENTRY_DO 		 	   		= "AddressBookEntryDO";
	private static String ADDR_BOOK_ENTRY_NATURAL_KEY_DO   		= "AddrBookEntryNaturalKeyDO";
	private static String SEARCH_CRITERIA_DO 				   	= "SearchCriteriaDO";
	private static String START_STOP_DO					   		= "StartStopDO";
    
	/**
	 * Remote operation names. Each is used as the SoapObject name and also passed to
	 * SopiClient.call.
	 */
	private static String MODIFY_ADDRESS_BOOK_ENTRY_METHOD = "modifyAddressBookEntry";
	private static String REMOVE_ADDRESS_BOOK_ENTRY_METHOD = "removeAddressBookEntry";
	private static String ADD_ADDRESS_BOOK_ENTRY_METHOD = "addAddressBookEntry";
	private static String GET_ADDRESS_BOOK_METHOD = "getAddressBook";
	private static String SEARCH_GAB_BY_NAME_RANGE_METHOD = "searchGABByNameRange";
	private static String SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD = "searchGABByPhoneNumberRange";
	private static String SEARCH_GAB_BY_USER_NAME_RANGE_METHOD = "searchGABByUserNameRange";	
    
	/**
	 * Sends a new personal address book entry. The contact is converted to an AddressBookEntryDO
	 * and added as the only parameter. Nothing is returned, and any reply value is discarded.
	 */
	public static void addAddressBookEntry(	String username, 				String password, 
			                                String namespace,				GenbandContactDataObject contact,
			                                String sessionID, 				boolean sslOn ) throws GenbandException {
		AddressBookEntryDO entry = AddrBookObjectConversion.fromDataObject( contact );
		PropertyInfo prop1Info=new PropertyInfo();
		prop1Info.setName( ADDRESS_BOOKENTRY_DO );
		prop1Info.setValue( entry );
		prop1Info.setType( entry.getClass() );
		
		SoapObject request = new SoapObject( namespace, ADD_ADDRESS_BOOK_ENTRY_METHOD );
		request.addProperty( prop1Info );
				
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		sse.setOutputSoapObject( request );
		// Registers AddressBookEntryDO under the namespace and element name, so ksoap2 can
		// serialize the entry under that qualified type.
		sse.addMapping( namespace, ADDRESS_BOOKENTRY_DO, new AddressBookEntryDO().getClass() );
		
		try {
			// The namespace plus service name is passed twice, filling both endpoint positions
			// that SopiClient.call takes.
			SopiClient.call( sse, namespace, 
								ADD_ADDRESS_BOOK_ENTRY_METHOD, username, password,
								namespace + ADDRESS_BOOK_USER_SERVICE, namespace + ADDRESS_BOOK_USER_SERVICE, sessionID, sslOn );
		} catch(Exception e) {
			// Only the message is carried over; the caught exception is not attached as a cause. A
			// null message therefore gives a GenbandException with a null message.
			throw new GenbandException( e.getMessage() );
		}
				
	}    
	
	/**
	 * Removes the entry whose name equals identifier. Only the name is set on the
	 * AddrBookEntryNaturalKeyDO key, and it is sent as the only parameter.
	 */
	public static void deleteAddressBookEntryService(String username, 				String password, 
                                                     String namespace,				String identifier,
                                                     String sessionID, 				boolean sslOn ) throws GenbandException {
		AddrBookEntryNaturalKeyDO entryKeyDO = new AddrBookEntryNaturalKeyDO();
		entryKeyDO.setName( identifier );
		
		PropertyInfo prop1Info=new PropertyInfo();
		prop1Info.setName( ADDR_BOOK_ENTRY_NATURAL_KEY_DO );
		prop1Info.setValue( entryKeyDO );
		prop1Info.setType( entryKeyDO.getClass() );
		
		SoapObject request = new SoapObject( namespace, REMOVE_ADDRESS_BOOK_ENTRY_METHOD );
		request.addProperty( prop1Info );
				
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		sse.setOutputSoapObject( request );
		// The key class needs its own mapping, because the request carries an
		// AddrBookEntryNaturalKeyDO rather than a full entry.
		sse.addMapping( namespace, ADDR_BOOK_ENTRY_NATURAL_KEY_DO, new AddrBookEntryNaturalKeyDO().getClass() );
		
		try {
			SopiClient.call( sse, namespace, 
								REMOVE_ADDRESS_BOOK_ENTRY_METHOD, username, password,
								namespace + ADDRESS_BOOK_USER_SERVICE, namespace + ADDRESS_BOOK_USER_SERVICE, sessionID, sslOn );
		} catch(Exception e) {
			throw new GenbandException( e.getMessage() );
		}
				
	}
	
	/**
	 * Fetches the whole personal address book with no request parameters, using the
	 * SopiClient.call overload that takes no envelope. Entries come back as ePab contacts, each
	 * with its photo loaded by toDataObjects.
	 */
	@SuppressWarnings("unchecked")
	public static List<GenbandContactDataObject> getAddressBook(String username, 				String password, 
                                                                            String namespace, 				String sessionID, 
                                                                            boolean sslOn, 					String SERVER_GROUP ) throws GenbandException {
		Object response = null;
		try {
			response = SopiClient.call( namespace, 
									    GET_ADDRESS_BOOK_METHOD, username, password,
									    namespace + ADDRESS_BOOK_USER_SERVICE, 
									    namespace + ADDRESS_BOOK_USER_SERVICE, sessionID, 
									    sslOn );
			
		} catch(Exception e) {
			throw new GenbandException( e.getMessage() );
		}
		
		// Unchecked cast made outside the try block. A reply that is not a List throws
		// ClassCastException without being wrapped in GenbandException. A null reply becomes an
		// empty list in toDataObjects.
		List<SoapObject> responseSet = (List<SoapObject>) response; 				
											
		return AddrBookObjectConversion.toDataObjects( ContactType.ePab,
                                                       responseSet,
                                                       SERVER_GROUP );										
	}
	
	/**
	 * Replaces the entry keyed by identifier with the contents of contact. The key is added first
	 * and the entry second, and that order sets the order of the child elements in the request.
	 */
	public static void modifyAddressBookEntryService(String username, 				String password, 
                                                     String namespace,				String identifier,
                                                     GenbandContactDataObject contact,
                                                     String sessionID, 				boolean sslOn ) throws GenbandException {
		
		AddressBookEntryDO entry = AddrBookObjectConversion.fromDataObject( contact );
		AddrBookEntryNaturalKeyDO entryKey = new AddrBookEntryNaturalKeyDO();
		entryKey.setName( identifier );
		
		PropertyInfo prop1Info=new PropertyInfo();
		prop1Info.setName( ADDR_BOOK_ENTRY_NATURAL_KEY_DO );
		prop1Info.setValue( entryKey );
		prop1Info.setType( entryKey.getClass() );
		
		PropertyInfo prop2Info=new PropertyInfo();
		prop2Info.setName( ADDRESS_BOOKENTRY_DO );
		prop2Info.setValue( entry );
		prop2Info.setType( entry.getClass() );
		
		SoapObject request = new SoapObject( namespace, MODIFY_ADDRESS_BOOK_ENTRY_METHOD );
		request.addProperty( prop1Info );
		request.addProperty( prop2Info );
				
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		sse.setOutputSoapObject( request );
		// Both parameter classes need a mapping, because the request carries one of each.
		sse.addMapping( namespace, ADDR_BOOK_ENTRY_NATURAL_KEY_DO, new AddrBookEntryNaturalKeyDO().getClass() );		
		sse.addMapping( namespace, ADDRESS_BOOKENTRY_DO, new AddressBookEntryDO().getClass() );
		
		try {
			SopiClient.call( sse, namespace, 
								MODIFY_ADDRESS_BOOK_ENTRY_METHOD, username, password,
								namespace + ADDRESS_BOOK_USER_SERVICE, namespace + ADDRESS_BOOK_USER_SERVICE, sessionID, sslOn );
		} catch(Exception e) {
			throw new GenbandException( e.getMessage() );
		}
				
	}
	
	/**
	 * Searches the global address book by name, asking for results 0 to NUMBER_OF_ITEMS. Replies
	 * become eGab contacts built without photo loading.
	 */
	@SuppressWarnings("unchecked")
	public static List<GenbandContactDataObject> searchGABByNameRange( String username, 				String password, 
                                                                                   String namespace,			    String searchCriteria, 
                                                                                   String sessionID, 			boolean sslOn,
                                                                                   String SERVER_GROUP ) throws GenbandException {		
		SearchCriteriaDO scdo = new SearchCriteriaDO();
		scdo.setSearchCriteria( searchCriteria );
		
		PropertyInfo prop1Info = new PropertyInfo();
		prop1Info.setName( SEARCH_CRITERIA_DO );
		prop1Info.setValue( scdo );
		prop1Info.setType( scdo.getClass() );
		
		// Start 0 and stop 1000 request the first block of matches, up to the class limit.
		StartStopDO ssdo = new StartStopDO( 0, NUMBER_OF_ITEMS );
		
		PropertyInfo prop2Info=new PropertyInfo();
		prop2Info.setName( START_STOP_DO );
		prop2Info.setValue( ssdo );
		prop2Info.setType( ssdo.getClass() );
		
		SoapObject request = new SoapObject( namespace, SEARCH_GAB_BY_NAME_RANGE_METHOD );
		request.addProperty( prop1Info );
		request.addProperty( prop2Info );		
				
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		sse.setOutputSoapObject( request );
		sse.addMapping( namespace, SEARCH_CRITERIA_DO, new SearchCriteriaDO().getClass() );		
		sse.addMapping( namespace, START_STOP_DO, new StartStopDO().getClass() );
		
		Object response = null;
		try {
			response = SopiClient.call( sse, namespace, 
									    SEARCH_GAB_BY_NAME_RANGE_METHOD, username, password,
									    namespace + GAB_USER_SERVICE, 
									    namespace + GAB_USER_SERVICE, sessionID, 
									    sslOn );
			
		} catch(XmlPullParserException xppe) {
			// A reply parse failure is reported with a null message, while other errors keep their
			// message. This catch must stay before the general Exception catch, or the code would
			// not compile.
			throw new GenbandException( null );
		} catch(Exception e) {
			throw new GenbandException( e.getMessage() ); 
		}
		
		List<SoapObject> responseSet = (List<SoapObject>) response; 		
		return AddrBookObjectConversion.toDataObjectsOptimized( ContactType.eGab, responseSet, SERVER_GROUP );						
	}
	
	
	/**
	 * Same request shape as searchGABByNameRange, but matched by phone number.
	 * XmlPullParserException is not singled out here, so it keeps its message like any other
	 * error.
	 */
	@SuppressWarnings("unchecked")
	public static List<GenbandContactDataObject> searchGABByPhoneNumberRange( String username, 					String password,
                                                                                          String namespace,				String searchCriteria,
                                                                                          String sessionID, 			boolean sslOn,
                                                                                          String SERVER_GROUP ) throws GenbandException {
		
		SearchCriteriaDO scdo = new SearchCriteriaDO();
		scdo.setSearchCriteria( searchCriteria );
		
		PropertyInfo prop1Info = new PropertyInfo();
		prop1Info.setName( SEARCH_CRITERIA_DO );
		prop1Info.setValue( scdo );
		prop1Info.setType( scdo.getClass() );
		
		StartStopDO ssdo = new StartStopDO( 0, NUMBER_OF_ITEMS );
		
		PropertyInfo prop2Info=new PropertyInfo();
		prop2Info.setName( START_STOP_DO );
		prop2Info.setValue( ssdo );
		prop2Info.setType( ssdo.getClass() );
		
		SoapObject request = new SoapObject( namespace, SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD );
		request.addProperty( prop1Info );
		request.addProperty( prop2Info );		
				
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		sse.setOutputSoapObject( request );
		sse.addMapping( namespace, SEARCH_CRITERIA_DO, new SearchCriteriaDO().getClass() );		
		sse.addMapping( namespace, START_STOP_DO, new StartStopDO().getClass() );
		
		Object response = null;
		try {		
			response = SopiClient.call( sse, namespace, 
									    SEARCH_GAB_BY_PHONE_NUMBER_RANGE_METHOD, username, password,
									    namespace + GAB_USER_SERVICE, 
									    namespace + GAB_USER_SERVICE, sessionID, 
									    sslOn );
			
		} catch(Exception e) {
			throw new GenbandException( e.getMessage() );
		}
		
		List<SoapObject> responseSet = (List<SoapObject>) response; 		
		
		return AddrBookObjectConversion.toDataObjectsOptimized( ContactType.eGab, responseSet, SERVER_GROUP );
	}
	
	
	/**
	 * Same request shape as the other GAB searches, matched by user name, with the same error
	 * handling as the phone number search.
	 */
	@SuppressWarnings("unchecked")
	public static List<GenbandContactDataObject> searchGABByUserNameRange( String username, 				String password,
                                                                                       String namespace,				String searchCriteria,
                                                                                       String sessionID, 				boolean sslOn,
                                                                                       String SERVER_GROUP ) throws GenbandException {
		
		SearchCriteriaDO scdo = new SearchCriteriaDO();
		scdo.setSearchCriteria( searchCriteria );
		
		PropertyInfo prop1Info = new PropertyInfo();
		prop1Info.setName( SEARCH_CRITERIA_DO );
		prop1Info.setValue( scdo );
		prop1Info.setType( scdo.getClass() );		
		
		StartStopDO ssdo = new StartStopDO( 0, NUMBER_OF_ITEMS );
		
		PropertyInfo prop2Info=new PropertyInfo();
		prop2Info.setName( START_STOP_DO );
		prop2Info.setValue( ssdo );
		prop2Info.setType( ssdo.getClass() );
		
		SoapObject request = new SoapObject( namespace, SEARCH_GAB_BY_USER_NAME_RANGE_METHOD );
		request.addProperty( prop1Info );
		request.addProperty( prop2Info );		
				
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
		sse.setOutputSoapObject( request );
		sse.addMapping( namespace, SEARCH_CRITERIA_DO, new SearchCriteriaDO().getClass() );		
		sse.addMapping( namespace, START_STOP_DO, new StartStopDO().getClass() );
		
		Object response = null;
		try {		
			response = SopiClient.call( sse, namespace, 
									    SEARCH_GAB_BY_USER_NAME_RANGE_METHOD, username, password,
									    namespace + GAB_USER_SERVICE, 
									    namespace + GAB_USER_SERVICE, sessionID, 
									    sslOn );
			
		} catch(Exception e) {
			throw new GenbandException( e.getMessage() );
		}
		
		List<SoapObject> responseSet = (List<SoapObject>) response; 				
		
		// Results become eGab contacts through the variant that does not load photos.
		return AddrBookObjectConversion.toDataObjectsOptimized( ContactType.eGab, responseSet, SERVER_GROUP );
		
	}	
			
}
