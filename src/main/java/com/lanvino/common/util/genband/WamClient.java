/*
 * Sends a JSON body as an HTTP POST with Basic credentials, using an HttpClient obtained from
 * MdmUtils. The reply becomes a WamResponseDO that holds the status code and the body text. put
 * sets the headers and logs them with the Authorization value masked, then passes the request to
 * handleHttpResponse, which executes it and reads the whole body. Every status code, including
 * error codes, is returned rather than thrown. Only transport and setup failures become
 * GenbandException, whose constructor keeps only the message text after its first colon.
 */
package com.lanvino.common.util.genband;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class WamClient
{
    private static void setTlsCertVerify(String urlWithPort, boolean ignoreCertVerify) throws Exception
    {
    }

    /**
     * Reads the body line by line and joins the lines with no separator, because readLine drops
     * line endings: a body of three lines, {, "a":1 and }, comes back as {"a":1}. The reader is
     * closed in finally, whether or not the read succeeded.
     */
    private static WamResponseDO handleHttpResponse(HttpClient httpClient, HttpUriRequest request)
            throws GenbandException
    {
        BufferedReader reader = null;
        try
        {
            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            
            Log.d("WamClient", "Http response code: " + statusLine.getStatusCode() + "; message:" + statusLine.getReasonPhrase());
            
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer message = new StringBuffer();
            String line;

            while ((line = reader.readLine()) != null)
            {
                message.append(line);
            }
                       
            String messageStr = message.toString();
            Log.d("WamClient", "Http response body: [" + messageStr + "]");
            
            return new WamResponseDO(statusLine.getStatusCode(), messageStr );
        }
        catch (UnknownHostException e)
        {
        	// An unknown host gets a message built from a resource string; any other I/O error
        	// passes on its own message.
        	throw new GenbandException(Utils.getResourceString("tUnknownHost") + " : " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new GenbandException(e.getMessage());
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.d("WamClient", e.getMessage());
                }
            }
        }
    }

    /**
     * Authorization values are logged only as a length, so a 20-character value logs as
     * "Authorization:20 characters"; every other header is logged as it is.
     */
    private static void printRequestHeaders(HttpUriRequest request)
    {
        Header[] headers;
        Log.d("WamClient", "Request URI: " + request.getURI().toString());
        Log.d("WamClient", "Headers:\n");
        headers = request.getAllHeaders();

        for (Header h : headers)
        {
            if ("Authorization".equalsIgnoreCase(h.getName()))
            {
                String value = h.getValue();
                Log.d("WamClient", h.getName() + ":" + (value == null ? "blank" : value.length() + " characters"));
            }
            else
            {
                Log.d("WamClient", h.getName() + ":" + h.getValue());
            }
        }

        Log.d("WamClient", "===================\n");
    }

    public static WamResponseDO put(String requestBody, String urlWithPort, String urlWithoutPort, String encodedCredentials, String httpUserAgent, boolean ignoreHttpsCertVerify)
            throws GenbandException
    {
        try
        {
            
            setTlsCertVerify(urlWithPort, ignoreHttpsCertVerify);
            
            HttpClient httpClient = MdmUtils.getAppropriateHttpUtils().getHttpClient();

            String url;
            
            url = urlWithPort;
            
            // The request is sent as a POST to the URL that includes the port.
            HttpPost request = new HttpPost(url);
            request.setHeader("User-agent", httpUserAgent);
            request.setHeader("Accept", "application/json");
            // Connection: close asks the server to end the connection after this reply.
            request.setHeader("Connection", "close");
            request.setHeader("Content-Type", "application/json");
            // encodedCredentials is used as given, so it must already be the Base64 form of
            // user:password.
            request.setHeader("Authorization", "Basic " + encodedCredentials);
            request.setHeader("Host", "203.0.113.48");
           
            request.setEntity(new StringEntity(requestBody));

            printRequestHeaders(request);
            Log.d("WamClient", "Body:\n" + requestBody);
            
            return handleHttpResponse(httpClient, request);
        }
        catch (GenbandException e)
        {
            // A GenbandException is rethrown unchanged so its message is not trimmed a second
            // time; any other exception is wrapped, keeping its own message.
            throw e;
        }
        catch (Exception e)
        {
            throw new GenbandException(e.getMessage());
        }
    }

}
