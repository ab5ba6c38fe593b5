// Stand-in for the ksoap2 serialization envelope (ksoap2 is not served from Maven Central): writes bodyOut's properties as SOAP-encoded XML and reads the response body back into SoapObjects, mapped KvmSerializable objects, arrays and typed values.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private final Map<String, Class<?>> classByQName = new HashMap<String, Class<?>>();
    private final Map<Class<?>, String[]> qNameByClass = new HashMap<Class<?>, String[]>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        classByQName.put(namespace + "|" + name, clazz);
        qNameByClass.put(clazz, new String[] { namespace, name });
    }

    /**
     * The content of the response element: null when it is empty, its value when it holds one
     * element, else a Vector of the values of all its elements.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        if (!(bodyIn instanceof KvmSerializable))
            return bodyIn;
        KvmSerializable response = (KvmSerializable) bodyIn;
        if (response.getPropertyCount() == 0)
            return null;
        if (response.getPropertyCount() == 1)
            return response.getProperty(0);
        Vector<Object> values = new Vector<Object>();
        for (int i = 0; i < response.getPropertyCount(); i++)
            values.add(response.getProperty(i));
        return values;
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof SoapObject) {
            SoapObject method = (SoapObject) bodyOut;
            writer.startTag(method.getNamespace(), method.getName());
            writeProperties(writer, method);
            writer.endTag(method.getNamespace(), method.getName());
        } else {
            super.writeBody(writer);
        }
    }

    private void writeProperties(XmlSerializer writer, KvmSerializable object) throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            object.getPropertyInfo(i, null, info);
            writeElement(writer, info.namespace == null ? "" : info.namespace, info.name, object.getProperty(i));
        }
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
        writer.startTag(namespace, name);
        if (value == null) {
            writer.attribute(XSI, "nil", "true");
        } else if (value instanceof String) {
            writer.attribute(XSI, "type", "d:string");
            writer.text((String) value);
        } else if (value instanceof Integer) {
            writer.attribute(XSI, "type", "d:int");
            writer.text(value.toString());
        } else if (value instanceof Long) {
            writer.attribute(XSI, "type", "d:long");
            writer.text(value.toString());
        } else if (value instanceof Boolean) {
            writer.attribute(XSI, "type", "d:boolean");
            writer.text(value.toString());
        } else if (value instanceof List) {
            List<?> items = (List<?>) value;
            writer.attribute(enc, "arrayType", "d:anyType[" + items.size() + "]");
            for (Object item : items)
                writeElement(writer, "", "item", item);
        } else if (value instanceof KvmSerializable) {
            String[] qName = qNameByClass.get(value.getClass());
            if (qName == null && value instanceof SoapObject)
                qName = new String[] { ((SoapObject) value).getNamespace(), ((SoapObject) value).getName() };
            if (qName != null && qName[0] != null && qName[0].length() > 0)
                writer.attribute(XSI, "type", writer.getPrefix(qName[0], true) + ":" + qName[1]);
            writeProperties(writer, (KvmSerializable) value);
        } else {
            writer.text(value.toString());
        }
        writer.endTag(namespace, name);
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() != XmlPullParser.START_TAG)
            return;
        if ("Fault".equals(parser.getName()))
            bodyIn = readFault(parser);
        else
            bodyIn = readValue(parser, true);
        parser.nextTag();
    }

    /** Reads the element the parser stands on and leaves the parser on its end tag. */
    private Object readValue(XmlPullParser parser, boolean complex) throws IOException, XmlPullParserException {
        String elementNamespace = parser.getNamespace();
        String elementName = parser.getName();
        if ("true".equals(parser.getAttributeValue(XSI, "nil"))) {
            skip(parser);
            return null;
        }
        String typeNamespace = null;
        String typeName = null;
        String type = parser.getAttributeValue(XSI, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            typeName = type.substring(colon + 1);
            typeNamespace = colon < 0 ? "" : parser.getNamespace(type.substring(0, colon));
        }
        boolean array = parser.getAttributeValue(ENC, "arrayType") != null
                || parser.getAttributeValue(ENC2003, "arrayType") != null
                || "Array".equals(typeName);

        Vector<Object> items = new Vector<Object>();
        SoapObject object = new SoapObject(elementNamespace, elementName);
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                Object childValue = readValue(parser, false);
                if (array)
                    items.add(childValue);
                else
                    object.addProperty(childName, childValue);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (array)
            return items;
        if (hasChildren || complex) {
            Class<?> mapped = typeName == null ? null : classByQName.get(typeNamespace + "|" + typeName);
            if (mapped != null && KvmSerializable.class.isAssignableFrom(mapped))
                return toMappedObject(mapped, object);
            return object;
        }
        String value = text.toString();
        if ("int".equals(typeName) || "short".equals(typeName))
            return Integer.valueOf(value.trim());
        if ("long".equals(typeName))
            return Long.valueOf(value.trim());
        if ("boolean".equals(typeName))
            return Boolean.valueOf(value.trim());
        return value;
    }

    private Object toMappedObject(Class<?> mapped, SoapObject read) {
        KvmSerializable target;
        try {
            target = (KvmSerializable) mapped.newInstance();
        } catch (Exception e) {
            return read;
        }
        for (int i = 0; i < target.getPropertyCount(); i++) {
            PropertyInfo info = new PropertyInfo();
            target.getPropertyInfo(i, null, info);
            Object value = read.getProperty(info.name);
            if (value != null)
                target.setProperty(i, value);
        }
        return target;
    }
}
