package com.lanvino.common.util.genband.adrbook;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Request object with one property: index 0, sent as name. It names the address book entry that a
 * remove or modify request acts on.
 */
public class AddrBookEntryNaturalKeyDO implements KvmSerializable {
    private String name;

    public AddrBookEntryNaturalKeyDO() {
    }

    public Object getProperty(int propertyIndex) {
		Object ret = null;
		switch(propertyIndex) {
		case 0:
			ret = name;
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
			info.name = "name";
			break;
		}
	}

	public String getName() {
        return name;
    }

    public void setProperty(int arg0, Object value) {
		switch(arg0) {
		case 0:
			name = value.toString();
			break;
		}
	}

    public void setName(String name) {
        this.name = name;
    }
}
