/*
 * Describes one script in a suite: its ID, name and file path, plus an optional data set whose
 * file can be loaded as CSV.
 */
package com.mc.test.testsuite.model;

import com.mc.common.util.file.CSVFileReader;

public class TestSuiteScriptPath {
	
	int m_scriptID;
	String m_scriptName;
	String m_scriptPath;
	ScriptDataSet m_dataSet;

	public TestSuiteScriptPath(int scriptID, String scriptName,  String scriptPath) {
		
		m_scriptID = scriptID;
		m_scriptName = scriptName;
		m_scriptPath = scriptPath;
	}

	public int getScriptID() {
		return m_scriptID;
	}
	public String getScriptName() {
		return m_scriptName;
	}
	
	public String getScriptPath() {
		return m_scriptPath;
	}

	public void setDataSet(ScriptDataSet dataSet) {
		m_dataSet = dataSet;
		
	}

	/**
	 * Returns the data set stored by setDataSet, or null if none was set.
	 */
	public ScriptDataSet getDataTable() {
		return m_dataSet;
		
	}

	public String getDataSetFileName() {
		if(m_dataSet != null)
			return m_dataSet.getDataSetFileName();
		else
			return null;
	}
	
	/**
	 * Returns null for a null file name. Any exception is printed and swallowed: a failing
	 * constructor yields null, and a failure in processCSVFile still returns the reader.
	 */
	public CSVFileReader getCsvData(String DataSetFile) {
		CSVFileReader fo_CSVFileReader = null;
		if (DataSetFile == null)
			return null;
		try
		{
			fo_CSVFileReader = new CSVFileReader(DataSetFile);
			fo_CSVFileReader.processCSVFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fo_CSVFileReader;
	}

}
