/*
 * Sends a license request to a license URL as an XML HTTP POST and turns the reply into a
 * LicenseResponse. A static initializer builds one set of connection parameters and one
 * thread-safe connection manager, which every call to validateLicense shares and hands to the
 * client factory in MdmUtils. validateLicense serializes the request with LicenseParser, posts it,
 * retries once after an I/O error, reads the whole body and parses it according to the HTTP
 * status. Failures are reported as an internal status on the returned object instead of being
 * thrown.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LicenseServer {

    public static String rootCaCertString = 
            "MIIG0zCCBLugAwIBAgIJAPFn9ecuOuXSMA0GCSqGSIb3DQEBBAUAMIGhMQswCQYDVQQGEwJDQTEZMBcGA1UECBMQQnJ"
            + "pdGlzaCBDb2x1bWJpYTESMBAGA1UEBxMJVmFuY291dmVyMSAwHgYDVQQKExdDb3VudGVyUGF0aCBDb3Jwb3JhdGlvbjEZ"
            + "MBcGA1UECxMQQ3VzdG9tZXIgU3VwcG9ydDEmMCQGCSqGSIb3DQEJARYXc3VwcG9ydEBjb3VudGVycGF0aC5jb20wHhcN"
            + "MDkwNTA4MjIyOTIzWhcNMTkwNTA2MjIyOTIzWjCBoTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1"
            + "iaWExEjAQBgNVBAcTCVZhbmNvdXZlcjEgMB4GA1UEChMXQ291bnRlclBhdGggQ29ycG9yYXRpb24xGTAXBgNVBAsTEEN"
            + "1c3RvbWVyIFN1cHBvcnQxJjAkBgkqhkiG9w0BCQEWF3N1cHBvcnRAY291bnRlcnBhdGguY29tMIICIjANBgkqhkiG9w0"
            + "BAQEFAAOCAg8AMIICCgKCAgEAvFQGY56S28uO2jEd0zgab1TUiXHYRoEQ/UcUXhkrHCCF/MskwLGa3uAdf3OY8DnWus"
            + "uTFOc7UBaVoXPscZoLAAXpmVsfg1jJG0XrCDv299GF3m7wUiaMNi7rS11g5+Hv2D40RdPw3Xr8jCT2kF8xpOoHMp4iV"
            + "fSltDxJRO8rfNg1QtIyF4yKOtTuwDmg4olMFN2RsNd6jz+GnsrfWXI9/FoD1rHXoojf5yG+daPtDU1bkjRPUuZwcXJs"
            + "DJqbPtRrICKv5cqnlbNQOaeFSsJBRCO2YKqG3+rG60nRwCrsFpDHD2AzJ0UyNLnw/kJ5HoO/TTf4lWTp/n0DUehkAcG"
            + "07Bweds7mtLP8o+NoxZmA8mQ+K3MAW4yaEjuCsELrpjXsMrsolVeYkHtyBO6nW08g3eWu3aEh++I7f9UvhhyIhYmAJk"
            + "4RVrxSFjyqWA3uNcYNOzSrkKc6nke55tslFE4frxvwNXQvqg9gAa7emr+ocIpWpisSlyIG26nQhU877IrCdrZZO6eXr"
            + "aJtuu4ZZVMBUpjjoTHj1VGiOe8n/yjGvmQ5cFvlLYX0hvSFzL5RyHP1tYlcVppeFMTs3+Ds1FSkQMszWiR2TllFo9jy"
            + "NgrUy3nXsfgSFuwTKIirIZixXVTIYVZ4r6I/6kaG9VjcCBaVdao3Q4qcxNgNGXP5UPyRJbUCAwEAAaOCAQowggEGMB0"
            + "GA1UdDgQWBBSxnQ/Dbq2d2kf9MKfmlLzgzD6XQjCB1gYDVR0jBIHOMIHLgBSxnQ/Dbq2d2kf9MKfmlLzgzD6XQqGBp"
            + "6SBpDCBoTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExEjAQBgNVBAcTCVZhbmNvdXZlcjEg"
            + "MB4GA1UEChMXQ291bnRlclBhdGggQ29ycG9yYXRpb24xGTAXBgNVBAsTEEN1c3RvbWVyIFN1cHBvcnQxJjAkBgkqhki"
            + "G9w0BCQEWF3N1cHBvcnRAY291bnRlcnBhdGguY29tggkA8Wf15y465dIwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BA"
            + "QQFAAOCAgEAXehwaWLKhauxASGoG90XikZZJPwrgBcY6bILuYqnZnfuGK/cVg1E+iSdFVHlT4ykQC+gGfsJi8AXX69"
            + "kzBpKrXljVKv/rtOyYDLXeIKQ82UHUF8zaVoxDumqalx17jIo2OB1J1sJUUP+cCONj5VixBYihdlmhHtm9/st9hqhOt"
            + "ACSC/p7zNmX7vx/L52I8JDn88K8a+6BRQIbaiDm4z67kVuXi4+kolyR3Fi5ixtuf6QPoxuxMjkwsZ5nMFGT/wSCLtNL"
            + "T1PcIgXdcOkXreWbsv/dn8ldipRTO/V/BtuOMUzRJ9S+yWyjwyCTrDi6G9uw8ngODEmdqYoWXscIAU/KGRTttt1KOXb"
            + "f+u8iKyGqCduAeNACUWyPECpRP1xPGVU5iW7GjczLiyGfNkd96pslqUlGek6MVar8A7EYT5/DmhlH320TbNpyrsDsDR"
            + "dRJbR5Jbfok4z+MEjAwNWAA7uNJ4wKTeh4lhVUSC5nnuP+g0fTVPUFuC0RgvCmKJzz5wJ/z1XyBS3cUbmvmebJgUsJk"
            + "VbDsrJdy1szz7qs2dhL4xOtPkKvH5hIWtCMONKJXaCUTsTJFNzIWSqh7gE9fFClTP3t4u9lAtFZlGatOKoKtnqMNPwX"
            + "fDIRZtNhCKdYT1bmUoqfzJpVrYpghk8b/yVtAc8OGRTcq0Y5hk2XHA5QTU=";

    /**
     * Created once in the static block and passed to every client that validateLicense obtains, so
     * connections are pooled across calls and threads.
     */
    private static ThreadSafeClientConnManager manager = null;
    /**
     * Holds the connect and read timeouts; it is built once and also passed to the client factory
     * on each call.
     */
    private static HttpParams params = null;

    // Standard EOL mark
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    // set scheme and global manager and params
    static {
        params = new BasicHttpParams();
        // Both limits are in milliseconds, so 30000 allows 30 seconds to open a connection and 30
        // seconds of silence while reading before a SocketTimeoutException.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain HTTP uses port 80 and HTTPS uses port 443 through EasySSLSocketFactory; these
        // ports apply when the URL gives none.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
        manager = new ThreadSafeClientConnManager(params, schemeRegistry);
    }

    /**
     * Internal outcomes reported on a LicenseResponse, separate from HTTP status codes; each
     * carries a numeric code in the 2000 range and a description.
     */
    public static enum EInternalStatus {

        eInternalOk(2000, "Internal OK"),
        eExceptionEncountered(2001, "Exception encountered"),
        eTimeoutOccured(2002, "Timeout occured"),
        eCertificationPathValidationFailed(2003, "Certification path validation failed"),
        eReferenceValidationFailed(2004, "Reference validation failed"),
        eSignatureValidationFailed(2005, "Signature validation failed"),
        eNullResponse(2006, ""),
        /**
         * This description is looked up from resources when the enum class is first initialized,
         * and then stays fixed for the life of the class.
         */
        eDeviceIdIsEmpty(2007, Utils.getResourceString("tDeviceIdEmpty"));

        private final int mStatusCode;
        private final String mStatusCodeDescription;
        private final int mStrResId;

        private EInternalStatus(int statusCode, String message) {
            mStatusCode = statusCode;
            mStatusCodeDescription = message;
            mStrResId = 0;
        }

        public String getStatusCodeDescription() {
            return mStatusCodeDescription;
        }
    };

    /**
     * Posts the serialized request to licenseURL and returns a response tagged with type. On HTTP
     * 200 the body is parsed into a client license and on 400 into an error; any other code leaves
     * only the code set. A timeout on either attempt gives eTimeoutOccured, a missing response
     * gives eNullResponse, and a read failure or any other exception gives eExceptionEncountered.
     */
    public static LicenseResponse validateLicense(ELicenseType type, LicenseRequest licenseRequest, String licenseURL) {

        LicenseResponse licenseResponse = new LicenseResponse();
        licenseResponse.setLicenseType(type);
        StringBuffer response = new StringBuffer("");
        // Starts true and turns false only when the first attempt fails with a non-timeout
        // IOException, which is what triggers the single retry.
        boolean executed = true;
        int httpResponseCode = 0;
        try {
            // Generate the request string
            String request = LicenseParser.serializeRequest(licenseRequest);

            // Do the request
            HttpClient httpclient = MdmUtils.getAppropriateHttpUtils().getHttpClient(manager, params);

            // Good Dynamics builds: set timeouts and schemes on the client directly
            if (Utils.isGoodDynamicsBuild()) {
                // Registering a scheme name that is already present replaces the earlier entry, so
                // repeating these registrations on every call does not pile up entries.
                httpclient.getParams().setIntParameter("http.connection.timeout", 30000);
                httpclient.getParams().setIntParameter("http.socket.timeout", 30000);
                httpclient.getConnectionManager().getSchemeRegistry()
                        .register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                httpclient.getConnectionManager().getSchemeRegistry()
                        .register(new Scheme("https", new EasySSLSocketFactory(), 443));
            }

            // HttpPost throws IllegalArgumentException for a malformed URL; the outer catch turns
            // that into eExceptionEncountered.
            HttpPost post = new HttpPost(licenseURL);

            // The body is encoded as UTF-8; the header below declares it as XML.
            StringEntity se = new StringEntity(request, "UTF-8");
            post.setEntity(se);
            post.setHeader("Content-Type", "application/xml");
            HttpResponse httpResponse = null;

            // SocketTimeoutException is a subclass of IOException, so it has to be caught first; a
            // timeout returns at once with no retry.
            try {
                httpResponse = httpclient.execute(post);
                executed = true;
            } catch (SocketTimeoutException e) {
                return licenseResponse.setInternalStatus(EInternalStatus.eTimeoutOccured);
            } catch (IOException e) {
                Log.e("LicenseServerBria", e.toString());
                executed = false;
            }
            // Retry once after closing expired connections
            if (!executed) {
                // The retry reuses the same HttpPost, which works because a StringEntity can be
                // sent again. Closing expired connections first drops pooled connections past
                // their keep-alive time. An IOException other than a timeout is not caught here,
                // so it reaches the outer catch as eExceptionEncountered.
                try {
                    Log.d("LicenseServerBria", "Closing expired connections");
                    httpclient.getConnectionManager().closeExpiredConnections();
                    httpResponse = httpclient.execute(post);
                } catch (SocketTimeoutException e) {
                    return licenseResponse.setInternalStatus(EInternalStatus.eTimeoutOccured);
                }
            }
            // Reached only if execute yields null without throwing; the HTTP code then stays unset
            // on the response.
            if (httpResponse == null) {
                return licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eNullResponse);
            }
            // The HTTP code is recorded before the body is read, so it is set even if reading
            // fails afterwards.
            httpResponseCode = httpResponse.getStatusLine().getStatusCode();
            licenseResponse.setHttpResponseCode(httpResponseCode);

            // Get the response content

            String resp = "";
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                // readLine strips line endings, so each line is terminated again with the platform
                // separator: a body "a\nb" becomes "a", separator, "b", separator. The reader
                // decodes with the platform default charset, not the UTF-8 used for the request.
                while ((resp = in.readLine()) != null) {
                    response.append(resp + LINE_SEPARATOR);
                }
                in.close();
            } catch (IOException e) {
                // in stays null when opening the stream itself threw, so close is only tried on a
                // reader that exists; an IOException from that close goes to the outer catch.
                if (in != null) {
                    in.close();
                }
                Log.e("LicenseServerBria", e.getMessage());
                return licenseResponse.setInternalStatus(EInternalStatus.eExceptionEncountered);
            }
            String responseString = response.toString();

            // Parse the response
            if (httpResponseCode == 200) { // License OK
                // A parse exception from LicenseParser falls to the outer catch, which replaces
                // the result with eExceptionEncountered.
                licenseResponse.setClientLicense(LicenseParser.parseResponse(responseString));
            } else if (httpResponseCode == 400) { // Error
                licenseResponse.setError(LicenseParser.parseResponseError(responseString));
            }
        } catch (Exception e) {
            // Catches everything not handled above, including a failed serialization, client
            // lookup or parse; the stack trace is also printed.
            Log.e("LicenseServerBria", e.getMessage());
            e.printStackTrace();
            licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eExceptionEncountered);

        }

        // On success no internal status is set here, so callers read the HTTP code together with
        // the parsed license or error.
        return licenseResponse;
    }

}
