package com.lanvino.common.controller.settings;

public enum ETscfSocketTransportType {
    DEFAULT,
    DATAGRAM_PREFERRED,
    DATAGRAM_ONLY,
    STREAM_PREFERRED,
    STREAM_ONLY;
    
    /**
     * Parses value ignoring case only.
     * @throws IllegalArgumentException In case of not found name, or null.
     */
    public static ETscfSocketTransportType valueOfIgnoreCase(String searchedEntryName) {
	    // Null gets the same exception as an unknown name, so callers handle one exception type.
	    if (searchedEntryName == null)  {
	        throw new IllegalArgumentException();
	    }
	    
	    // Matching ignores case only; surrounding whitespace leaves the name unmatched.
	    for(ETscfSocketTransportType entry : values()) {
	        if (entry.name().equalsIgnoreCase(searchedEntryName)) {
	            return entry;
	        }
	    }
	    
	    throw new IllegalArgumentException();
	}

    
}
