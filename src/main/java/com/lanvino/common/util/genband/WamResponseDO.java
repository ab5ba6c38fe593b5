/*
 * Holds the HTTP status code and body text of one response; both are set once in the constructor
 * and only read afterward.
 */
package com.lanvino.common.util.genband;

public class WamResponseDO
{
    private int httpStatusCode;
    private String body;

    public WamResponseDO(int statusCode, String responseBody)
    {
        httpStatusCode = statusCode;
        body = responseBody;
    }

    public String getBody()
    {
        return body;
    }

    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }
}
