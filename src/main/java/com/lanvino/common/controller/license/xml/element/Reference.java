/*
 * Describes one signed reference: a URI, a Transforms block, the DigestMethod used and the digest
 * value as text. It sits inside SignedInfo, following the Reference element of an XML signature,
 * and each setter returns this for chaining.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Reference implements Serializable
{
    private static final long serialVersionUID = -5929214241395548382L;

    private String _URI;
    private Transforms _transforms;
    private DigestMethod _digestMethod;
    private String _digestValue;
    
    
    public Reference setDigestMethod(DigestMethod digestMethod)
	{
		_digestMethod = digestMethod;
		return this;
	}
	
    public Reference setDigestValue(String digestValue)
	{
		_digestValue = digestValue;
		return this;
	}
	
    public Reference setTransforms(Transforms transforms)
	{
		_transforms = transforms;
		return this;
	}
	
    public Reference setURI(String URI)
	{
		_URI = URI;
		return this;
	}

}
