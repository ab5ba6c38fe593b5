// Stand-in for the ksoap2 SOAP envelope (ksoap2 is not served from Maven Central): writes the Envelope with its Header and Body, and reads a response Envelope.
package org.ksoap2;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final int VER12 = 120;

    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public Element[] headerOut;
    public Object bodyIn;
    public Object bodyOut;
    public int version;
    public String env;
    public String enc;

    public SoapEnvelope(int version) {
        this.version = version;
        env = version == VER12 ? ENV2003 : ENV;
        enc = version == VER12 ? ENC2003 : ENC;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header");
        if (headerOut != null)
            for (Element header : headerOut)
                header.write(writer);
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /** Writes bodyOut; an Element is written as it is. */
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof Element)
            ((Element) bodyOut).write(writer);
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        env = parser.getNamespace();
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parseBody(parser);
        parser.require(XmlPullParser.END_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, env, "Envelope");
    }

    /** Reads the first element of the Body; a Fault becomes a SoapFault in bodyIn. */
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Fault".equals(parser.getName())) {
            bodyIn = readFault(parser);
            parser.nextTag();
        }
    }

    protected SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String text = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("faultcode".equals(name) || "Code".equals(name))
                code = readAllText(parser);
            else if ("faultstring".equals(name) || "Reason".equals(name))
                text = readAllText(parser);
            else
                skip(parser);
        }
        return new SoapFault(code, text);
    }

    /** Text of the element the parser stands on, including the text of nested elements; ends on its end tag. */
    protected static String readAllText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
            else if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
        }
        return text.toString().trim();
    }

    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        readAllText(parser);
    }
}
