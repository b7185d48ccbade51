/*
 * Immutable value holder for one device entry: its mcd and order numbers, SIM jumper and SIM
 * number, and a name, all fixed at construction.
 */
package com.mc.test.testsuite.model;

public class TestSuiteDevice {
	
	int m_mcd;
	int m_order;
	int m_simJumper;
	int m_simNumber;
	String m_name;

	public TestSuiteDevice(int mcd, int order, int simJumper, int simNumber, String name) {
		
		m_mcd = mcd;
		m_order = order;
		m_simJumper = simJumper;
		m_simNumber = simNumber;
		m_name = name;
	}

	public int getMCD() {
		return m_mcd;
	}
	public int getOrder() {
		return m_order;
	}
	public int getSimJumper() {
		return m_simJumper;
	}
	public int getSimNumber() {
		return m_simNumber;
	}
	public String getName() {
		return m_name;
	}
}
