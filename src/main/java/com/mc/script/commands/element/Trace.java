package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

/**
 * Script element holding an action, a variable name and type, the name of the active helper kind,
 * a checkpoint flag, a comment and an optional HelperHardcodedValue.
 */
public class Trace extends ElementInstance {

	// visible fields
	static public String[] s_visibleFields = { "CheckPoint", "Comment" };

	// Variable declarations
	int m_action = 1;
	/**
	 * Variable name and type start as null rather than empty, and toDataNode writes them as they
	 * are.
	 */
	String m_variableName = null;
	String m_variableType = null;
	/**
	 * Names the helper kind as a string; the only helper object this class holds is
	 * HelperHardcodedValue.
	 */
	String m_activeVariableHelper = "HelperHardcodedValue";
	boolean m_isCheckPoint = false;
	String m_comment = "";
	HelperHardcodedValue m_helperHardcodedValue = null;
			
			


	//======================================================================
	/**
	 * Constructor
	 *
	 * @param scriptElement
	 * @param parseXMLData
	 */
	public Trace(ScriptElement scriptElement, boolean parseXMLData) {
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
	public int getAction() {
		return m_action;
	}
	public void setAction(int newValue) {
		m_action = newValue;
	}
	public String getVariableName() {
		return m_variableName;
	}
	public void setVariableName(String newValue) {
		m_variableName = newValue;
	}
	
	public String getVariableType() {
		return m_variableType;
	}
	public void setVariableType(String newValue) {
		m_variableType = newValue;
	}
	
	public String getActiveVariableHelper() {
		return m_activeVariableHelper;
	}
	public void setActiveVariableHelper(String newValue) {
		m_activeVariableHelper = newValue;
	}

	//======================================================================
	@Override
	public boolean getCheckPoint()	{
		// While snapshots are disabled this reports false, but the stored flag is kept and saved.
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
	 * @return the helperHardcodedValue
	 */
	public HelperHardcodedValue getHelperHardcodedValue() {
		return m_helperHardcodedValue;
	}

	/**
	 * Always return a helper. Instantiate it if necessary
	 */
	public HelperHardcodedValue getAlwaysHelperHardcodedValue() {
		if (m_helperHardcodedValue == null) {
			m_helperHardcodedValue = new HelperHardcodedValue();
		}
		return m_helperHardcodedValue;
	}

	/**
	 * Set the current helper
	 * @param helper
	 */
	public void setHelperHardcodedValue(HelperHardcodedValue helper) {
		m_helperHardcodedValue = helper;
	}



	//======================================================================
	/**
	 * Does the command contain the variable in any of its fields
	 */
	@Override
	public boolean containsVariable(String variableName)
	{
		// Only the helper is searched. m_variableName is not checked here, although renameVariable
		// does update it.
		if((m_helperHardcodedValue != null) ){
			if ((m_helperHardcodedValue.containsVariable(variableName))){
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
		// The null check keeps a null old name from matching. Matching is exact and
		// case-sensitive, so "Var" does not rename "var".
		if (oldName != null && oldName.equals(m_variableName)) {
			m_variableName = newName;
		}
		if (m_helperHardcodedValue != null) {
			// The helper gets the same rename, so both places stay consistent.
			m_helperHardcodedValue.renameVariable(oldName, newName);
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
		m_action = dataNode.getInt("Action");
		m_variableName = dataNode.getString("VariableName");
		m_variableType = dataNode.getString("VariableType");
		// Loaded independently of the helper child, so the string can name a helper kind whose
		// object is absent.
		m_activeVariableHelper = dataNode.getString("ActiveVariableHelper");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment =  dataNode.getString("Comment");

		// Helper HardcodedValue
		DataNode helpHelperHardcodedValue = dataNode.findChild("helper","HelperHardcodedValue");
		if (helpHelperHardcodedValue != null) {
			// An existing helper is reused and loaded in place rather than replaced.
			getAlwaysHelperHardcodedValue();
			m_helperHardcodedValue.fromDataNode(helpHelperHardcodedValue, recursive);
		}
		else {
			// Data without a helper child clears any helper from an earlier load.
			m_helperHardcodedValue = null;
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
		dataNode.setName("Trace");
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
		dataNode.putInt("Action", m_action);
		dataNode.putString("VariableName", m_variableName);
		dataNode.putString("VariableType", m_variableType);
		dataNode.putString("ActiveVariableHelper", m_activeVariableHelper);
		dataNode.putBool("CheckPoint",  m_isCheckPoint);
		dataNode.putString("Comment", m_comment);
		// and the active helper
		if (m_helperHardcodedValue != null) {
			// The helper is written only when present; fromDataNode treats a missing child as no
			// helper.
			dataNode.addChild(m_helperHardcodedValue.toDataNode(recursive));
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
