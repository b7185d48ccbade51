/*
 * Parses partitioned action sources, recording the full class name and the start and end states
 * that ActionParser.findState resolves. It then lets ImplementableParserBase collect the
 * implementation methods that isImplementationMethod selects.
 */
package com.mc.api.action.codegen;

import com.mc.api.common.codegen.ImplementableParserBase;
import com.mc.api.common.java_parser.JavaCompilationUnit;

import japa.parser.ast.body.MethodDeclaration;

import java.io.File;
import java.lang.reflect.Modifier;

public class PartitionedActionParser extends ImplementableParserBase {

	private String startState = null;
	private String endState   = null;
	private String className = null;

	public PartitionedActionParser(File actionJavaFile) {
		super(actionJavaFile);
	}

	public String getStartState() {
		return startState;
	}

	public String getEndState() {
		return endState;
	}

	/**
	 * Clears both states first, so a unit without these methods reports null and no values carry
	 * over from an earlier parse.
	 */
	@Override
	public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode) {
		startState = null;
		endState = null;
		className = javaUnit.getFullClassName();
		for(MethodDeclaration method : javaUnit.getMethods()) {
			if((method.getModifiers() & Modifier.FINAL) == 0 &&
			    method.getName().equals("getStartState")) {
				startState = ActionParser.findState(method, javaUnit.getImports());
			} else if((method.getModifiers() & Modifier.FINAL) == 0 &&
			          method.getName().equals("getEndState"))   {
				endState = ActionParser.findState(method, javaUnit.getImports());
			}
		}
		super.parse(javaUnit, javaCode);
	}

	/**
	 * Only a non-final getActionScriptFilename counts as an implementation method.
	 */
	@Override
	protected boolean isImplementationMethod(MethodDeclaration method) {
		return (((method.getModifiers() & Modifier.FINAL) == 0) &&
				method.getName().equals("getActionScriptFilename"));
	}

	@Override
	public String getClassName() {
		return className;
	}
}
