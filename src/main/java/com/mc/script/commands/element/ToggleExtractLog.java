package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

/**
 * Script element holding an extraction start flag, a checkpoint flag and a comment. It has no
 * children, no return value, no branches and no variable references.
 */
public class ToggleExtractLog extends ElementInstance {

	// visible fields
	static public String[] s_visibleFields = { "CheckPoint", "Comment" };

	// Variable declarations
	boolean m_isExtractionStart = true;
	boolean m_isCheckPoint = false;
	String m_comment = "";

	//======================================================================
	/**
	 * Constructor
	 *
	 * @param scriptElement
	 * @param parseXMLData
	 */
	public ToggleExtractLog(ScriptElement scriptElement, boolean parseXMLData) {
		super(scriptElement);

		if (parseXMLData) {
			// Fields are loaded from the script element only when asked. Otherwise they keep their
			// declared defaults: extraction start true, checkpoint false, empty comment.
			fromScriptElement();
		}
	}

	//======================================================================
	@Override
	public boolean supportsChildren()	{ return false; }

	@Override
	public boolean supportsReturn()	{ return false; }

	//======================================================================
	public boolean getIsExtractionStart() {
		return m_isExtractionStart;
	}
	public void setIsExtractionStart(boolean newValue) {
		m_isExtractionStart = newValue;
	}

	//======================================================================
	@Override
	public boolean getCheckPoint()	{
		// The stored flag is left untouched. Whenever snapshots are disabled the reported
		// checkpoint is false, and it returns to the stored value once they are enabled again.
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
	 * Does the command contain the variable in any of its fields
	 */
	@Override
	public boolean containsVariable(String variableName)
	{
		// No field of this command refers to a script variable, which is also why renameVariable
		// does nothing.
		return false;
	}

	/**
	 * Update any variables that has been renamed
	 *
	 * @param oldName
	 * @param newName
	 */
	@Override
	public void renameVariable(String oldName, String newName) {}

	//======================================================================
	/**
	 * Get list of branchPoints - always returns 0 branches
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
		m_isExtractionStart 		= dataNode.getBool("IsExtractionStart");
		m_isCheckPoint 			= dataNode.getBool("CheckPoint");
		m_comment 				= dataNode.getString("Comment");
	}

	//======================================================================
	/**
	 * Create a dataNode and populate it from this object
	 */
	@Override
	public DataNode toDataNode(boolean recursive) {
		DataNode dataNode = new DataNode("command");
		// name of the node should match the name of the command type
		dataNode.setName("ToggleExtractLog");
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
		dataNode.putBool("IsExtractionStart",  m_isExtractionStart);
		// Writes the raw flag rather than getCheckPoint, so a saved true survives a round trip
		// while snapshots are disabled.
		dataNode.putBool("CheckPoint", 		m_isCheckPoint);
		dataNode.putString("Comment", 			m_comment);
		return(dataNode);
	}

	//======================================================================
	/**
	 * return the list of visible fields
	 */
	@Override
	public String[] getVisisbleFields() {
		// Returns the shared static array, so a caller that changes it changes the list for every
		// instance.
		return(s_visibleFields);
	}

}
