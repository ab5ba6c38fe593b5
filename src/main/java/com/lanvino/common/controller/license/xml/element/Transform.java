/*
 * Holds the algorithm string of one transform step, set through a chained setter that stores the
 * value unchecked.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Transform implements Serializable
{
    private static final long serialVersionUID = 843419054013284586L;

    private String _algorithm;
    
    
    public Transform setAlgorithm(String algorithm)
	{
		_algorithm = algorithm;
		return this;
	}
}
