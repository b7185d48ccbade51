/*
 * Builds log text describing one transition of a test suite pass. It holds the entity being
 * entered, the return code that led there and the data-set variables. The start and end texts
 * frame a script, and the cleanup-macro texts frame a macro run.
 */
package com.mc.test.testsuite.model;

import com.mc.common.Stringtable;

public class TestSuiteContext {
	
	ITestSuiteScriptEntity m_scriptEntity;
	String m_returnCode;
	Stringtable m_DataSetVariables = new Stringtable();
	
	public TestSuiteContext(ITestSuiteScriptEntity scriptEntity, String returnCode) {
		
		m_scriptEntity = scriptEntity;
		setReturnCode(returnCode);
	}
	
	public void setReturnCode(String returnCode) {
		// Stores a distinct String copy of non-null text; null stays null.
		m_returnCode = returnCode == null ? null : new String(returnCode); 
	}
	
	
	/**
	 * Lists the previous script and this one; sequences are shown 1-based, and variables are
	 * printed as key=value lines only when a table is set and non-empty.
	 */
	public String getStartContext(ITestSuiteScriptEntity beforeScriptEntity) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n[Script Before: " + getScriptEntityScriptName(beforeScriptEntity) + " - Script Sequence: " + getScriptEntityScriptSequence(beforeScriptEntity) + "]");
		sb.append("\n[Current Script Sequence: " + getScriptEntityScriptSequence(m_scriptEntity) + "]");
        if (m_DataSetVariables != null && m_DataSetVariables.size() > 0) {
        	sb.append("\nData Set Variables Defined\n");
        	String[] keys = m_DataSetVariables.keys();
        	for(int i=0; i < keys.length; i++) {
	        	sb.append(keys[i] + "=");
	        	sb.append(m_DataSetVariables.get(keys[i]) + "\n");
        	}
        }
		return sb.toString();
	}
	
	/**
	 * Needs a non-null m_scriptEntity. The script-after line appears only when no cleanup macro is
	 * linked for m_returnCode, since the macro's own end text reports it otherwise.
	 */
	public String getEndContext(ITestSuiteScriptEntity afterScriptEntity) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n[Return Code: " + m_returnCode + " - Cleanup Macro: " + getCleanupMacroName() + "]");
		if (m_scriptEntity.getCleanupMacroName(m_returnCode) == null) {
			sb.append("\n[Script After: " + getScriptEntityScriptName(afterScriptEntity) + " - Script Sequence: " + getScriptEntityScriptSequence(afterScriptEntity) + "]");
		}
		return sb.toString();
	}

	/**
	 * Calls getScriptName directly, so the entity must be non-null here, unlike the "NA"-tolerant
	 * helpers.
	 */
	public String getStartContextForCleanupMacro(ITestSuiteScriptEntity currentScriptEntity) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n[Cleanup Macro for script: " + currentScriptEntity.getScriptName());
		sb.append("\n[Script Sequence: " + getScriptEntityScriptSequence(currentScriptEntity) + "]");
		return sb.toString();
	}
	
	public String getEndContextForCleanupMacro(ITestSuiteScriptEntity afterScriptEntity) {
		StringBuffer sb = new StringBuffer();
		sb.append("\n[Cleanup Macro Return Code: " + m_returnCode + "]");
		sb.append("\n[Script After: " + getScriptEntityScriptName(afterScriptEntity) + " - Script Sequence: " + getScriptEntityScriptSequence(afterScriptEntity) + "]");
		return sb.toString();
	}
	
	private String getCleanupMacroName() {
		
		String cleanupMacroName = m_scriptEntity.getCleanupMacroName(m_returnCode);
		
		return cleanupMacroName == null ? "NA" : cleanupMacroName;
	}
	
	/**
	 * Macros are labelled by their macro name and scripts by their script name; null gives "NA".
	 */
	private static String getScriptEntityScriptName(ITestSuiteScriptEntity scriptEntity) {
		if (scriptEntity == null) {
			return "NA";
		}
		if (scriptEntity.isMacro()) {
			return "Macro - " + scriptEntity.getMacroName();
		}
		return scriptEntity.getScriptName();
	}
	
	private static String getScriptEntityScriptSequence(ITestSuiteScriptEntity scriptEntity) {
		// Converts the 0-based sequence for display: sequence 0 prints "1".
		return scriptEntity == null ? "NA" : String.valueOf(scriptEntity.getScriptSequence()+1);
	}
    
    /**
     * May be set to null; getStartContext checks for null before printing variables.
     */
    public void setDataSetVariables(Stringtable dataSet) {
        m_DataSetVariables = dataSet;
    }

}
