/*
 * Loads a remote caller's photo: the URL is taken from the Call-Info text of a CallData,
 * downloaded over HTTP on a new background thread, and decoded into a Bitmap. The bitmap is then
 * stored on the CallData and shown in an ImageView from the main thread. Network work stays off
 * the main thread, where Android forbids it, and the view update goes back to the main thread,
 * where Android requires it. A missing URL or a failed download leaves both the view and the
 * CallData untouched.
 */
package com.lanvino.common.util.genband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GenbandUtils
{
    private static String LESS_THAN = "<";
    private static String GREATER_THAN = ">";
    
    public GenbandUtils() {}
        
    /**
     * Blocks until the whole image has been read. Returns null for a null or empty source, on any
     * IOException, or when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        
        if(src != null && !src.equals(""))
        {
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                Log.d("GenbandUtils",  "Could not get photo from URL: " + src);
                return null;
            } finally {
                // Runs on success and failure alike, including after the early return: the stream
                // is closed before the connection is disconnected, and a close failure is only
                // logged.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.d("GenbandUtils", "Could not close photo stream: " + src);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * Takes the text between the first '<' and the first '>': "<abc>;x" gives "abc", while
     * "a>b<c>" gives null because the first '>' comes before the first '<'. Null input returns
     * null without logging.
     */
    private static String getPhotoUrlFromCallInfo(String callInfo)
    {
        String url = null;
        
        if(callInfo != null)
        {
            int indexOfLessThan = callInfo.indexOf(LESS_THAN);
            int indexOfGreaterThan = callInfo.indexOf(GREATER_THAN);
            
            if(indexOfLessThan > -1 && indexOfGreaterThan > -1 && indexOfGreaterThan > indexOfLessThan)
            {
                url = callInfo.substring(indexOfLessThan + 1, indexOfGreaterThan);
            }
            else
            {
                Log.d("GenbandUtils", "Something went wrong with parsing Call-Info : " + callInfo);
            }
        }
        
        return url;
    }
    
    public static void loadPhotoBitmapOnDifferentThread(final ImageView contactImage, final CallData callData)
    {
        final Runnable photoRunnable = new Runnable() {
                
            @Override
            public void run()
            {
                String callInfo = callData.getCallInfo();
                
                String photoUrl = getPhotoUrlFromCallInfo(callInfo);
                
                if(photoUrl != null && !photoUrl.equals(""))
                {
                    final Bitmap photoBitmap = getBitmapFromURL(photoUrl);
                    
                    
                    if(photoBitmap != null)
                    {
                        // Posted to the main thread because an ImageView may only be changed
                        // there; photoBitmap is final so this inner Runnable can capture it.
                        Runnable r = new Runnable() {
                            
                            @Override
                            public void run()
                            {
                                callData.setRemotePhoto(photoBitmap);
                                callData.setRemotePhotoId("dummy");
                                contactImage.setImageBitmap(photoBitmap);
                            }
                        };
                        
                        Threading.executeOnMainThread(r);
                        
                    }
                }
                
                
            }
        };

        // Returns at once; the thread is not kept or joined, so the caller cannot wait for the
        // load or cancel it.
        Thread thread = new Thread(photoRunnable);
        thread.start();
    }
    
}
