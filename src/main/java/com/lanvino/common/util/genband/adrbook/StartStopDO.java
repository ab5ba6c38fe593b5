/*
 * Carries the result range of a GAB search for ksoap2 serialization, as two integer properties:
 * start at index 0 and stop at index 1. AddressBookSopiClient fills it with 0 and the maximum
 * result count. Equality compares both ints. Hashing uses the same synchronized re-entry guard as
 * SearchCriteriaDO.
 */
package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class StartStopDO implements KvmSerializable {
	private int start;
    private int stop;
    private Object __equalsCalc = null;
    private boolean __hashCodeCalc = false;

    /**
     * Lets ksoap2 create an instance, and lets AddressBookSopiClient obtain the class for
     * addMapping.
     */
    public StartStopDO() {
    }
	
	public StartStopDO(int start, int stop) {
		this.start = start;
		this.stop = stop;
	}

	public synchronized boolean equals(Object obj) {
        if (!(obj instanceof StartStopDO)) return false;
        StartStopDO other = (StartStopDO) obj;
        if (obj == null) return false; 
        if ( this == obj ) return true; 
        if (__equalsCalc != null) { 
        	return (__equalsCalc == obj); 
        } 
        __equalsCalc = obj;
        boolean _equals;
        _equals = this.start == other.getStart() && this.stop == other.getStop(); 
        __equalsCalc = null;
        return _equals;
    }
	
	public Object getProperty(int propertyIndex) {
		Object ret = null;
		switch(propertyIndex) {
		case 0:
			// Values are returned as autoboxed Integer. Unknown indexes give null.
			ret = start;
			break;
		case 1:
			ret = stop;
			break;
		}
		return ret;
	}

	public int getPropertyCount() {
		return 2;
	}

	
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch(index) {
		case 0:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "start";
			break;
		case 1:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "stop";
			break;
		}		
	}	
	
	public int getStart() {
		return start;
	}

	public int getStop() {
		return stop;
	}

	public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Sum of both bounds plus one, so (0, 1000) gives 1001. Ranges with the same sum, such as
        // (1, 999), share a hash.
        _hashCode += getStart() + getStop();
        __hashCodeCalc = false;
        return _hashCode;
    }
	
	public void setProperty(int arg0, Object value) {
		switch(arg0) {
		case 0:
			// The cast requires an Integer. Any other value type throws ClassCastException, and
			// null throws NullPointerException on unboxing.
			start = ((Integer) value).intValue();
			break;
		case 1:
			stop = ((Integer) value).intValue();
			break;
		}		
	}	
	
}
