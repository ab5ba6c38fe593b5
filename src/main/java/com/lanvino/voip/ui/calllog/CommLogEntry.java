package com.lanvino.voip.ui.calllog;

/**
 * One action row of the call log details screen: its icon and text, and what it acts on.
 */
class CommLogEntry {
	public int icon;
	public String text;
	public String number;
	public String name;
	public int action;
	public String recFileName;

	public CommLogEntry(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}
}
