/*
 * Holds the algorithm string of one canonicalization step; the setter returns the same object, so
 * the call can be chained while building a SignedInfo.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class CanonicalizationMethod implements Serializable
{
    private static final long serialVersionUID = -1225244817818518909L;

    private String _algorithm;
    
	public CanonicalizationMethod setAlgorithm(String algorithm)
	{
		_algorithm = algorithm;
		return this;
	}

}
