/*
 * Holds one emergency street address as strings, plus a hash that identifies it, and renders the
 * address as a single display line. Fields start as empty strings, and every setter stores "" when
 * given null. The seven-argument constructor, which the copy constructor also uses, stores its
 * arguments exactly as given.
 */
package com.lanvino.common.controller.e911;

import android.text.TextUtils;

public class E911AddressItem
{
	
	/***********************************************/
    /*              Private Members                */
    /***********************************************/
	private String mStreetNumber = "";
	private String mStreetName = "";
	private String mSuiteApt = "";
	private String mCity = "";
	private String mProvince = "";
	private String mPostalCode = "";
	/**
	 * The management controller compares this value to decide whether a newly fetched address
	 * differs from the last one.
	 */
	private String mHash = "";

	
	/***********************************************/
    /*         Constructors & Public Methods       */
    /***********************************************/
	E911AddressItem(){}
	
	/**
	 * Copies each field through the private getters. A null source throws NullPointerException.
	 */
	public E911AddressItem(E911AddressItem params) {
		this(params.getStreetNumber(), 
				params.getStreetName(), 
				params.getSuite(), 
				params.getCity(), 
				params.getProvince(), 
				params.getPostalCode(), 
				params.getHash());
	}
	
	/**
	 * Unlike the setters, this constructor does not replace null with "", so a null argument stays
	 * null in the field.
	 */
	E911AddressItem(String streetNumber, String streetName, String suiteApartment, String city, String province, String postalCode, String hash)
	{
		mStreetNumber = streetNumber;
		mStreetName = streetName;
		mSuiteApt = suiteApartment;
		mCity = city;
		mProvince = province;
		mPostalCode = postalCode;
		mHash = hash;
	}
	
	/**
	 * Returns "" unless the street number, street name, city and postal code are all non-empty.
	 * Province is never included, and the suite follows the street name only when it is set.
	 * Example: number 12, street Main St, suite 4B, city Springfield, code A1A 1A1 gives "12 Main
	 * St 4B, Springfield A1A 1A1".
	 */
	public String getFormattedE911Address() {
		String formattedAddress = new String();
		
		if(!TextUtils.isEmpty(mStreetNumber) && !TextUtils.isEmpty(mStreetName) && !TextUtils.isEmpty(mCity) && !TextUtils.isEmpty(mPostalCode))
		{
			if(TextUtils.isEmpty(mSuiteApt))
				formattedAddress = mStreetNumber + " " + mStreetName + ", " + mCity + " " + mPostalCode;
			else
				formattedAddress = mStreetNumber + " " + mStreetName + " " + mSuiteApt + ", " + mCity + " " + mPostalCode;
		}
		return formattedAddress;
	}
	
	/***********************************************/
    /*              Private Methods             */
    /***********************************************/
	private String getCity() {
		return mCity;
	}
	private String getPostalCode() {
		return mPostalCode;
	}
	private String getProvince() {
		return mProvince;
	}
	private String getStreetName() {
		return mStreetName;
	}
	private String getStreetNumber() {
		return mStreetNumber;
	}
	private String getSuite() {
		return mSuiteApt;
	}
	
	/***********************************************/
    /*                 Getters & Setters           */
    /***********************************************/
	public String getHash() {
		return mHash;
	}
	/**
	 * Each setter maps null to "". This keeps the string non-null for getFormattedE911Address and
	 * for the hash equals() check in the controller.
	 */
	public void setCity(String city) {		
		if(city == null){
			mCity = "";
			return;
		}
		mCity = city;
	}
	public void setHash(String hash) {
		if(hash == null){
			mHash = "";
			return;
		}
		mHash = hash;		
	}
	public void setPostalCode(String postalCode) {
		if(postalCode == null){
			mPostalCode = "";
			return;
		}
		mPostalCode = postalCode;
	}
	public void setProvince(String province) {
		if(province == null){
			mProvince = "";
			return;
		}
		mProvince = province;
	}
	public void setStreetName(String streetName) {
		if(streetName == null){
			mStreetName = "";
			return;
		}
		mStreetName = streetName;
	}
	public void setStreetNumber(String streetNumber) {
		if(streetNumber == null){
			mStreetNumber = "";
			return;
		}
		mStreetNumber = streetNumber;
	}
	public void setSuiteApartment(String suiteApartment) {
		if(suiteApartment == null){
			mSuiteApt = "";
			return;
		}
		mSuiteApt = suiteApartment;
	}
}
