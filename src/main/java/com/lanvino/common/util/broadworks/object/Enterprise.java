/*
 * Wraps one page of an enterprise directory result: the page's start index and record count, the
 * total records available, and the EnterpriseDirectory holding the page's entries. The three
 * counters are plain ints stored without any check against each other. clone() copies them along
 * with a deep clone of the directory.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class Enterprise implements Serializable{
	private static final long serialVersionUID = 176815134078125110L;
	private int startIndex;
	private int numberOfRecords;
	private int totalAvailableRecords;
	private EnterpriseDirectory enterpriseDirectory;
	
	public Enterprise(){}
	
	public Enterprise(int startIndex, int numberOfRecords, int totalAvailableRecords, EnterpriseDirectory enterpriseDirectory){
		this.startIndex = startIndex;
		this.numberOfRecords = numberOfRecords;
		this.totalAvailableRecords = totalAvailableRecords;
		this.enterpriseDirectory = enterpriseDirectory; 
	}
	
	/**
	 * A null directory stays null; otherwise the copy gets its own EnterpriseDirectory, so adding
	 * entries to it leaves this object unchanged.
	 */
	public Enterprise clone(){
		return new Enterprise(startIndex, numberOfRecords, totalAvailableRecords,
				enterpriseDirectory != null ? enterpriseDirectory.clone() : null);
	}
	
	public EnterpriseDirectory getEnterpriseDirectory() {
		return enterpriseDirectory;
	}

	public void setEnterpriseDirectory(EnterpriseDirectory enterpriseDirectory) {
		this.enterpriseDirectory = enterpriseDirectory;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		this.totalAvailableRecords = totalAvailableRecords;
	}

	@Override
	public String toString() {
		return "Enterprise [startIndex=" + startIndex + ", numberOfRecords="
				+ numberOfRecords + ", totalAvailableRecords="
				+ totalAvailableRecords + ", enterpriseDirectory="
				+ enterpriseDirectory + "]";
	}	
}
