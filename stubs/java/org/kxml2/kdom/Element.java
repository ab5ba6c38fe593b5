// Stand-in for the kXML2 DOM element (not served from Maven Central with ksoap2): an XML element that writes itself to an XmlSerializer.
package org.kxml2.kdom;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Element {

    public static final int ELEMENT = 2;
    public static final int TEXT = 4;

    private String namespace;
    private String name;
    private final List<Integer> childTypes = new ArrayList<Integer>();
    private final List<Object> children = new ArrayList<Object>();

    public Element createElement(String namespace, String name) {
        Element element = new Element();
        element.namespace = namespace == null ? "" : namespace;
        element.name = name;
        return element;
    }

    public void addChild(int type, Object child) {
        childTypes.add(type);
        children.add(child);
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.startTag(namespace, name);
        for (int i = 0; i < children.size(); i++) {
            if (childTypes.get(i) == ELEMENT)
                ((Element) children.get(i)).write(writer);
            else
                writer.text(String.valueOf(children.get(i)));
        }
        writer.endTag(namespace, name);
    }
}
