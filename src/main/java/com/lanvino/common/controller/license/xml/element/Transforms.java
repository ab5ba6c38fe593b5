package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

/**
 * The Transforms element of a signature reference; it holds the single Transform read from the
 * license response.
 */
public class Transforms implements Serializable
{
    private static final long serialVersionUID = 2916370536374154047L;

    private Transform _transform;

    /**
     * Returns this instance so setter calls can be chained.
     */
    public Transforms setTransform(Transform transform)
	{
		_transform = transform;
		return this;
	}
}
