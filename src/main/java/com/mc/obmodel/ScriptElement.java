/*
 * Editable record for one script step. Each field has a getter that reads it from the inherited
 * DataObject store and a setter that writes it back. Every link to another record (script,
 * command, audio and image headers, data table, resource bundle, override, thumbnails) is offered
 * twice on the same field: as a raw ID get/set pair, and as an object pair using getRef and
 * setRef. Branches, dependencies and variables are found the other way round, as children whose
 * ScriptElementID refers to this element.
 */
package com.mc.obmodel;

/**
 * A step of a script.
 */
public class ScriptElement extends DataObject {

	ScriptElement() {
	}

	/**
	 * @param script
	 *            the object it belongs to, may be null
	 */
	public ScriptElement(DataAccess dataAccess, Script script, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
		// The ScriptID link is written only when a script is given, so an element created with
		// null has no owner until setScript or setScriptID is called.
		if (script != null)
			setRef("ScriptID", script);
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

	public String getDescription() {
		return getString("Description");
	}

	public void setDescription(String value) {
		set("Description", value);
	}

	public String getXmlData() {
		return getString("XmlData");
	}

	public void setXmlData(String value) {
		set("XmlData", value);
	}

	public int getSlotNum() {
		return getInt("SlotNum");
	}

	public void setSlotNum(int value) {
		set("SlotNum", value);
	}

	public int getStartPhoneNum() {
		return getInt("StartPhoneNum");
	}

	public void setStartPhoneNum(int value) {
		set("StartPhoneNum", value);
	}

	public int getXPos() {
		return getInt("XPos");
	}

	public void setXPos(int value) {
		set("XPos", value);
	}

	public int getYPos() {
		return getInt("YPos");
	}

	public void setYPos(int value) {
		set("YPos", value);
	}

	public boolean getIsActive() {
		return getBoolean("IsActive");
	}

	public void setIsActive(boolean value) {
		set("IsActive", value);
	}

	public boolean getIsExpanded() {
		return getBoolean("IsExpanded");
	}

	public void setIsExpanded(boolean value) {
		set("IsExpanded", value);
	}

	public boolean getIsMacroCall() {
		return getBoolean("IsMacroCall");
	}

	public void setIsMacroCall(boolean value) {
		set("IsMacroCall", value);
	}

	public boolean getIsStartNode() {
		return getBoolean("IsStartNode");
	}

	public void setIsStartNode(boolean value) {
		set("IsStartNode", value);
	}

	/**
	 * ScriptElementTimestamp is read and written as a plain int, and no date conversion happens
	 * here.
	 */
	public int getScriptElementTimestamp() {
		return getInt("ScriptElementTimestamp");
	}

	public void setScriptElementTimestamp(int value) {
		set("ScriptElementTimestamp", value);
	}

	public int getScriptID() {
		return getInt("ScriptID");
	}

	/**
	 * setScriptID and setScript write the same field: the raw form takes just the number, and the
	 * object form links a Script instance through setRef.
	 */
	public void setScriptID(int value) {
		set("ScriptID", value);
	}

	public Script getScript() {
		return getRef(Script.class, "ScriptID");
	}

	public void setScript(Script value) {
		setRef("ScriptID", value);
	}

	/**
	 * Command IDs are Strings because ScriptCommand overrides hasStringID to return true. The same
	 * holds for ImageHeaderSID further down, since ImageHeader does likewise.
	 */
	public String getScriptCommandID() {
		return getString("ScriptCommandID");
	}

	public void setScriptCommandID(String value) {
		set("ScriptCommandID", value);
	}

	public ScriptCommand getScriptCommand() {
		return getRef(ScriptCommand.class, "ScriptCommandID");
	}

	public void setScriptCommand(ScriptCommand value) {
		setRef("ScriptCommandID", value);
	}

	/**
	 * AudioHeaderSID is kept as an int, unlike the string-keyed ImageHeaderSID.
	 */
	public int getAudioHeaderSID() {
		return getInt("AudioHeaderSID");
	}

	public void setAudioHeaderSID(int value) {
		set("AudioHeaderSID", value);
	}

	public AudioHeader getAudioHeader() {
		return getRef(AudioHeader.class, "AudioHeaderSID");
	}

	public void setAudioHeader(AudioHeader value) {
		setRef("AudioHeaderSID", value);
	}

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

	public int getDataTableSID() {
		return getInt("DataTableSID");
	}

	public void setDataTableSID(int value) {
		set("DataTableSID", value);
	}

	public DataTable getDataTable() {
		return getRef(DataTable.class, "DataTableSID");
	}

	public void setDataTable(DataTable value) {
		setRef("DataTableSID", value);
	}

	/**
	 * The resource bundle link lives in a field named ResourceBundleWID, and getResourceBundle and
	 * setResourceBundle resolve and write this same field.
	 */
	public int getResourceBundleWID() {
		return getInt("ResourceBundleWID");
	}

	public void setResourceBundleWID(int value) {
		set("ResourceBundleWID", value);
	}

	public ResourceBundle getResourceBundle() {
		return getRef(ResourceBundle.class, "ResourceBundleWID");
	}

	public void setResourceBundle(ResourceBundle value) {
		setRef("ResourceBundleWID", value);
	}

	public int getScriptElementOverrideID() {
		return getInt("ScriptElementOverrideID");
	}

	public void setScriptElementOverrideID(int value) {
		set("ScriptElementOverrideID", value);
	}

	public ScriptElementOverride getScriptElementOverride() {
		return getRef(ScriptElementOverride.class, "ScriptElementOverrideID");
	}

	public void setScriptElementOverride(ScriptElementOverride value) {
		setRef("ScriptElementOverrideID", value);
	}

	public int getScriptElementThumbnailsSID() {
		return getInt("ScriptElementThumbnailsSID");
	}

	public void setScriptElementThumbnailsSID(int value) {
		set("ScriptElementThumbnailsSID", value);
	}

	public ScriptElementThumbnails getScriptElementThumbnails() {
		return getRef(ScriptElementThumbnails.class, "ScriptElementThumbnailsSID");
	}

	public void setScriptElementThumbnails(ScriptElementThumbnails value) {
		setRef("ScriptElementThumbnailsSID", value);
	}

	/**
	 * The child lookups return arrays from getChildren, matching records whose ScriptElementID
	 * field refers to this element. For branches, that field is set through ScriptBranch's
	 * setScriptElement or setScriptElementID.
	 */
	public ScriptBranch[] getScriptBranchs() {
		return getChildren(ScriptBranch.class, "ScriptElementID");
	}

	public ScriptDepend[] getScriptDepends() {
		return getChildren(ScriptDepend.class, "ScriptElementID");
	}

	public ScriptVariable[] getScriptVariables() {
		return getChildren(ScriptVariable.class, "ScriptElementID");
	}

	/**
	 * Takes the values the text gives: the name
	 */
	public void fromString(String name) {
		// Only the name is taken from the text, so calling this leaves links, position, flags and
		// every other field as they were.
		setName(name);
	}
}
