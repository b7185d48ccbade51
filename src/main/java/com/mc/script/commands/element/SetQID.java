/*
 * Holds a script command that names a variable and its type, takes its value from an optional
 * hardcoded-value helper, and copies all of this to and from a DataNode. ActiveVariableHelper is
 * stored as a plain string and defaults to the name of that helper type. The only helper object
 * held is HelperHardcodedValue, saved as a child node tagged "helper" when present.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class SetQID extends ElementInstance  {

	public static String [] s_visibleFields = {
		"CheckPoint",
		"Comment",
	};
	
	// attributes
	String m_variableName = null;
	String m_variableType= null;
	String m_activeVariableHelper = "HelperHardcodedValue";
	boolean m_isCheckPoint = false;
	String m_comment = "";
	
	// helpers;
	HelperHardcodedValue m_helperHardcodedValue = null;
	
	public SetQID(ScriptElement scriptElement,
			boolean parseXMLData) {
		super(scriptElement);
		if(parseXMLData) {
			fromScriptElement();
		}
	}

	
	// children and return
	public boolean supportsChildren() {
		return false;
	}
	
	public boolean supportsReturn() {
		return false;
	}
	
	
	// Attribute setters and getters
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

	public boolean getCheckPoint() {
		return !isSnapshotDisabled() && m_isCheckPoint;
	}

	public void setCheckPoint(boolean newValue) {
		m_isCheckPoint = newValue;
	}

	public String getComment() {
		return m_comment;
	}

	public void setComment(String newValue) {
		m_comment = newValue;
	}
	
	
	// helpers setters and getters
	public HelperHardcodedValue getHelperHardcodedValue() {
		return m_helperHardcodedValue;
	}

	/**
	 * Creates the helper on first use; fromDataNode calls it so there is an object to load the
	 * child node into.
	 */
	public HelperHardcodedValue getAlwaysHelperHardcodedValue() {
		if(m_helperHardcodedValue == null) {
			m_helperHardcodedValue = new HelperHardcodedValue();
		}
		return m_helperHardcodedValue;
	}

	public void setHelperHardcodedValue(HelperHardcodedValue helper) {
		m_helperHardcodedValue = helper;
	}
	
	/**
	 * Searches only the helper. The variable name itself is not checked, so renameVariable can
	 * change m_variableName even when this returns false.
	 */
	public boolean containsVariable(String variable) {
		if(m_helperHardcodedValue != null) {
			if(m_helperHardcodedValue.containsVariable(variable)) return true;
		}
		return false;
	}
	
	public void renameVariable(String variable, String replace) {
		// Calling equals on variable keeps a null m_variableName from throwing. Only an exact
		// whole-name match is replaced; for example, renaming "a" to "b" changes VariableName "a"
		// but leaves "ab" as it is.
		if(variable != null && variable.equals(m_variableName)) {
			m_variableName = replace;
		}
		if(m_helperHardcodedValue != null) {
			m_helperHardcodedValue.renameVariable(variable,replace);
		}
	}
	
	@Override
	public BranchObject[] getElementBranches() {
		return new BranchObject[] {
		};
	}	
	
	// flat file
	public void fromDataNode(DataNode dataNode) {
		fromDataNode(dataNode,false);
	}
	
	public void fromDataNode(DataNode dataNode,boolean recursive) {
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_variableName = dataNode.getString("VariableName");
		m_variableType = dataNode.getString("VariableType");
		m_activeVariableHelper = dataNode.getString("ActiveVariableHelper");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_comment = dataNode.getString("Comment");
		// A missing child clears the helper, so a reload removes a value left by an earlier load.
		DataNode helpHelperHardcodedValue = dataNode.findChild("helper", "HelperHardcodedValue"); 
		if(helpHelperHardcodedValue != null) {
			this.getAlwaysHelperHardcodedValue();
			m_helperHardcodedValue.fromDataNode(helpHelperHardcodedValue,recursive);
		} else {
			m_helperHardcodedValue = null;
		}
	}

	public DataNode toDataNode(boolean recursive) {
		// Builds a "command" node named "SetQID" and fills it through the two-argument overload.
		DataNode dataNode = new DataNode("command");
		dataNode.setName("SetQID");
		return toDataNode(dataNode,recursive);
	}


	public DataNode toDataNode(DataNode dataNode,boolean recursive) {
		dataNode.putInt("ID",m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X",m_xPos);
		dataNode.putInt("Y",m_yPos);
		dataNode.putString("VariableName",m_variableName);
		dataNode.putString("VariableType",m_variableType);
		dataNode.putString("ActiveVariableHelper",m_activeVariableHelper);
		dataNode.putBool("CheckPoint",m_isCheckPoint);
		dataNode.putString("Comment",m_comment);
		// The helper child is written only when set, matching fromDataNode, which clears the
		// helper when the child is absent.
		if(m_helperHardcodedValue != null) {
			dataNode.addChild(m_helperHardcodedValue.toDataNode(recursive));
		}
		return dataNode;
	}


	public String[] getVisisbleFields() {
		return s_visibleFields;
	}
    
}
