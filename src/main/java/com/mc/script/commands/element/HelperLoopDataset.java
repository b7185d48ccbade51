/*
 * Stores which dataset variable to loop over, whether to loop over all records, and start and end
 * indices kept as text, and round-trips these four values through a flat DataNode.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperLoopDataset extends ElementHelper
{
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	/**
	 * Holds a variable name, yet containsVariable and renameVariable do not look at it.
	 */
	String m_dataSet = "";				// property: DatasetVariableName 
	/**
	 * True by default; toDataNode writes the index fields whatever this flag is set to.
	 */
	boolean m_loopAllRecords = true;	// property: LoopAllRecords 
	/**
	 * Indices are text, not ints, and start empty; they are written and read as they are.
	 */
	String m_loopStartIndex = "";		// property: LoopStartIndex 
	String m_loopEndIndex = "";			// property: LoopEndIndex 

	public HelperLoopDataset()
	{
	}
	
	public boolean supportsChildren()
	{
		return false;
	}
	
	public boolean supportsReturn()
	{
		return false;
	}
	
	public String getDatasetVariableName()
	{
		return m_dataSet;
	}
	
	public void setDatasetVariableName(String newValue)
	{
		m_dataSet=newValue;
	}
	
	public boolean getLoopAllRecords()
	{
		return m_loopAllRecords;
	}
	
	public void setLoopAllRecords(boolean newValue)
	{
		m_loopAllRecords=newValue;
	}
	
	public String getLoopStartIndex()
	{
		return m_loopStartIndex;
	}
	
	public void setLoopStartIndex(String newValue)
	{
		m_loopStartIndex=newValue;
	}
	
	public String getLoopEndIndex()
	{
		return m_loopEndIndex;
	}
	
	public void setLoopEndIndex(String newValue)
	{
		m_loopEndIndex=newValue;
	}
	
	/**
	 * Always false, so a rename never reaches the dataset name or the indices.
	 */
	public boolean containsVariable( String variable )
	{
		return false;
	}
	
	public void renameVariable( String variable, String replace )
	{
	}
	
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}
	
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		fromDataNode(dataNode, false);
	}
	
	/**
	 * Reads the four keys that toDataNode writes; recursive is unused.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_dataSet=dataNode.getString("DatasetVariableName");
		m_loopAllRecords=dataNode.getBool("LoopAllRecords");
		m_loopStartIndex=dataNode.getString("LoopStartIndex");
		m_loopEndIndex=dataNode.getString("LoopEndIndex");
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Tagged "helper" and named after the class.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperLoopDataset");
		return toDataNode(dataNode, recursive);
	}
	
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putString("DatasetVariableName", m_dataSet);
		dataNode.putBool("LoopAllRecords", m_loopAllRecords);
		dataNode.putString("LoopStartIndex", m_loopStartIndex);
		dataNode.putString("LoopEndIndex", m_loopEndIndex);

		return dataNode;
	}
	
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
