/*
 * Sends the controller's pending contact delta to a discovery server and merges the server's
 * answer back into the controller. doInBackground holds the controller's lock. It builds an XML
 * request with the device id, an optional service-provider id, the last known revision and up to
 * maxBatch numbers from the delta, tagging deleted ones with a state attribute. sendRequest posts
 * it with Basic credentials from the controller's account and the cookies kept from earlier
 * replies. parseResponse reads an optional refresh interval, the revision and paging attributes
 * and the returned numbers. processResponseData splits those numbers into present and deleted and
 * passes them, together with the delta entries actually sent, to the controller's mergeLists. The
 * page number stored from one reply decides whether the next request is a paged follow-up with no
 * body.
 */
package com.lanvino.common.controller.contact.discovery;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Thread works on starting a sync with a FriendCalling server.
 * This thread is intended to aid the ContactDiscoveryController.
 */
public class ContactDiscoverySyncThread extends AsyncTask<Void, Void, Boolean>
{
    private final String LOG_TAG = "ContactDiscoverySyncThread";
    
    /**Stores a number and its address of record; no address means deleted.*/
    public static class Number {
        /**
         * Number as returned by the server, compared case-insensitively in equals.
         */
        public String num;
        /**
         * Address of record; null or blank means the server reports the number as deleted.
         */
        public String aor;
        
        public boolean deleted = false;
        
        public Number(String num, String aor)
        {
            this.num = num;
            this.aor = aor;
            
            // Whitespace-only counts as missing, so " " also marks the number deleted.
            if(aor == null || aor.trim().isEmpty()) deleted = true;
        }
        
        @Override
        public boolean equals(Object o)
        {
            boolean res = false;
            if(o instanceof Number) {
                Number other = (Number) o;
                // Only the number decides equality, not the address, so a HashSet keeps the first
                // Number read for a repeated number and drops later ones.
                res = num.equalsIgnoreCase(other.num);
            }
            return res;
        }
        
        @Override
        public int hashCode()
        {
            return num.hashCode();
        }
        
        @Override
        public String toString()
        {
            return num + " <" + aor + ">";
        }
    }
    
    private ContactDiscoveryController mController;
    private ISettingsCtrlActions mSettings;
    private int mTaskId;
    
    /**
     * The 500 default is replaced in the constructor by the ContactDiscoveryMaxEntries setting.
     */
    private int maxBatch = 500;

    public ContactDiscoverySyncThread(ContactDiscoveryController controller, ISettingsCtrlActions settings)
    {
        mController = controller;
        mSettings = settings;

        maxBatch = settings.getInt(ESetting.ContactDiscoveryMaxEntries);

        // Used only to tell runs apart in logs; it is not guaranteed unique.
        mTaskId = (int) (((System.currentTimeMillis() / 1000) * Math.random()) * Math.random());
    }
    
    /**Return our AoR and password to authenticate for FriendCalling server requests.*/
    private Pair<String, String> getAccountCredentials()
    {
        Pair<String, String> result = null;
        
        mController.checkForDiscovery();
        if(mController.getAccount() != null) {
            String validUser = mController.getAccount().getUserName();
            String validPass = mController.getAccount().getPassword();
            String validDomain = mController.getAccount().getDomain();
            
            if(!TextUtils.isEmpty(validUser) && !TextUtils.isEmpty(validUser.trim()) &&
               !TextUtils.isEmpty(validPass) && !TextUtils.isEmpty(validPass.trim()) &&
               !TextUtils.isEmpty(validDomain) && !TextUtils.isEmpty(validDomain.trim()))
            {
                result = new Pair<String, String>(
                        validUser.trim() +"@"+ validDomain.trim(),
                        validPass.trim());
            }
        }
        
        return result;
    }

