/*
 * Forwards Volley error callbacks to a replaceable listener; with a null listener the error is
 * dropped, so setListener can detach or swap the receiver after the request is queued.
 */
package com.lanvino.common.util.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorListenerWrapper implements Response.ErrorListener {
    Response.ErrorListener mListener = null;
    
    public ErrorListenerWrapper(Response.ErrorListener aListener) {
        super();
        setListener(aListener);
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        if(mListener!=null)
            mListener.onErrorResponse(error);
    }
    public void setListener(Response.ErrorListener aListener) {
        mListener = aListener;
    }
}
