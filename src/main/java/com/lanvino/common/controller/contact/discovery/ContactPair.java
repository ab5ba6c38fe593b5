/*
 * Pairs a prepared phone number with its delta type, but makes equality, hashing and ordering
 * depend on the number alone, so a Set of pairs holds one entry per number whatever its type.
 */
package com.lanvino.common.controller.contact.discovery;

import android.util.Pair;

/**A pair of String - EDeltaType needed for compatibility within Set.*/
public class ContactPair extends Pair<String, ContactDiscoveryController.EDeltaType> implements Comparable<ContactPair>
{
    public ContactPair(String str, ContactDiscoveryController.EDeltaType type)
    {
        super(str, type);
    }

    @Override
    public int compareTo(ContactPair other)
    {
        // Orders by plain string comparison of the numbers, ignoring the type.
        return this.first.compareTo(other.first);
    }

    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        
        // Equal number and type passes at once; otherwise a ContactPair with the same number is
        // still equal, e.g. ("100", ADD) equals ("100", DELETE).
        if(super.equals(other)) result = true;
        else
        {
            if(other instanceof ContactPair) {
                ContactPair temp = (ContactPair) other;
                result = this.first.equals(temp.first);
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Hashing by number only keeps this consistent with the number-only equality above.
        return this.first.hashCode();
    }
    
    @Override
    public String toString() {
    	return "Number: " + this.first + " | Type: " + this.second;
    }
}
