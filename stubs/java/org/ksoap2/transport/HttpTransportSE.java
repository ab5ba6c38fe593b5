// Stand-in for the ksoap2 HTTP transport (ksoap2 is not served from Maven Central): posts the serialized envelope to the URL and parses the response envelope.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            XmlSerializer writer = Xml.newSerializer();
            writer.setOutput(body, "UTF-8");
            envelope.write(writer);
            writer.flush();
        } catch (IllegalStateException e) {
            throw new IOException(e.getMessage());
        }
        byte[] request = body.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
        } else {
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : "\"" + soapAction + "\"");
        }
        if (headers != null)
            for (HeaderProperty header : headers)
                if (header.getValue() != null)
                    connection.setRequestProperty(header.getKey(), header.getValue());
        connection.setFixedLengthStreamingMode(request.length);
        OutputStream out = connection.getOutputStream();
        out.write(request);
        out.close();

        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null)
            throw new IOException("HTTP request failed, HTTP status: " + status);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            envelope.parse(parser);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException("HTTP status " + status + ": " + e.getMessage());
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
