/*
 * Stores the settings of a text-extraction step and copies them to and from a DataNode: the target
 * variable, extraction type, start and end words with regex flags and skip counts, include-after
 * rules, an extraction regex, and an optional HelperWaitText sub-helper. toDataNode writes each
 * property under a fixed key on a "helper" node named after the class, then adds the sub-helper as
 * a child node. fromDataNode reads the same keys back and either rebuilds the sub-helper or clears
 * it. containsVariable and renameVariable walk the same three string properties and then pass the
 * call on to the sub-helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.script.commands.branch.BranchObject;

public class HelperExtractText extends ElementHelper
{
	/**
	 * Empty and shared by every instance; getVisisbleFields hands out this same array.
	 */
	static public String[] s_visibleFields = new String[] { // NO_UCD
	};

	String m_variableName = "";								// property: Variable						
	String m_textExtractionType = "NONE";					// property: TextExtractionType
	String m_startWord = "";								// property: StartWord  
	boolean m_startWordRegEx = false;						// property: StartWordRegularExp
	int m_startSkipWordOccurances = 0;						// property: StartSkipWordOccurances
	String m_endWord = "";									// property: EndWord
	boolean m_endWordRegEx = false;							// property: EndWordRegularExp
	int m_endSkipWordOccurances = 0;						// property: EndSkipWordOccurances
	/**
	 * Kept as text rather than an int, and it is one of the three properties that containsVariable
	 * and renameVariable pass through VariableUtil.
	 */
	String m_includeAfterCharactersCount = "10";			// property: IncludeAfterCharactersCount
	String m_includeAfterWord = "";							// property: IncludeAfterWord
	boolean m_includeAfterWordRegEx = false;				// property: IncludeAfterWordRegularExp
	int m_includeAfterSkipWordOccurances = 0;				// property: IncludeAfterSkipWordOccurances
	String m_extractionRegExp = "";							// property: ExtractionRegExp
	/**
	 * Stays null until getAlwaysHelperWaitText, setHelperWaitText or fromDataNode with a matching
	 * child fills it; toDataNode writes a child node only when it is non-null.
	 */
	HelperWaitText m_helperWaitText = null;					// subelement: helper type: HelperWaitText

	public HelperExtractText()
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
	
	public String getVariable()
	{
		return m_variableName;
	}
	
	public void setVariable(String newValue)
	{
		m_variableName=newValue;
	}
	
	public String getTextExtractionType()
	{
		return m_textExtractionType;
	}
	
	public void setTextExtractionType(String newValue)
	{
		m_textExtractionType=newValue;
	}
	
	public String getStartWord()
	{
		return m_startWord;
	}
	
	public void setStartWord(String newValue)
	{
		m_startWord=newValue;
	}
	
	public boolean getStartWordRegularExp()
	{
		return m_startWordRegEx;
	}
	
	public void setStartWordRegularExp(boolean newValue)
	{
		m_startWordRegEx=newValue;
	}
	
	public int getStartSkipWordOccurances()
	{
		return m_startSkipWordOccurances;
	}
	
	public void setStartSkipWordOccurances(int newValue)
	{
		m_startSkipWordOccurances=newValue;
	}
	
	public String getEndWord()
	{
		return m_endWord;
	}
	
	public void setEndWord(String newValue)
	{
		m_endWord=newValue;
	}
	
	public boolean getEndWordRegularExp()
	{
		return m_endWordRegEx;
	}
	
	public void setEndWordRegularExp(boolean newValue)
	{
		m_endWordRegEx=newValue;
	}
	
	public int getEndSkipWordOccurances()
	{
		return m_endSkipWordOccurances;
	}
	
	public void setEndSkipWordOccurances(int newValue)
	{
		m_endSkipWordOccurances=newValue;
	}
	
	public String getIncludeAfterCharactersCount()
	{
		return m_includeAfterCharactersCount;
	}
	
	public void setIncludeAfterCharactersCount(String newValue)
	{
		m_includeAfterCharactersCount=newValue;
	}
	
	public String getIncludeAfterWord()
	{
		return m_includeAfterWord;
	}
	
	public void setIncludeAfterWord(String newValue)
	{
		m_includeAfterWord=newValue;
	}
	
	public boolean getIncludeAfterWordRegularExp()
	{
		return m_includeAfterWordRegEx;
	}
	
	public void setIncludeAfterWordRegularExp(boolean newValue)
	{
		m_includeAfterWordRegEx=newValue;
	}
	
	public int getIncludeAfterSkipWordOccurances()
	{
		return m_includeAfterSkipWordOccurances;
	}
	
	public void setIncludeAfterSkipWordOccurances(int newValue)
	{
		m_includeAfterSkipWordOccurances=newValue;
	}
	
	public String getExtractionRegExp()
	{
		return m_extractionRegExp;
	}
	
	public void setExtractionRegExp(String newValue)
	{
		m_extractionRegExp=newValue;
	}
	
	/**
	 * May return null; use getAlwaysHelperWaitText when a non-null sub-helper is needed.
	 */
	public HelperWaitText getHelperWaitText()
	{
		return m_helperWaitText;
	}
	
	/**
	 * Creates the sub-helper on the first call and returns that same instance afterwards, so
	 * settings applied to it stay attached to this object.
	 */
	public HelperWaitText getAlwaysHelperWaitText()
	{
		if (m_helperWaitText==null)
			m_helperWaitText=new HelperWaitText();
		return m_helperWaitText;
	}
	
	public void setHelperWaitText(HelperWaitText helper)
	{
		m_helperWaitText=helper;
	}
	
	/**
	 * Checks the target variable, IncludeAfterCharactersCount and ExtractionRegExp in that order,
	 * then the sub-helper, and returns true on the first hit. The start, end and include-after
	 * words are not scanned.
	 */
	public boolean containsVariable( String variable )
	{
		VariableUtil varUtil = new VariableUtil(m_variableName);
		if (varUtil.contains(variable))
			return true;

		
		varUtil = new VariableUtil(m_includeAfterCharactersCount);
		if (varUtil.contains(variable))
			return true;


		varUtil = new VariableUtil(m_extractionRegExp);
		if (varUtil.contains(variable))
			return true;


		if (m_helperWaitText!=null)
			if (m_helperWaitText.containsVariable(variable))
				return true;

		return false;
	}
	
	/**
	 * Rewrites the same three properties and the sub-helper that containsVariable checks, so
	 * anything reported there is renamed here; each field is replaced by VariableUtil's result.
	 */
	public void renameVariable( String variable, String replace )
	{
		VariableUtil varUtil;
		
		varUtil = new VariableUtil(m_variableName);
		m_variableName = varUtil.rename(variable, replace);

		varUtil = new VariableUtil(m_includeAfterCharactersCount);
		m_includeAfterCharactersCount = varUtil.rename(variable, replace);

		varUtil = new VariableUtil(m_extractionRegExp);
		m_extractionRegExp = varUtil.rename(variable, replace);

		if (m_helperWaitText!=null)
			m_helperWaitText.renameVariable(variable, replace);
	}
	
	/**
	 * No branches; a fresh empty array is built on every call.
	 */
	public BranchObject[] getElementBranches() {
		return new BranchObject[0];
	}
	
	@Override
	public void fromDataNode(DataNode dataNode)
	{
		// The single-argument load runs non-recursively.
		fromDataNode(dataNode, false);
	}
	
	/**
	 * Overwrites every property from the node's keys, which mirror the keys toDataNode writes;
	 * renaming a key on only one side breaks the round trip.
	 */
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		m_variableName=dataNode.getString("Variable");
		m_textExtractionType=dataNode.getString("TextExtractionType");
		m_startWord=dataNode.getString("StartWord");
		m_startWordRegEx=dataNode.getBool("StartWordRegularExp");
		m_startSkipWordOccurances=dataNode.getInt("StartSkipWordOccurances");
		m_endWord=dataNode.getString("EndWord");
		m_endWordRegEx=dataNode.getBool("EndWordRegularExp");
		m_endSkipWordOccurances=dataNode.getInt("EndSkipWordOccurances");
		m_includeAfterCharactersCount=dataNode.getString("IncludeAfterCharactersCount");
		m_includeAfterWord=dataNode.getString("IncludeAfterWord");
		m_includeAfterWordRegEx=dataNode.getBool("IncludeAfterWordRegularExp");
		m_includeAfterSkipWordOccurances=dataNode.getInt("IncludeAfterSkipWordOccurances");
		m_extractionRegExp=dataNode.getString("ExtractionRegExp");

		// Compound Object(s)

		DataNode helperWaitTextNode = dataNode.findChild("helper", "HelperWaitText");
		// An existing sub-helper is reused and reloaded rather than replaced. When the node has no
		// HelperWaitText child the field is set to null, so a sub-helper from an earlier load does
		// not survive. The recursive flag is passed down unchanged.
		if (helperWaitTextNode!=null) {
			getAlwaysHelperWaitText();
			m_helperWaitText.fromDataNode(helperWaitTextNode, recursive);
		} else {
			m_helperWaitText=null;
		}
	}
	
	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// The "helper" tag plus the class name is the same pair fromDataNode uses with findChild
		// to locate its HelperWaitText child.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperExtractText");
		return toDataNode(dataNode, recursive);
	}
	
	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		// Attributes

		dataNode.putString("Variable", m_variableName);
		dataNode.putString("TextExtractionType", m_textExtractionType);
		dataNode.putString("StartWord", m_startWord);
		dataNode.putBool("StartWordRegularExp", m_startWordRegEx);
		dataNode.putInt("StartSkipWordOccurances", m_startSkipWordOccurances);
		dataNode.putString("EndWord", m_endWord);
		dataNode.putBool("EndWordRegularExp", m_endWordRegEx);
		dataNode.putInt("EndSkipWordOccurances", m_endSkipWordOccurances);
		dataNode.putString("IncludeAfterCharactersCount", m_includeAfterCharactersCount);
		dataNode.putString("IncludeAfterWord", m_includeAfterWord);
		dataNode.putBool("IncludeAfterWordRegularExp", m_includeAfterWordRegEx);
		dataNode.putInt("IncludeAfterSkipWordOccurances", m_includeAfterSkipWordOccurances);
		dataNode.putString("ExtractionRegExp", m_extractionRegExp);

		// Compound Object(s)

		if (m_helperWaitText!=null) {
			// The sub-helper serialises itself into its own helper node, nested under this one.
			dataNode.addChild(m_helperWaitText.toDataNode(recursive));
		}
		return dataNode;
	}
	
	/**
	 * Returns the shared static array itself, not a copy.
	 */
	@Override
	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
