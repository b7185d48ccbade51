/*
 * Editable record for a branch leaving a script element, where each setter writes one named field
 * and each getter reads one back. Its links to the script, the element and an image header are
 * offered both as raw IDs and as objects, read through getRef and written through setRef on the
 * same field.
 */
package com.mc.obmodel;

/**
 * A branch leaving a script element.
 */
public class ScriptBranch extends DataObject {

	ScriptBranch() {
	}

	/**
	 * @param dataCollection
	 *            the object it belongs to, may be null
	 */
	public ScriptBranch(DataAccess dataAccess, DataCollection dataCollection, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
		// The owner field's name comes from the collection itself via ownerField, so the branch
		// links to whichever collection was passed in. When the collection is null, no owner link
		// is written.
		if (dataCollection != null)
			setRef(dataCollection.ownerField(), dataCollection);
	}

	public int getID() {
		return getInt("ID");
	}

	public String getName() {
		return getString("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}

	public String getType() {
		return getString("Type");
	}

	public void setType(String value) {
		set("Type", value);
	}

	public int getBranchPosition() {
		return getInt("BranchPosition");
	}

	public void setBranchPosition(int value) {
		set("BranchPosition", value);
	}

	public String getXmlData() {
		return getString("XmlData");
	}

	public void setXmlData(String value) {
		set("XmlData", value);
	}

	public void setScriptID(int value) {
		set("ScriptID", value);
	}

	public Script getScript() {
		return getRef(Script.class, "ScriptID");
	}

	public void setScript(Script value) {
		setRef("ScriptID", value);
	}

	public int getScriptElementID() {
		return getInt("ScriptElementID");
	}

	public void setScriptElementID(int value) {
		set("ScriptElementID", value);
	}

	public ScriptElement getScriptElement() {
		return getRef(ScriptElement.class, "ScriptElementID");
	}

	public void setScriptElement(ScriptElement value) {
		setRef("ScriptElementID", value);
	}

	/**
	 * ImageHeaderSID is a String because ImageHeader overrides hasStringID to return true;
	 * getImageHeader and setImageHeader use this same field.
	 */
	public String getImageHeaderSID() {
		return getString("ImageHeaderSID");
	}

	public void setImageHeaderSID(String value) {
		set("ImageHeaderSID", value);
	}

	public ImageHeader getImageHeader() {
		return getRef(ImageHeader.class, "ImageHeaderSID");
	}

	public void setImageHeader(ImageHeader value) {
		setRef("ImageHeaderSID", value);
	}
}
