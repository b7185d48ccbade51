/*
 * Mutable holder for one script's data-set settings: record criteria, selected record, a
 * continue-on-failure value and a data-set file name.
 */
package com.mc.test.testsuite.model;

public class ScriptDataSet {
	
    /**
     * The three int settings default to 0 when the no-argument constructor is used.
     */
    private int m_recordCriteria = 0;
    private int m_selectedRecord = 0;
	private int m_continueOnFailure = 0;
	/**
	 * Public as well as settable, so it can change without going through setDataSetFileName.
	 */
	public String m_DataSetFileName;
    
    public ScriptDataSet() {
    }
    
    public void setRecordCriteria(int newValue) {
        m_recordCriteria = newValue;
    }
    
    public int getRecordCriteria() {
        return m_recordCriteria;
    }

    public int getSelectedRecord() {
        return m_selectedRecord;
    }

    public void setSelectedRecord(int newValue) {
        m_selectedRecord = newValue;
    }

	public ScriptDataSet(int recordCriteria, int selectedRecord, int continueOnFailure, String DataSetFileName) {
		super();
		m_recordCriteria = recordCriteria;
		m_selectedRecord = selectedRecord;
		m_continueOnFailure = continueOnFailure;
		m_DataSetFileName = DataSetFileName;
	}
	
	public int getContinueOnFailure() {
		return m_continueOnFailure;
	}

	public void setContinueOnFailure(int newValue) {
		m_continueOnFailure = newValue;
	}

	public String getDataSetFileName() {
		return m_DataSetFileName;
	}

	public void setDataSetFileName(String dataSetFileName) {
		m_DataSetFileName = dataSetFileName;
	}

}
