/*
 * Keeps an ordered list of Item entries that only grows: addItem appends and returns this for
 * chaining, getItem reads by position and getItemCount reports the size.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <hardware> ...
 */
public class Hardware implements Serializable
{
    private static final long serialVersionUID = -348088421818232537L;

    /**
     * Starts empty rather than null, so a new instance can be counted and appended to at once;
     * duplicates and nulls are stored as given.
     */
    private List<Item> _itemList = new ArrayList<Item>();
    
    
	public Hardware addItem(Item item) throws IndexOutOfBoundsException
	{
		_itemList.add(item);
		return this;
	}
	
	public Item getItem(int idx) throws IndexOutOfBoundsException
	{
		// Rejects positions outside 0 to size-1 with a message naming the valid range; with three
		// items, idx 3 reports [0..2], and with none, any idx reports [0..-1].
		if((idx < 0) || idx >= _itemList.size())
		{
			throw new IndexOutOfBoundsException("getItem: Index value '" + idx +
												"' not in range [0.." + (_itemList.size() - 1) + "]");
		}
		
		return (Item) _itemList.get(idx);
	}
	
	public int getItemCount()
	{
		return _itemList.size();
    }
}
