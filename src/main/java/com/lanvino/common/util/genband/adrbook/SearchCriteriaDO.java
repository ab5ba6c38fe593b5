/*
 * Carries the single search string of a GAB search as a one-property KvmSerializable, with index 0
 * named "searchCriteria". Equality and hashing compare that string. Synchronized guard fields stop
 * re-entrant calls on the same instance from recursing.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class SearchCriteriaDO implements KvmSerializable {
    private String searchCriteria;
    /**
     * Holds the object being compared while equals runs on this instance. A re-entrant call
     * returns whether it was given that same object.
     */
    private Object __equalsCalc = null;
    /**
     * True while hashCode runs on this instance. A re-entrant call returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;

    public SearchCriteriaDO() {
    }

    public synchronized boolean equals( Object obj) {
        if (!(obj instanceof SearchCriteriaDO)) return false;
        SearchCriteriaDO other = (SearchCriteriaDO) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two nulls are equal. A non-null string uses String.equals, so the comparison is
        // case-sensitive.
        _equals = true &&
            ((this.searchCriteria==null && other.getSearchCriteria()==null) ||
             (this.searchCriteria!=null &&
              this.searchCriteria.equals(other.getSearchCriteria())));
        __equalsCalc = null;
        return _equals;
    }

    public Object getProperty(int propertyIndex) {
		Object ret = null;
		switch(propertyIndex) {
		case 0:
			ret = searchCriteria;
			break;
		}
		return ret;
	}
    
	public int getPropertyCount() {
		return 1;
	}
	
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "searchCriteria";
			break;			
		}		
	}
	
	public String getSearchCriteria() {
        return searchCriteria;
    }

    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: a null criteria string gives 1, and "a" gives 1 + 97 = 98.
        int _hashCode = 1;
        if (getSearchCriteria() != null) {
            _hashCode += getSearchCriteria().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    /**
     * A null value throws NullPointerException from toString. Indexes other than 0 are ignored.
     */
    public void setProperty(int arg0, Object value) {
		switch(arg0) {
		case 0:
			searchCriteria = value.toString();
			break;			
		}		
	}
	
    public void setSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

}
