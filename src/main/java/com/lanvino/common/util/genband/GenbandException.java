/*
 * Checked exception whose message keeps only the text after the first colon of the given error,
 * trimmed: "Error: bad host" becomes "bad host", text with no colon is kept whole, and null gives
 * an empty message.
 */
package com.lanvino.common.util.genband;

public class GenbandException extends Exception
{

    private static final long serialVersionUID = -6170767292338686648L;

    public GenbandException(String error)
    {
        super(getCorrectErrorMessage(error));
    }
    
    private static String getCorrectErrorMessage(String realMessage)
    {
        String message = "";
        
        if(realMessage != null)
        {
            // keep only the text after the first delimiter
            String delimeter = ":";
            
            int i = realMessage.indexOf(delimeter);
            message = realMessage.substring(i + delimeter.length());
            message = message.trim();
        }
        
        return message;
    }
}
