/*
 * Reads a parsed action source to learn which state classes its non-final getStartState and
 * getEndState methods return, then passes the unit on to the base parser. findState does the text
 * work and is shared with PartitionedActionParser.
 */
package com.mc.api.action.codegen;

import com.mc.api.common.codegen.ParametrizedParserBase;
import com.mc.api.common.java_parser.JavaCompilationUnit;

import japa.parser.ast.ImportDeclaration;
import japa.parser.ast.body.MethodDeclaration;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * This class parses actions to find out what the start and end
 * states of the action are supposed to be.
 */
public class ActionParser extends ParametrizedParserBase
{

	private String startState = null;
	private String endState   = null;

	public ActionParser(File actionJavaFile) {
		super(actionJavaFile);
	}

	public String getStartState() {
		return startState;
	}

	public String getEndState() {
		return endState;
	}

	/**
	 * Only non-final methods are checked. A unit with no matching method leaves the field as it
	 * was.
	 */
	@Override
	public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode) {
		for(MethodDeclaration method : javaUnit.getMethods()) {
			if((method.getModifiers() & Modifier.FINAL) == 0 &&
			    method.getName().equals("getStartState")) {
				startState = findState(method, javaUnit.getImports());
			} else if((method.getModifiers() & Modifier.FINAL) == 0 &&
			          method.getName().equals("getEndState"))   {
				endState = findState(method, javaUnit.getImports());
			}
		}
		super.parse(javaUnit, javaCode);
	}

	/**
	 * Takes the text after the first "return" up to the next semicolon, so "return
	 * LoginState.instance;" gives "LoginState" and "return State.get("a.b.S");" gives "a.b.S". A
	 * result with a dot is returned as it is. Otherwise the first import whose name ends with the
	 * text is returned, or null if none does.
	 */
	static String findState(MethodDeclaration method, List<ImportDeclaration> imports) {
		String methodBody = method.toString();
		int returnIndex = methodBody.indexOf("return");
		int returnLength = "return".length();
		String stateRef = methodBody.substring(returnIndex+returnLength+1, methodBody.indexOf(";", returnIndex)).trim();
		if (stateRef.toLowerCase().endsWith("instance")) {
			//Take out the ".instance" suffix
			int instanceIndex = stateRef.toLowerCase().indexOf("instance");
			stateRef = stateRef.substring(0,instanceIndex -1);
		} else if (stateRef.startsWith("State.get(\"") && stateRef.endsWith("\")")) {
			int stateIndex = "State.get(\"".length();
			stateRef = stateRef.substring(stateIndex, stateRef.indexOf("\")"));
		}
		if (stateRef.contains(".")) { //full name
			return stateRef;
		}
		for(ImportDeclaration importDecl : imports) {
			String name = importDecl.getName().getName();
			if(name.endsWith(stateRef)) {
				return name;
			}
		}
		return null;
	}
}
