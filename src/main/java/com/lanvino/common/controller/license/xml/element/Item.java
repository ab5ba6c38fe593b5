/*
 * Holds a type and a content string with chained setters; content starts as the empty string while
 * type starts null, and setContent accepts null.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Item implements Serializable
{
    private static final long serialVersionUID = -2998441918684323320L;

    private String _type;
    private String _content = "";

	public Item()
	{
        setContent("");
	}
	
	/**
	 * Builds a separate Item with the same type and content; the strings are shared, which is
	 * harmless because String is immutable, and later setters on either item leave the other
	 * unchanged.
	 */
	public Item copy()
	{
		Item newItem = new Item();
		newItem.setType(_type);
		newItem.setContent(_content);
		return newItem;
	}
	
	public String getContent()
	{
		return _content;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public Item setContent(String content)
	{
		_content = content;
		return this;
	}
	
	public Item setType(String type)
	{
		_type = type;
		return this;
	}
}
