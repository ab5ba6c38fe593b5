/*
 * Keeps an XML document as a mutable tree in memory, each node holding its element name, attribute
 * list, template text, a separate real text and a link to its parent. addChild sets the parent
 * link, and duplicateInParent and removeFromParent rely on that link to edit the parent's child
 * list in place. clone copies a whole subtree, so a template section can be repeated and each copy
 * filled with its own real values.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Internal DOM
 * Used to store analytics report structure
 */
public class AnalyticsTreeNode implements Cloneable {

	private final String mElementName;
	private List<AnalyticsTreeNode> mChildren;
	private AnalyticsTreeNode mParent;
	private String mTemplateData;
	private String mRealData;
	private ArrayList<AnalyticsAttributeData> mAtributesList;
	private boolean isCDATA;
	
	public boolean isCDATA() {
		return isCDATA;
	}

	public void setIsCDATA(boolean isCDATA) {
		this.isCDATA = isCDATA;
	}

	private AnalyticsTreeNode(String name) {
		this(name, null);
	}

	public AnalyticsTreeNode(String name,Attributes atributes) {
		mElementName = name;
		mAtributesList = new ArrayList<AnalyticsAttributeData>();

		// A null attribute set, as passed by the name-only constructor that clone uses, leaves the
		// list empty.
		if (atributes != null) {
			for (int i = 0; i < atributes.getLength(); i++) {
				String elName = atributes.getQName(i);
				String elValue = atributes.getValue(i);
				AnalyticsAttributeData atData = new AnalyticsAttributeData(elName, elValue);
				mAtributesList.add(atData);
			}
		}

		mChildren = new ArrayList<AnalyticsTreeNode>();
	}

	public void addChild(AnalyticsTreeNode child) {
		child.mParent = this;
		mChildren.add(child);
	}

	@Override
	public AnalyticsTreeNode clone() {
		// The private constructor passes null attributes, so the copy's list starts empty and gets
		// fresh attribute clones below rather than sharing this node's objects.
		AnalyticsTreeNode newNode = new AnalyticsTreeNode(mElementName);

		newNode.mTemplateData = mTemplateData;
		newNode.isCDATA = isCDATA;
		for (AnalyticsAttributeData a: this.mAtributesList) {
			newNode.mAtributesList.add(a.clone());
		}

		for (AnalyticsTreeNode child: mChildren) {
			AnalyticsTreeNode clone = child.clone();
			clone.mParent = newNode;
			newNode.addChild(clone);
		}

		// The copy points to the same parent, but it is not in that parent's child list until
		// duplicateInParent inserts it.
		newNode.mParent = this.mParent;

		return newNode;
	}

	/**
	 * Adds a clone of current node to its parent
	 * @return true if clone was added to its parent node otherwise returns false
	 */
	public boolean duplicateInParent() {
		boolean result = false;

		if (mParent != null) {
			for (int i = 0; i < mParent.getChildren().size(); i++) {
				// equals is not overridden, so this finds this exact node. The clone is inserted
				// at this node's index, which moves this node one place later: for children [a,
				// b], duplicating b gives [a, b', b].
				if (mParent.getChildren().get(i).equals(this)) {
					AnalyticsTreeNode clone = this.clone();
					mParent.getChildren().add(i, clone);
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Searches depth-first: this node's attributes are checked first, then each child subtree in
	 * order. The first match wins, and the result is null when nothing matches; TextUtils.equals
	 * treats two nulls as equal.
	 */
	public AnalyticsTreeNode findNodeByTemplateValue(String templateValue) {
		AnalyticsTreeNode result = null;

		for (AnalyticsAttributeData att: getAtributesList()) {

			if (TextUtils.equals(att.getTemplateValue(),templateValue)) {
				result = this;
				break;
			}
		}

		if (result == null) {
			for (AnalyticsTreeNode child: getChildren()) {
				result = child.findNodeByTemplateValue(templateValue);
				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	public ArrayList<AnalyticsAttributeData> getAtributesList() {
		return mAtributesList;
	}
	
	public AnalyticsTreeNode getChildByName(String name) {
		AnalyticsTreeNode result = null;

		for (AnalyticsTreeNode node : getChildren()) {
			// Only direct children are searched, and the first one with that element name is
			// returned, or null if none has it.
			if (TextUtils.equals(name, node.getElementName())) {
				result = node;
				break;
			}
		}

		return result;
	}

	public List<AnalyticsTreeNode> getChildren() {
		return mChildren;
	}

	public String getElementName() {
		return mElementName;
	}

	public AnalyticsTreeNode getParent() {
		return mParent;
	}

	public String getRealData() {
		return mRealData;
	}

	public String getTemplateData() {
		return mTemplateData;
	}

	/**
	 * Removes this node from it's parent
	 * @return false if this node has no parent node or is not among its children
	 */
	public boolean removeFromParent() {
		boolean result = false;

		if (mParent != null) {

			for (AnalyticsTreeNode child : mParent.getChildren()) {
				if (child.equals(this)) {
					// The loop breaks right after removing, so the iterator is never advanced once
					// the list has changed.
					mParent.getChildren().remove(child);
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public void setRealData(String data) {
		mRealData = data;
	}

	public void setTemplateData(String data) {
		mTemplateData = data;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name:").append(mElementName).append(" attributes(");

		if (mAtributesList != null) {
			for (AnalyticsAttributeData data: mAtributesList) {
				sb.append(data.toString()).append("; ");
			}
		}

		sb.append(")");

		return sb.toString();
	}
}
