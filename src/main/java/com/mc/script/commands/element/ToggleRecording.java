package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

/**
 * Script element holding a recording start flag, a checkpoint flag, a comment and an optional
 * HelperExtractVideo. The helper is the only place variable references are looked for.
 */
public class ToggleRecording extends ElementInstance {

	// visible fields
	static public String[] s_visibleFields = { "CheckPoint", "Comment" };

	// Variable declarations
	boolean m_isRecordingStart = true;
	boolean m_isCheckPoint = false;
	String m_comment = "";
	HelperExtractVideo m_helperExtractVideo = null;


	//======================================================================
	/**
	 * Constructor
	 *
	 * @param scriptElement
	 * @param parseXMLData
	 */
	public ToggleRecording(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		if (parseXMLData) {
			fromScriptElement();
		}
	}

	//======================================================================
	@Override
	public boolean supportsChildren()	{ return false; }

	@Override
	public boolean supportsReturn()	{ return false; }

	//======================================================================
	public boolean getIsRecordingStart() {
		return m_isRecordingStart;
	}
	public void setIsRecordingStart(boolean newValue) {
		m_isRecordingStart = newValue;
	}

	//======================================================================
	@Override
	public boolean getCheckPoint()	{
		// While snapshots are disabled this reports false, but the stored flag is kept and still
		// written by toDataNode.
		return(!isSnapshotDisabled() && m_isCheckPoint);
	}
	@Override
	public void setCheckPoint( boolean newValue ) {
		m_isCheckPoint = newValue;
	}

	@Override
	public String getComment()	{
		return(m_comment);
	}
	@Override
	public void setComment( String newValue ) {
		m_comment = newValue;
	}



	//======================================================================
	/**
	 * Get the current helper (may be null)
	 * @return the helperExtractVideo
	 */
	public HelperExtractVideo getHelperExtractVideo() {
		return m_helperExtractVideo;
	}

	/**
	 * Always return a helper. Instantiate it if necessary
	 */
	public HelperExtractVideo getAlwaysHelperExtractVideo() {
		// Creates the helper lazily. After this call the field stays non-null until it is set to
		// null or a load finds no helper child.
		if (m_helperExtractVideo == null) {
			m_helperExtractVideo = new HelperExtractVideo();
		}
		return m_helperExtractVideo;
	}

	/**
	 * Set the current helper
	 * @param helper
	 */
	public void setHelperExtractVideo(HelperExtractVideo helper) {
		m_helperExtractVideo = helper;
	}

	//======================================================================
	/**
	 * Does the command contain the variable in any of its fields
	 */
	@Override
	public boolean containsVariable(String variableName)
	{
		// Without a helper the command refers to no variable.
		if((m_helperExtractVideo != null) ){
			if ((m_helperExtractVideo.containsVariable(variableName))){
				return true;
			}
		}
		return false;
	}
	/**
	 * Update any variables that has been renamed
	 *
	 * @param oldName
	 * @param newName
	 */
	@Override
	public void renameVariable(String oldName, String newName) {
		// Renaming is delegated to the helper and does nothing when there is none.
		if (m_helperExtractVideo != null) {
			m_helperExtractVideo.renameVariable(oldName, newName);
		}
	}


	//======================================================================
	/**
	 * Get list of branchPoints - always returns 0 branches
	 * @return Empty list
	 */
	@Override
	public BranchObject[] getElementBranches() {
			return new BranchObject[0];
	}

	//======================================================================
	/**
	 * Load this object from a data node
	 *
	 * @param dataNode
	 */
	@Override
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode,false);
	}
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive) {
		// load the values
		m_id				 	= dataNode.getInt("ID");
		m_desc 					= dataNode.get("desc");
		m_xPos 					= dataNode.getInt("X");
		m_yPos 					= dataNode.getInt("Y");
		m_isRecordingStart 		= dataNode.getBool("IsRecordingStart");
		m_isCheckPoint 			= dataNode.getBool("CheckPoint");
		m_comment 				= dataNode.getString("Comment");

		// Helper HelperExtractVideo
		DataNode helpHelperExtractVideo = dataNode.findChild("helper","HelperExtractVideo");
		if (helpHelperExtractVideo != null) {
			// An existing helper is reused and loaded in place rather than replaced.
			getAlwaysHelperExtractVideo();
			m_helperExtractVideo.fromDataNode(helpHelperExtractVideo, recursive);
		}
		else {
			// Data without a helper child clears any helper from an earlier load, so the object
			// mirrors the loaded data exactly.
			m_helperExtractVideo = null;
		}
	}

	//======================================================================
	/**
	 * Create a dataNode and populate it from this object
	 */
	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		// name of the node should match the name of the command type
		dataNode.setName("ToggleRecording");
		return(toDataNode(dataNode, recursive));
	}

	//======================================================================
	/**
	 * Populate the dataNode from this object
	 *
	 * @param dataNode
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive) {
		// set common values
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);

		// set the values
		dataNode.putBool("IsRecordingStart",  m_isRecordingStart);
		// Writes the raw flag, not getCheckPoint, so the setting survives while snapshots are
		// disabled.
		dataNode.putBool("CheckPoint", 		m_isCheckPoint);
		dataNode.putString("Comment", 			m_comment);
		// and the active helper
		if (m_helperExtractVideo != null) {
			// The helper is written as a child only when present; fromDataNode treats a missing
			// child as no helper.
			dataNode.addChild(m_helperExtractVideo.toDataNode(recursive));
		}
		return(dataNode);
	}

	//======================================================================
	/**
	 * return the list of visible fields
	 */
	@Override
	public String[] getVisisbleFields() {
		return(s_visibleFields);
	}

}
