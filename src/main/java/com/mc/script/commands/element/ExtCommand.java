package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

//+doc
//+objname	ExtCommand
//+objdesc	class that represent an ExtCommand
//+field	id		long	read and write	yes	no	unique id
//+field	desc	String	read and write	no	no	description
//+field	position	long	read and write	no	no	displayed x position
//+field	y		int	read and write	no	no	displayed y position
//+field	BinaryPath	String	read and write	no	no	Path to the executable
//+field	Arguments	String	read and write	no	no	Arguments to apply
//+field	WaitComplete	boolean	read and write	no	no	if should wait for command to be complete before executing following commands
//+field	StoreResult	boolean	read and write	no	no	retrieve the result of the executed command
//+field	ResultVariable	String	read and write	no	no	result value
//+field	CheckPoint	boolean	read and write	no	no	force a save point after the step
//+field	Comment	String	read and write	no	no	comment
//-doc
public class ExtCommand extends ElementInstance 
{
	// static definition
	public static String s_visibleFields[] = 
        { "BinaryPath", "Arguments", "WaitComplete", "StoreResult", "ResultVariable", 
          "CheckPoint", "Comment" };

    // class members
	String m_binaryPath = "";
	String m_arguments = "";
	/**
	 * By default the command waits for completion and does not store its result.
	 */
	boolean m_waitComplete = true;
	boolean m_storeResult = false;
	String m_resultVariable = "";
    boolean m_isCheckPoint = false;
    String m_comment = "";    
	
	/**
	 * With parseXMLData false, the defaults above stay until a setter or fromDataNode sets them.
	 */
	public ExtCommand(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);
		if (parseXMLData)
			fromScriptElement();
	}
	
	// get the list of visible fields for this command
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
	
	public boolean supportsChildren()
	{
		return false;
	}
	public boolean supportsReturn()
	{
		return false;
	}
	
	public String getBinaryPath()
	{
		return m_binaryPath;
	}
	public void setBinaryPath(String newValue)
	{
		m_binaryPath = newValue;
	}

	public String getArguments()
	{
		return m_arguments;
	}
	public void setArguments(String newValue)
	{
		m_arguments = newValue;
	}

	public boolean getWaitComplete()
	{
		return m_waitComplete;
	}
	public void setWaitComplete(boolean newValue)
	{
		m_waitComplete = newValue;
	}

	public boolean getStoreResult()
	{
		return m_storeResult;
	}
	public void setStoreResult(boolean newValue)
	{
		m_storeResult = newValue;
	}
	
	public String getResultVariable()
	{
		return m_resultVariable;
	}
	public void setResultVariable(String newValue)
	{
		m_resultVariable = newValue;
	}
	
    /**
     * Reports a save point only while snapshots are not disabled. toDataNode still writes the raw
     * flag.
     */
    public boolean getCheckPoint()
    {
        return !isSnapshotDisabled() && m_isCheckPoint;
    }
    public void setCheckPoint(boolean newValue)
    {
        m_isCheckPoint = newValue;
    }

    public String getComment()
	{
        return m_comment;
	}
	public void setComment(String newValue)
	{
        m_comment = newValue;
	}
    
    /**
	 * method for containment of a variable inside a script.
	 * It returns true if the variable is found in the script.
	 */
	public boolean containsVariable(String variable)
	{
		VariableUtil varUtil = new VariableUtil(m_binaryPath);
		if (varUtil.contains(variable))
			return true;
		varUtil = new VariableUtil(m_arguments);
		if (varUtil.contains(variable))
			return true;
		return false;
	}
	/**
	 * method for rename a variable. With this method, one can replace a variable name by another
	 */
	public void renameVariable(String variable, String replace)
	{
		// Each string is replaced by the result of VariableUtil.rename, and the same two fields as
		// containsVariable are covered.
		VariableUtil varUtil = new VariableUtil(m_binaryPath);
		m_binaryPath = varUtil.rename(variable, replace);
		varUtil = new VariableUtil(m_arguments);
		m_arguments = varUtil.rename(variable, replace);
	}
	
    public BranchObject[] getElementBranches()
	{
	    return new BranchObject[0];
	}
    
	//  instantiate from a DataNode
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	/**
	 * The recursive flag has no effect because there are no children. The keys must match those
	 * written by toDataNode.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_binaryPath = dataNode.getString("BinaryPath");
		m_arguments = dataNode.getString("Arguments");
		m_waitComplete = dataNode.getBool("WaitComplete");
		m_storeResult = dataNode.getBool("StoreResult");
		m_resultVariable = dataNode.getString("ResultVariable");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
	}
	
	//	generate a DataNode from this command
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		// The node name records the element type, so it must stay "ExtCommand".
		dataNode.setName("ExtCommand");
		return toDataNode(dataNode, recursive);
	}
	
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("BinaryPath", m_binaryPath);
		dataNode.putString("Arguments", m_arguments);
		dataNode.putBool("WaitComplete", m_waitComplete);
		dataNode.putBool("StoreResult", m_storeResult);
		dataNode.putString("ResultVariable", m_resultVariable);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

		return dataNode;
	}
}
