/*
 * Holds the algorithm string of the signing step; the setter returns this so it can be passed
 * straight into SignedInfo.setSignatureMethod.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class SignatureMethod implements Serializable
{
    private static final long serialVersionUID = 4377809304973532393L;

    private String _algorithm;
    
    public SignatureMethod setAlgorithm(String algorithm)
	{
		_algorithm = algorithm;
		return this;
	}
}
