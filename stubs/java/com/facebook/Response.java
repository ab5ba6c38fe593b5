// Plain stand-in for the Facebook SDK 3 (not served by any registry): no Facebook sign-in here, called members only.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * The answer to a Request: its graph object, or null with an error.
 */
public class Response {

    private final GraphObject mGraphObject;
    private final FacebookException mError;

    Response(GraphObject graphObject, FacebookException error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mGraphObject + ", error: " + (mError == null ? "null" : mError.getMessage()) + "}";
    }
}
