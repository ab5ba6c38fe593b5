/*
 * Holds the algorithm string of a digest step; the setter returns this so it can be passed
 * straight into Reference.setDigestMethod.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class DigestMethod implements Serializable
{
    private static final long serialVersionUID = -697707992728103219L;

    private String _algorithm;
    
    public DigestMethod setAlgorithm(String algorithm)
	{
		_algorithm = algorithm;
		return this;
	}
}
