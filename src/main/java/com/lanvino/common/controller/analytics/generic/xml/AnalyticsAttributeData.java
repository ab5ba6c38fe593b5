/*
 * Holds one XML attribute as a name, the value read from the template and a working real value
 * that starts equal to it and can be replaced later; clone copies all three, so a cloned tree can
 * be filled without touching the template.
 */
package com.lanvino.common.controller.analytics.generic.xml;

public class AnalyticsAttributeData implements Cloneable {

	private final String mName;
	private final String mTemplateValue;
	private String mRealValue;

	public AnalyticsAttributeData(String name,String value)	{
		super();
		mName = name;
		mTemplateValue = value;
		mRealValue = mTemplateValue;
	}

	private AnalyticsAttributeData(String name,String templateValue,String realValue) {
		super();
		mName = name;
		mTemplateValue = templateValue;
		mRealValue = realValue;
	}

	@Override
	public AnalyticsAttributeData clone() {
		return new AnalyticsAttributeData(mName,mTemplateValue,mRealValue);
	}

	public String getName() {
		return mName;
	}

	public String getRealValue() {
		return mRealValue;
	}

	public String getTemplateValue() {
		return mTemplateValue;
	}

	public void setRealValue(String realValue) {
		mRealValue = realValue;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// For name id, template $X and real value 42 this yields id='$X - 42'.
		sb.append(mName).append("='").append(mTemplateValue).
		append(" - ").append(mRealValue);
		sb.append("'");

		return sb.toString();
	}
}
