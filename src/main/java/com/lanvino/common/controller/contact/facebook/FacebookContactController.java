/*
 * Keeps an in-memory list of the logged-in user's Facebook friends and caches their avatar images
 * in a local SQLite store through FacebookDataBase. It listens to the Facebook controller, and a
 * change to the logged-in state starts an asynchronous Graph request for the friend list. The
 * request's callback fills the shared map, notifies observers, and then starts a background thread
 * that clears the stored photos, fetches each friend's picture metadata and image, and saves it as
 * PNG. When that thread finishes, it posts a second notification to the main thread, so observers
 * can hear about one login twice: once for the names and once for the avatars.
 */
package com.lanvino.common.controller.contact.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.facebook.data.FacebookDataBase;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookContactController extends RCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents> 
    implements IFacebookContactCtrlEvents, IFacebookCtrlObserver 
{
    private static final String             TAG = "FacebookContactController";
    
    private Context                         mContext;
    private IController                     mController;
    
    private IFacebookCtrlActions            mFacebookController;    //controller
    /**
     * Keyed by "firstName lastName", so the TreeMap iterates in name order, and two friends with
     * the same full name share one key; the later one replaces the earlier.
     */
    private Map<String, FacebookContactDataObject> mFacebookContacts;
    
    private FacebookDataBase                mFacebookDB;
    /**
     * Set to false when an avatar refresh starts and to true on the main thread once the worker
     * finishes or fails with an exception.
     */
    private boolean                         mLoadAvatarsDone = false;
    
    public FacebookContactController(IController controller){
        mContext = controller.getContext();
        mController = controller;
        mFacebookController = controller.getFacebookCtrl().getEvents();
        mFacebookContacts = new TreeMap<String, FacebookContactDataObject>();
        
        // Registering here makes onFacebookLoginStateChanged the entry point for loading;
        // onRCShuttingDown detaches it again.
        controller.getFacebookCtrl().getObservable().attachObserver(this);
        
        mFacebookDB = new FacebookDataBase(mContext);
    }
    
    /* (non-Javadoc)
     * @see com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents#getFilteredFbFriends(java.lang.String)
     */
    @Override
    public Map<String, FacebookContactDataObject> getFilteredFbFriends(String keyFilter){
        // Returns a new unordered HashMap of entries whose first or last name starts with the
        // filter, compared case-insensitively in the default locale. For example, "an" matches
        // both "Anna Smith" and "Bob Andrews", and an empty filter matches every entry. A null
        // filter throws a NullPointerException once the map has an entry.
        Map<String, FacebookContactDataObject> map = new HashMap<String, FacebookContactDataObject>();
        Iterator<Map.Entry<String, FacebookContactDataObject>> it = mFacebookContacts.entrySet().iterator();
        
        while( it.hasNext() ){
            Map.Entry<String, FacebookContactDataObject> entry = it.next();
            if(entry.getValue().getFirstName().toLowerCase(Locale.getDefault()).startsWith(keyFilter.toLowerCase(Locale.getDefault())) ||
               entry.getValue().getLastName().toLowerCase(Locale.getDefault()).startsWith(keyFilter.toLowerCase(Locale.getDefault())) ){
                map.put(entry.getKey(), entry.getValue());
            }
        }
        
        return map;
    }
    
    /***
     * Reads the JSON at the given URL and returns the picture URL found in it;
     * @param url
     * @return the picture URL, or an empty string if none was found
     */
    private String getPhotoUrlFromJsonUrl(URL url){
        
        // json stays null when reading fails, which leads to the empty-string return below; "" is
        // the failure value that callers test for.
        String json = null, jsonUrl = "";
        
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = "";
            StringBuilder sb = new StringBuilder();
            while (( line = rd.readLine()) != null) {
                // readLine strips line terminators, so one is added back; the JSON parse does not
                // depend on them.
                sb.append(line + "\n");
            }
            json = sb.toString();
            rd.close();
        } catch(Exception ex){
            Log.w(TAG, "Facebook: getPhotoUrlFromJsonUrl() ", ex);
        } finally {
            try { 
                rd.close();
            } catch(Exception ex){
            }
        }
        
        if(json == null || json.trim().isEmpty())
            return jsonUrl;
        
        try{
            JSONObject jsonResponse = new JSONObject(json);
            // Expects the shape {"picture":{"data":{"url":...}}}; any missing level throws, and
            // the catch turns that into "".
            jsonUrl = jsonResponse.getJSONObject("picture").getJSONObject("data").getString("url");
            if(jsonUrl == null || jsonUrl.trim().isEmpty())
                throw new Exception("The picture URL was empty.");
        } catch(Exception ex){
            jsonUrl = "";
            Log.w(TAG, "Error parsing JSON ", ex);
        }
        return jsonUrl;
    }
    
    private void fireOnFacebookFriendListChanged(){
        // Wraps the observer callback in an INotificationAction and hands it to notifyObserver
        // from RCtrlBase.
        notifyObserver(new INotificationAction<IFacebookContactCtrlObserver>(){
            @Override
            public void execute(IFacebookContactCtrlObserver observer) {
                observer.onFacebookFriendListChanged();
            }
        });
    }
    
    private void loadFacebookFriends(Session session){
        Bundle params = new Bundle();
        // Requests only the four fields that the callback reads.
        String fieldsList = "first_name,last_name,id,link";
        params.putString("fields", fieldsList);
        Request request = new Request(mFacebookController.getSession(), "me/friends", params, HttpMethod.GET, new Request.Callback(){
            public void onCompleted(Response response) {
                Log.d(TAG,"get all friends fql resposne : "+ response.toString());
                try{
                    // A missing field or a non-string value stops the loop; friends already added
                    // stay, and observers are still notified and avatars refreshed.
                    JSONArray jsonDataArray = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                    // Runs on the SDK's completion callback, after executeAsync below has
                    // returned.
                    for(int i = 0; i<jsonDataArray.length();i++){
                        JSONObject jsonObj = (JSONObject) jsonDataArray.get(i);
                        String id=(String) jsonObj.get("id");
                        String firstName=(String) jsonObj.get("first_name");
                        String lastName=(String) jsonObj.get("last_name");
                        String link=(String) jsonObj.get("link");
                        
                        FacebookContactDataObject fcdo = new FacebookContactDataObject(id , firstName, lastName, link);
                        // Entries from earlier loads are not removed here; the map is only cleared
                        // on logout.
                        mFacebookContacts.put(firstName + " " + lastName, fcdo);
                    }
                    fireOnFacebookFriendListChanged();
                    refreshAllFriendsAvatars();
                } catch(Exception ex){
                    Log.w(TAG,"error parsing response : "+ response.toString(), ex);
                    fireOnFacebookFriendListChanged();
                    refreshAllFriendsAvatars();
                }
            }
        });
        request.executeAsync();
    }
    
    private void refreshAllFriendsAvatars(){
        //copying uids so the background thread works on its own list
        mFacebookDB.deleteAllPhotoData();
        // Stored avatars are deleted before any are re-fetched, so getFacebookAvatarByUid returns
        // null for a friend until the worker reaches that friend.
        mLoadAvatarsDone = false;
        
        final List<String> contactIds = new ArrayList<String>();
        
        // The ids are copied on the calling thread so the worker never iterates the TreeMap while
        // a later load changes it.
        for( FacebookContactDataObject entry : mFacebookContacts.values() ){
            contactIds.add(entry.getId());
        }
        
        Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                for(String contactId : contactIds){
                    // Login is checked before each contact. Returning here leaves run before the
                    // main-thread notification, so mLoadAvatarsDone stays false and no second
                    // notification is sent.
                    if( !mFacebookController.isLoggedIn() ) {
                        return;
                    }
                    // The token is read fresh on each iteration from the current session.
                    String token = mFacebookController.getSession().getAccessToken();
                    // This first request returns JSON that only describes the square picture; the
                    // image itself is fetched from the URL found inside it.
                    URL connection = new URL("https://graph.facebook.com/" + contactId + "/?fields=picture.type(square)&access_token=" + token);
                    // An empty picture URL skips this contact and moves on to the next one.
                    String photoUrl = getPhotoUrlFromJsonUrl( connection );
                    if( photoUrl.isEmpty() ) {
                        continue;
                    }
                    URL url = new URL( photoUrl );
                    InputStream in = url.openConnection().getInputStream();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // decodeStream returns null when the bytes are not a decodable image; that
                    // contact is skipped without being stored.
                    if( bitmap == null ) {
                        continue;
                    }
                    Log.i(TAG, "Got bitmap: " + bitmap.getHeight() + "x" + bitmap.getWidth() + ", "+ bitmap.getRowBytes() + "b");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The avatar is re-encoded as PNG, which is lossless, so the quality argument
                    // of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Log.d(TAG,"FacebookDataBase init 6");
                    // Photos uses uid as its primary key, and SQLiteDatabase.insert returns -1
                    // rather than throwing on a conflict; the table was emptied above, so a
                    // conflict needs the same id twice.
                    mFacebookDB.insertPicture(contactId, url.toString(), byteArray);
                }
                } catch(Exception ex){
                    // Any exception from networking or URL building ends the whole loop, and the
                    // remaining contacts get no avatar.
                    Log.w(TAG, "Exception with getting FB avatars ", ex);
                }
                // Called outside of the try-catch so observers are notified even when loading failed
                Threading.executeOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        Log.d(TAG, "fireOnFacebookFriendListChanged");
                        // The flag and the notification are both handled on the main thread, after
                        // all avatar inserts have run.
                        mLoadAvatarsDone = true;
                        fireOnFacebookFriendListChanged();
                    }
                });
            }
        });
        t.start();
    }
    
    /* (non-Javadoc)
     * @see com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents#shutDown()
     */
    @Override
    public void shutDown() throws Throwable{
        Log.d(TAG, "shutDown() Called");
        // FacebookDataBase methods reopen the database on their next call, so a call made after
        // this one still works.
        mFacebookDB.close();
    }
    
    /* (non-Javadoc)
     * @see com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents#getFacebookAvatarByUid(java.lang.String)
     */
    @Override
    public Bitmap getFacebookAvatarByUid(String uid){
        // Returns null when no avatar is stored for the uid.
        return mFacebookDB.getPicture(uid);
    }
    
    /* (non-Javadoc)
     * @see com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents#wasFacebookUsed()
     */
    @Override
    public boolean wasFacebookUsed(){
        // True while a UserInfo row exists; setUser writes that row and removeUser deletes it.
        return mFacebookDB.wasFacebookUsed();
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookLoginStateChanged()
     */
    @Override
    public void onFacebookLoginStateChanged(){
        // When logged in, observers are not notified here; the notification comes from the
        // asynchronous request's callback.
        if( mFacebookController.isLoggedIn() ){
            loadFacebookFriends(mFacebookController.getSession());
            Log.d(TAG,"FacebookDataBase init 1");
            // Writes a UserInfo row so wasFacebookUsed reports true until a logout removes it.
            mFacebookDB.setUser("uid");
        } else {
            // On logout, the map and the user row are cleared and observers are notified at once;
            // stored photos stay until the next avatar refresh deletes them.
            mFacebookContacts.clear();
            Log.d(TAG,"FacebookDataBase init 2");
            mFacebookDB.removeUser();
            fireOnFacebookFriendListChanged();
        }
    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookFriendStatusesDelivered()
     */
    @Override
    public void onFacebookFriendStatusesDelivered(){    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookFriendStatusChanged()
     */
    @Override
    public void onFacebookFriendStatusChanged(){    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookFriendPictureChanged()
     */
    @Override
    public void onFacebookFriendPictureChanged(){    }

    /* (non-Javadoc)
     * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookPublishCompleted(com.lanvino.common.controller.facebook.FacebookController.FacebookPublishState)
     */
    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state){    }
    
    @Override
    public IFacebookContactCtrlEvents getEvents() {
        return this;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
        // Undoes the attachObserver call made in the constructor.
        mController.getFacebookCtrl().getObservable().detachObserver(this);
    }
}
