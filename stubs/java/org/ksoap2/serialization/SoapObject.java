// Stand-in for the ksoap2 generic SOAP element: a named element in a namespace with named properties in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject implements KvmSerializable {

    protected String namespace;
    protected String name;
    protected final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        info.value = value;
        return addProperty(info);
    }

    /** The value of the first property with this name, or null when there is none. */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties)
            if (name.equals(info.name))
                return info.value;
        return null;
    }

    @Override
    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.get(index).value = value;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        PropertyInfo p = this.properties.get(index);
        info.name = p.name;
        info.namespace = p.namespace;
        info.type = p.type;
    }
}
