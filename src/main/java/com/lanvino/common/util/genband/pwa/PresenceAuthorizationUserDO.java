/*
 * Single-property ksoap2 serializable holding the user name sent in presence-authorization
 * requests. Index 0 maps to the element name, and every other index is ignored or reads as null.
 */
package com.lanvino.common.util.genband.pwa;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class PresenceAuthorizationUserDO implements KvmSerializable {

    public String name;

    @Override
    public Object getProperty(int i) {
        Object obj = null;
        switch (i) {
            case 0:
                obj = this.name;
                break;
        }
        return obj;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    public void getPropertyInfo(int i, Hashtable paramHashtable,
            PropertyInfo paramPropertyInfo) {
        switch (i) {
        case 0:
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "name";
            break;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        // value must be a String or null since it is cast, and other indexes are ignored.
        if (index == 0) {
            this.name = (String) value;
        }
    }
}
