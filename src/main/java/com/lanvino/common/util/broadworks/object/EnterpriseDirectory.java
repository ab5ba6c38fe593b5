/*
 * Holds the entries of an enterprise directory as a list of DirectoryDetails, created empty or
 * around a caller's list kept by reference. addDirectoryDetails appends and returns this so calls
 * can chain, iterateDirectoryDetails walks the entries in order, and clone() copies every element.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnterpriseDirectory implements Serializable{
	private static final long serialVersionUID = 6136215568634706966L;
	
	private List<DirectoryDetails> directoryDetailsList;
	
	public EnterpriseDirectory(){
		directoryDetailsList = new ArrayList<DirectoryDetails>();
	}
	
	public EnterpriseDirectory(List<DirectoryDetails> directoryDetailsList){
		this.directoryDetailsList = directoryDetailsList;
	}
	
	public EnterpriseDirectory addDirectoryDetails(DirectoryDetails directoryDetails) throws IndexOutOfBoundsException {
		directoryDetailsList.add(directoryDetails);
		return this;
	}
	
	/**
	 * Each element is copied through its own clone(); a null list is carried over as null rather
	 * than turned into an empty one.
	 */
	public EnterpriseDirectory clone(){
		List<DirectoryDetails> list = null;
		if(directoryDetailsList != null){
			list = new ArrayList<DirectoryDetails>();
			for(DirectoryDetails details : directoryDetailsList){
				list.add(details.clone());
			}
		}
		return new EnterpriseDirectory(list);
	}
	
	public Iterator<DirectoryDetails> iterateDirectoryDetails() {
		return directoryDetailsList.iterator();
	}

	@Override
	public String toString() {
		return "EnterpriseDirectory [directoryDetailsList=" + directoryDetailsList + "]";
	}


	
}
