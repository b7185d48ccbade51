package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

//+doc
//+objname	ExecuteCleanupAction
//+objdesc	class that represent an ExecuteCleanupAction
//+field	id		long	read and write	yes	no	unique id
//+field	desc	String	read and write	no	no	description
//+field	position	long	read and write	no	no	displayed x position
//+field	y		int	read and write	no	no	displayed y position
//+field	Path	String	read and write	no	no	Path to the cleanup action
//+field	ContinueOnFailure	boolean	read and write	no	no	continue when the cleanup action fails
//+field	Comment	String	read and write	no	no	comment
//+field	CheckPoint	boolean	read and write	no	no	force a save point after the step
//-doc
public class ExecuteCleanupAction extends ElementInstance 
{
	// static definition
	public static String s_visibleFields[] = 
        { "Path", "ContinueOnFailure", "Comment", "CheckPoint" };

    // class members
	String m_path = null;
	/**
	 * Defaults to continuing after a failed cleanup action. fromDataNode overwrites this with the
	 * stored value.
	 */
	boolean m_continueOnFailure = true;
	String m_comment = "";
    boolean m_isCheckPoint = false;
	
	/**
	 * With parseXMLData false, the fields keep their defaults until a setter or fromDataNode fills
	 * them.
	 */
	public ExecuteCleanupAction(ScriptElement scriptElement, boolean parseXMLData)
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
	
	public String getPath()
	{
		return m_path;
	}
	public void setPath(String newValue)
	{
		m_path = newValue;
	}

	public boolean getContinueOnFailure()
	{
		return m_continueOnFailure;
	}
	public void setContinueOnFailure(boolean newValue)
	{
		m_continueOnFailure = newValue;
	}
	
    public String getComment()
	{
        return m_comment;
	}
	public void setComment(String newValue)
	{
        m_comment = newValue;
	}
    public boolean getCheckPoint()
    {
        // Reports a save point only while snapshots are not disabled. The stored flag is kept, and
        // toDataNode writes it out unchanged.
        return !isSnapshotDisabled() && m_isCheckPoint;
    }
    public void setCheckPoint(boolean newValue)
    {
        m_isCheckPoint = newValue;
    }
    
    /**
	 * method for containment of a variable inside a script.
	 * It returns true if the variable is found in the script.
	 */
	public boolean containsVariable(String variable)
	{
		// Path and comment are not scanned, so this element never reports a variable and
		// renameVariable leaves it as it is.
		return false;
	}
	/**
	 * method for rename a variable. With this method, one can replace a variable name by another
	 */
	public void renameVariable(String variable, String replace)
	{
	}
	
    public BranchObject[] getElementBranches()
	{
	    // This element has no branches, so each call returns a new empty array.
	    return new BranchObject[0];
	}
    
	//  instantiate from a DataNode
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	/**
	 * The recursive flag has no effect here because there are no children. The keys must match
	 * those written by toDataNode.
	 */
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");
		m_path = dataNode.getString("Path");
		m_continueOnFailure = dataNode.getBool("ContinueOnFailure");
        m_comment = dataNode.getString("Comment");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
	}
	
	//  generate a DataNode from this command
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		// The node name records the element type, so it must stay "ExecuteCleanupAction".
		dataNode.setName("ExecuteCleanupAction");
		return toDataNode(dataNode, recursive);
	}
	
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);
		dataNode.putString("Path", m_path);
		dataNode.putBool("ContinueOnFailure", m_continueOnFailure);
        dataNode.putString("Comment", m_comment);
        dataNode.putBool("CheckPoint", m_isCheckPoint);

		return dataNode;
	}
}
