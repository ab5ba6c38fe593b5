/*
 * Forwards Volley success responses to a listener that setListener can replace or clear; with a
 * null listener the response is dropped, which lets a cached request be re-pointed after queuing.
 */
package com.lanvino.common.util.http;

import com.android.volley.Response;

public class ListenerWrapper<T> implements Response.Listener<T> {
    Response.Listener<T> mListener = null;
    
    public ListenerWrapper(Response.Listener<T> aListener) {
        super();
        setListener(aListener);
    }

    @Override
    public void onResponse(T response) {
        if(mListener!=null)
            mListener.onResponse(response);
    }

    public void setListener(Response.Listener<T> aListener) {
        mListener = aListener;
    }
}
