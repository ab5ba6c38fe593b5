/*
 * Carries an error code, text and URL as a serializable bean; the code and text can be read back,
 * while the URL can only be set. Because the class is named Error, the plain name inside this
 * package refers to it rather than java.lang.Error, so code here that means the built-in type must
 * qualify it.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Error implements Serializable
{
    private static final long serialVersionUID = 5071106885409221806L;

    private int _errorCode;
    private String _text;
    private String _url;
     
	public int getErrorCode()
	{
		return _errorCode;
	}
	
	public String getText()
	{
		return _text;
	}

    public void setErrorCode(int errorCode)
    {
        _errorCode = errorCode;
    }

    public void setText(String text)
    {
        _text = text;
    }

    public void setUrl(String url)
    {
        _url = url;
    }

}
