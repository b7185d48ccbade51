/*
 * Holds the settings of a script element that, unlike the other elements in these files, supports
 * a return value. It carries a success flag, a result message, a terminate-script flag, a
 * checkpoint flag and a comment. Variables are tracked only inside the result message, which
 * VariableUtil searches and rewrites. All persisted fields are read and written under matching
 * DataNode keys.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class Success extends ElementInstance
{
	/**
	 * TerminateScript is editor-visible here, while IsSuccess and ResultMessage are not in this
	 * list.
	 */
	public static String[] s_visibleFields = new String[] { "CheckPoint", "TerminateScript", "Comment" };

	public Success(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);

		// Parsing after super means stored values replace the defaults of true and the success
		// message.
		if (parseXMLData)
			fromScriptElement();
	}

	@Override
	public boolean supportsChildren()
	{
		return false;
	}

	@Override
	public boolean supportsReturn()
	{
		// The only element in these files that answers true.
		return true;
	}

	boolean m_isSuccess = true;

	public boolean getIsSuccess()
	{
		return m_isSuccess;
	}

	public void setIsSuccess(boolean newValue)
	{
		m_isSuccess = newValue;
	}

	String m_resultMessage = "Script completed successfully.";

	public String getResultMessage()
	{
		return m_resultMessage;
	}

	public void setResultMessage(String newValue)
	{
		m_resultMessage = newValue;
	}

	boolean m_isCheckPoint = false;

	@Override
	public boolean getCheckPoint()
	{
		// Stored flag true with snapshots disabled gives false; toDataNode still saves the stored
		// flag.
		return !isSnapshotDisabled() && m_isCheckPoint;
	}

	@Override
	public void setCheckPoint(boolean newValue)
	{
		m_isCheckPoint = newValue;
	}

	boolean m_terminateScript = false;

	public boolean getTerminateScript()
	{
		return m_terminateScript;
	}

	public void setTerminateScript(boolean newValue)
	{
		m_terminateScript = newValue;
	}

	String m_comment = "";

	@Override
	public String getComment()
	{
		return m_comment;
	}

	@Override
	public void setComment(String newValue)
	{
		m_comment = newValue;
	}

	@Override
	public boolean containsVariable(String variable)
	{
		// A new VariableUtil wraps the current message on each call, so the answer always reflects
		// the latest text.
		VariableUtil varUtil = new VariableUtil(m_resultMessage);
		if (varUtil.contains(variable))
			return true;

		return false;
	}

	@Override
	public void renameVariable(String variable, String replace)
	{
		VariableUtil varUtil = new VariableUtil(m_resultMessage);
		// The message is replaced by the rewritten text VariableUtil returns; no other field is
		// touched.
		m_resultMessage = varUtil.rename(variable, replace);
	}

	@Override
	public BranchObject[] getElementBranches()
	{
		return new BranchObject[0]; // no branches
	}

	// ------------- I/O ------------- //
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}

	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_id = dataNode.getInt("ID");
		m_desc = dataNode.get("desc");
		m_xPos = dataNode.getInt("X");
		m_yPos = dataNode.getInt("Y");

		// These keys must match the ones written in toDataNode for a round trip to keep the
		// values.
		m_isSuccess = dataNode.getBool("IsSuccess");
		m_resultMessage = dataNode.getString("ResultMessage");
		m_isCheckPoint = dataNode.getBool("CheckPoint");
		m_terminateScript = dataNode.getBool("TerminateScript");
		m_comment = dataNode.getString("Comment");
	}

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		DataNode dataNode = new DataNode("command");
		// The node is tagged as a command and named after this class.
		dataNode.setName(Success.class.getSimpleName());
		return toDataNode(dataNode, recursive);
	}

	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", m_desc);
		dataNode.putInt("X", m_xPos);
		dataNode.putInt("Y", m_yPos);

		dataNode.putBool("IsSuccess", m_isSuccess);
		dataNode.putString("ResultMessage", m_resultMessage);
		dataNode.putBool("CheckPoint", m_isCheckPoint);
		dataNode.putBool("TerminateScript", m_terminateScript);
		dataNode.putString("Comment", m_comment);

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
