/*
 * Reads the return expression of the first getGuid method in a parsed test case unit, then hands
 * the unit to the base parser. The GUID stays null when no such method exists.
 */
package com.mc.api.testcase.codegen;

import com.mc.api.common.codegen.MultiDeviceParserBase;
import com.mc.api.common.java_parser.JavaCompilationUnit;

import japa.parser.ast.body.MethodDeclaration;

import java.io.File;

/**
 * Parser for a test case file.
 */
public class TestCaseParser extends MultiDeviceParserBase {

	private String guid;

	public TestCaseParser(File javaFile){
		super(javaFile);
	}

	/**
	 * Gets the guid.
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	@Override
	public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode) {
		for (MethodDeclaration method : javaUnit.getMethods()) {
			if (method.getName().equals("getGuid")) {
				guid = findReturnStatement(method);
				break;
			}
		}

		super.parse(javaUnit, javaCode);
	}
}
