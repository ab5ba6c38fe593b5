/*
 * Carries the two parties of a click-to-call request as ksoap2 KvmSerializable properties: index 0
 * is ctcFromParty and index 1 is ctcToParty. getProperty, getPropertyInfo and setProperty must
 * keep this numbering so each value is written under its matching element name. equals and
 * hashCode compare both fields and treat two nulls as equal.
 */
package com.lanvino.common.util.genband.click2call;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ClickToCallInputDO implements KvmSerializable {
	private String ctcFromParty;
	private String ctcToParty;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClickToCallInputDO other = (ClickToCallInputDO) obj;
		if (ctcFromParty == null) {
			if (other.ctcFromParty != null)
				return false;
		} else if (!ctcFromParty.equals(other.ctcFromParty))
			return false;
		if (ctcToParty == null) {
			if (other.ctcToParty != null)
				return false;
		} else if (!ctcToParty.equals(other.ctcToParty))
			return false;
		return true;
	}

	@Override
	public Object getProperty(int index) {
		Object v = null;
		// Any index other than 0 or 1 yields null.
		switch (index) {
		case 0:
			v = this.ctcFromParty;
			break;
		case 1:
			v = this.ctcToParty;
			break;
		}
		return v;
	}

	public int getPropertyCount() {
		return 2;
	}

	/**
	 * For an index outside 0..1, info is left untouched, and properties is not used at all.
	 */
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ctcFromParty";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ctcToParty";
			break;
		default:
			break;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((ctcFromParty == null) ? 0 : ctcFromParty.hashCode());
		result = prime * result + ((ctcToParty == null) ? 0 : ctcToParty.hashCode());
		return result;
	}

	public void setCtcFromParty(String ctcFromParty) {
		this.ctcFromParty = ctcFromParty;
	}

	public void setCtcToParty(String ctcToParty) {
		this.ctcToParty = ctcToParty;
	}

	/**
	 * value must be non-null because toString is called on it, and indexes other than 0 or 1 are
	 * ignored.
	 */
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			this.ctcFromParty = value.toString();
			break;
		case 1:
			this.ctcToParty = value.toString();
			break;
		}
	}
}