    /** Parse XML response back from the server to extract our AoR/Number pairs.
     *  Returns true if successfully got data and false otherwise
     */
    private synchronized boolean parseResponse(String responseString, Set<ContactPair> usedDelta)
    {
        // Expects a root element, an optional refreshTime child, then a contacts element whose
        // attributes are read by position: 0 revision, 1 total, 2 remaining, 3 page. Any exception
        // makes the result false.
        boolean result;
        
        InputStream responseStream = null;
        
        try {
            XmlPullParser parser = Xml.newPullParser();
            responseStream = new ByteArrayInputStream(responseString.getBytes("UTF-8"));
            
            Set<Number> numbersToUpdate = new HashSet<Number>();
            
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(responseStream, "UTF-8");
            // Moves onto the root start tag; the next nextTag lands on refreshTime or directly on
            // contacts.
            parser.nextTag();
            
            Log.d(LOG_TAG, "Parser - went into: " + parser.getName());
            
            //parse to refresh time if it is there
            parser.nextTag();
            if(parser.getName().equalsIgnoreCase("refreshTime")) {
                Log.d(LOG_TAG, "Parser - went into: " + parser.getName());
                parser.require(XmlPullParser.START_TAG, null, "refreshTime");
                String interval = readText(parser);
                // The stored interval is the fallback, so non-numeric text leaves the setting
                // unchanged, though it is written back either way.
                long refreshInterval = mSettings.getLong(ESetting.ContactDiscoveryRefreshInterval);
                try {
                    refreshInterval = Long.parseLong(interval);
                } catch (Exception e) {}
                mSettings.set(ESetting.ContactDiscoveryRefreshInterval, refreshInterval);
            }
            
            //move past any END_TAGs before the contacts tag
            while(parser.getEventType() == XmlPullParser.END_TAG) {
                parser.nextTag();
            }
        
            parser.require(XmlPullParser.START_TAG, null, "contacts");
            Log.d(LOG_TAG, "Parser - went into: " + parser.getName());
            
            // A missing or non-numeric revision throws here and the whole response fails through
            // the catch blocks.
            long revision = Long.parseLong(parser.getAttributeValue(0));
            int total = -1;
            int remaining = -1;
            int page = -1;
            // Parsing stops at the first missing or bad attribute, so later values stay -1; e.g.
            // only revision and total gives remaining -1 and page -1.
            try {
                //get out total number of result
                total = Integer.parseInt(parser.getAttributeValue(1));
                //get out remaining contacts to complete this revision
                remaining = Integer.parseInt(parser.getAttributeValue(2));
                //get page number
                page = Integer.parseInt(parser.getAttributeValue(3));
            } catch (Exception e) {}
            
            // A page of -1 makes the next sendRequest call omit the page query and send the
            // request body.
            mController.setCurrentPage(page);
            mController.setRemainingContacts(remaining);
            if(total != -1) {
                Log.d(LOG_TAG, "Server batch mode, total contacts: " + total);
            } else {
                Log.d(LOG_TAG, "Server normal mode, parsing contacts");
            }
            
            // Reads children until the contacts end tag; number elements are collected and any
            // other element is skipped whole with its children.
            while(parser.next() != XmlPullParser.END_TAG) {
                
                if(isCancelled()) {
                    return false;
                }
                
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    //try next
                    continue;
                }
                
                String name = parser.getName();
                if(name.equals("number")) {
                    numbersToUpdate.add(readNumber(parser, null, name));
                } else {
                    skip(parser);
                }
            }
            
            // The result of the merge becomes this method's result.
            result = processResponseData(revision, numbersToUpdate, usedDelta); 
            
        } catch (XmlPullParserException e) {
            Log.w(LOG_TAG, "XML parsing error - ", e);
            result = false;
        } catch (IOException e) {
            Log.w(LOG_TAG, "XML parsing error - ", e);
            result = false;
        } catch (Exception e) {
            Log.w(LOG_TAG, "XML parsing error - ", e);
            result = false;
        }
        
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (Exception e) {}
        }
        
        return result;
    }
    
    /** Create new contact objects based on response from the server. 
     *  Returns true if successfully did everything and false otherwise
     */
    private synchronized boolean processResponseData(long revision, Set<Number> numbersToUpdate, Set<ContactPair> usedDelta)
    {
        boolean result;
        
        // A revision of zero or below is treated as failure and nothing is merged.
        if(revision <= 0 || numbersToUpdate == null || usedDelta == null) result = false;
        else if(isCancelled()) //canceled
        {
            result = false;
        }
        else
        {
            Set<Number> listOfAddedNumbers = new HashSet<Number>();
            Set<Number> listOfDeletedNumbers = new HashSet<Number>();
            
            //Iterate through numbersToUpdate and see which are "to be added"/"to be updated" and which are "marked for deletion
            for(Number num: numbersToUpdate)
            {
                // The deleted flag comes from an empty or missing address in the response.
                if(num.deleted) listOfDeletedNumbers.add(num);
                else listOfAddedNumbers.add(num);
            }
            
            //let the controller merge the changes
            if(isCancelled()) result = false;
            else result = mController.mergeLists(listOfAddedNumbers, listOfDeletedNumbers, usedDelta, revision);
        }
        
        return result;
    }
    
    /** Create new number object during XML parsing. */
    private Number readNumber(XmlPullParser parser, String namespace, String tagName) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);

        // The first attribute, whatever its name, is taken as the address, and an empty value
        // marks the number deleted.
        String state = parser.getAttributeValue(0);
        String num = readText(parser);

        return new Number(num, state);
    }

    /** Move to next text tag. */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        // Ends on the element's end tag either way; an element with no text returns "", and the
        // parser is already on its end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Encode credentials, send data to the FriendCalling server and return the trimmed response
     * @param xmlRequest request XML to post
     */
    private synchronized String sendRequest(String xmlRequest)
    {
        // Returns null for a blank request, missing credentials, a blank reply or any exception,
        // and otherwise the trimmed response body.
        String returnVal = null;

        try {
            if (xmlRequest == null || xmlRequest.trim().isEmpty()) {
                returnVal = null;

            } else {
                String fullPath = mSettings.getStr(ESetting.ContactDiscoveryUrl);
                // When a page from a previous reply is stored, it is requested as a query
                // parameter, e.g. "?page=2".
                if(mController.getCurrentPage() >= 0) fullPath += "?page="+mController.getCurrentPage();
                URL url = new URL(fullPath);
                int port = url.getPort() == -1 ? 8090 : url.getPort();
                HttpHost target = new HttpHost(url.getHost(), port, url.getProtocol());

                HttpClient client = MdmUtils.getAppropriateHttpUtils().getHttpClient();

                Pair<String, String> credentials = getAccountCredentials();
                if (credentials == null) {
                    //credentials error
                    returnVal = null;
                } else {
                    Log.i(LOG_TAG, "Authenticate with: [" + credentials.first + "]");
                    //base 64 encode and authenticate
                    StringBuilder encodedCreds = new StringBuilder();
                    encodedCreds.append("Basic ");
                    // Base64 of "user@domain:password" as bytes in the platform default charset.
                    encodedCreds.append(Base64.encodeBytes((credentials.first + ":" + credentials.second).getBytes()));
                    
                    // Line breaks are removed so the encoded value stays a single header line.
                    String encodedCredsStripped = encodedCreds.toString().replace("\n", "");
                    
                    HttpPost httpPost = new HttpPost(url.toExternalForm());
                    
                    Header [] cookies = mController.getCookies();
                    // setHeaders replaces every header on the request, so cookies must be set
                    // before Authorization and Content-Type or those two would be lost.
                    if(cookies != null) httpPost.setHeaders(cookies);
                    
                    httpPost.setHeader("Authorization", encodedCredsStripped);
                    httpPost.setHeader("Content-Type", "application/xml");
                    // The XML body is only sent on the first, unpaged request; paged follow-ups
                    // post with no entity.
                    if(mController.getCurrentPage() == -1) httpPost.setEntity(new StringEntity(xmlRequest.trim(), "utf-8"));

                    HttpResponse response = client.execute(target, httpPost);
                    HttpEntity entity = response.getEntity();
                    Header [] setCookies = response.getHeaders("Set-Cookie");
                    // Cookies from each reply are stored on the controller and sent with the next
                    // request.
                    mController.setCookies(setCookies);
                    returnVal = EntityUtils.toString(entity);

                    if (returnVal == null || returnVal.trim().isEmpty()) {
                        //response error
                        returnVal = null;
                    } else {
                        returnVal = returnVal.trim();
                    }
                }
            }
        } catch (MalformedURLException mue) {
            Log.w(LOG_TAG, "Exception on server POST - ", mue);
            returnVal = null;
        } catch (IOException ioe) {
            Log.w(LOG_TAG, "Exception on server POST - ", ioe);
            returnVal = null;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception on server POST - ", e);
            returnVal = null;
        }
        
        return returnVal;
    }

    /** Skips the current element together with all of its children. */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Must start on a start tag; the depth counter ends on that element's matching end tag,
        // stepping over nested children.
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
        
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

    /** Handles data needed for server transaction on background thread, will parse what comes back. */
    @Override
    protected Boolean doInBackground(Void... noattrs)
    {
        Log.d(LOG_TAG, "Starting sync thread... TaskID = @" + mTaskId);
        
        // The loader task locks the same object, so the delta cannot change while this request is
        // built and the answer merged.
        synchronized (mController.getLock())
        {
            Boolean status = false;
            
            if(isCancelled()) //canceled
                status = false;
            else
            {
                boolean isSimpleContact = false;
                // With an empty or null delta the request still goes out, as a lookup with an
                // empty contacts element.
                if(mController.getDelta() == null || mController.getDelta().size() == 0) isSimpleContact = true; //no delta? then maybe it's just a contact lookup!
                
                if(isCancelled()) status = false;
                else
                {
                    String uuid = Utils.getDeviceId();
                    String spid = mSettings.getStr(ESetting.ProvisioningSPID);
                    // The revision from the last successful sync lets the server return only later
                    // changes.
                    long lastRevision = mSettings.getLong(ESetting.ContactDiscoveryLocalRevision);
                    if (spid == null || spid.trim().isEmpty()) {
                        spid = "";
                    }
                    
                    if(isCancelled()) status = false;
                    else
                    {
                        Set<ContactPair> usedDelta = new HashSet<ContactPair>();
                        XmlCreator creator = new XmlCreator(null);
                        
                        //start new xml
                        creator.clear();
                        creator.addHeader();
                        List<String []> attributes = new ArrayList<String []>();
                        attributes.add(new String [] {"version", "1.0"});
                        creator.openTagWithAttributes("cpc_contact_discovery_request", attributes);
                        
                        //add in uuid + spid tags
                        creator.openTag("uuid");
                        creator.addData(uuid.trim());
                        creator.closeTag();
                        if(!TextUtils.isEmpty(spid)) {
                            creator.openTag("spid");
                            creator.addData(spid);
                            creator.closeTag();
                        }
                        
                        if(isCancelled()) status = false;
                        else
                        {
                            //adding contacts to this request
                            List<String []> contactsAttributes = new ArrayList<String []>();
                            // Written as a decimal string attribute on the contacts element.
                            contactsAttributes.add(new String [] {"last_revision", lastRevision +""});
                            creator.openTagWithAttributes("contacts", contactsAttributes);
                            
                            Set<ContactPair> thisDelta;
                            
                            // A null delta is replaced by an empty set so the loop below runs zero
                            // times.
                            if(mController.getDelta() == null) thisDelta = new HashSet<ContactPair>();
                            else thisDelta = mController.getDelta();
                            
                            for(ContactPair pair: thisDelta)
                            {
                                // ADD and EDIT are both sent as plain number elements; only DELETE
                                // carries the state attribute.
                                if(pair.second == ContactDiscoveryController.EDeltaType.ADD || pair.second == ContactDiscoveryController.EDeltaType.EDIT)
                                    creator.openTag("number");
                                
                                else if(pair.second == ContactDiscoveryController.EDeltaType.DELETE)
                                {
                                    List<String []> numberAttributes = new ArrayList<String []>();
                                    numberAttributes.add(new String [] {"state", "deleted"});
                                    creator.openTagWithAttributes("number", numberAttributes);
                                }
                                
                                creator.addData(pair.first);
                                creator.closeTag();
                                // Records which pending pairs this request carried; the set is
                                // later given to mergeLists with the response.
                                usedDelta.add(pair);
                                
                                // A delta larger than the batch is split: with 1200 pairs and
                                // maxBatch 500, 500 are sent and the other 700 are not in
                                // usedDelta.
                                if(usedDelta.size() >= maxBatch) break; //we can only have this many numbers at most
                                if(isCancelled()) break;
                            }
                            
                            // Closes the contacts element and then the request root, in that
                            // order.
                            creator.closeTag();
                            creator.closeTag();
                            
                            Log.d(LOG_TAG, "XML created, " + thisDelta.size() + " numbers included.");
                            
                            //preemptive quit
                            if(isCancelled()) return false;
                            
                            //HTTP version of sending data + receiving response off of the server.
                            //for a plain lookup the empty contacts tag is self-closed
                            String xmlToSend = isSimpleContact ? creator.toString().replaceFirst("></contacts>", "/>") : creator.toString();
                            // A null result covers every send failure, including missing account
                            // credentials.
                            String responseData = sendRequest(xmlToSend);
                            
                            //if there was an error in sendRequest, or login was required, make a note!
                            if(responseData != null && !responseData.equalsIgnoreCase("Login Required"))
                            {
                                status = parseResponse(responseData, usedDelta);
                            }
                            else
                            {
                                //XML service error or null data, status is already false
                                Log.w(LOG_TAG, "Requesting failed. Response: " + responseData + ", " + (isCancelled() ? "" : "not ") + "cancelled");
                                if(responseData != null && responseData.equalsIgnoreCase("Login Required"))
                                {

                                }
                                status = false;
                            }
                        }
                    }
                }
            }

            return status;
        }
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        Log.d(LOG_TAG, "Canceled sync thread... TaskID = @" + mTaskId);
        mController.onOperationCanceled(this);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        Log.d(LOG_TAG, "Finished sync thread... TaskID = @" + mTaskId);

        // Cancellation and false results both go through the same callback as an explicit cancel.
        if(isCancelled() || !result)
        {
            //failure :(
            Log.d(LOG_TAG, "Sync failure.");
            mController.onOperationCanceled(this);
        }
        else
        {
            Log.d(LOG_TAG, "Sync success!");
            // The controller's handler runs before the fire method.
            mController.onSyncCompleted();
            mController.fireOnSyncCompleted();
        }
    }
}
