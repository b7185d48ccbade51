package com.mc.api.common.codegen;

import com.mc.api.common.java_parser.JavaCompilationUnit;
import com.mc.common.Log;

import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.expr.Expression;
import japa.parser.ast.expr.StringLiteralExpr;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.stmt.ReturnStmt;
import japa.parser.ast.stmt.Statement;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ImplementableParserBase parsed devices mapping on devices that implement the class. 
 */
public abstract class ImplementableParserBase extends ParametrizedParserBase {
	
	/**
	 * Device attribute returned by the parsed class' getDeviceAttribute method.
	 */
	private String deviceAttribute = null;
	
	/**
	 * Mapping of device attribute values to file names
	 */
	private Map<String,String> deviceMapping = Collections.emptyMap();

	/**
	 * Create instance
	 *  
	 * @param javaFile File representing Java source file of the class 
	 */
	protected ImplementableParserBase(File javaFile) {
		super(javaFile);
	}
	
	/**
	 * @return Device attribute returned by the parsed class
	 */
	public String getDeviceAttribute() {
		return deviceAttribute;
	}
	
	
	/**
	 * @return Mapping of device attribute values to file names
	 */
	public Map<String, String> getDeviceMapping() {
		return deviceMapping;
	}

	
	@Override
	public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode){
		for (MethodDeclaration method : javaUnit.getMethods()){
			// A final getDeviceAttribute is not read as the attribute and falls through to the
			// implementation-method test. If several methods match either branch, the last one
			// wins.
			if ((method.getModifiers() & Modifier.FINAL) == 0 && method.getName().equals("getDeviceAttribute")){
				deviceAttribute = findAttribute(method);
			} else if (isImplementationMethod(method)){
				deviceMapping = findDeviceMapping(method);
			}
		}
		// The parent parse runs only after the device attribute and mapping are set.
		super.parse(javaUnit, javaCode);
	}

	
	/**
	 * @param method
	 * @return true if the method returns a mapping of filenames to devices, false otherwise.
	 */
	protected abstract boolean isImplementationMethod(MethodDeclaration method);

	/**
	 * Only top-level return statements are examined. The first one returning a string literal
	 * wins, otherwise null.
	 */
	private String findAttribute(MethodDeclaration method) {
		BlockStmt body = method.getBody();
		for (Statement statement : body.getStmts()){
			if (statement instanceof ReturnStmt){
				ReturnStmt retStmt = (ReturnStmt)statement;
				Expression expr = retStmt.getExpr();
				if (expr instanceof StringLiteralExpr){
					return ((StringLiteralExpr)expr).getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Scans the printed method source as text. It starts at the first newline, past the signature,
	 * and then jumps to each next "||" or ";". A quoted literal found before the next "return" is
	 * a condition mapped to the literal after that return. A return found first means the literal
	 * itself is the file name for the conditions collected so far. Example: if (a.equals("X") ||
	 * a.equals("Y")) return "f.xml"; maps X and Y to f.xml. A repeated condition keeps the later
	 * file name.
	 */
	private Map<String, String> findDeviceMapping(MethodDeclaration method) {
		Map<String,String> mapping = new HashMap<String,String>();
		String methodBody = method.toString();
		try {
			List<String> conditionLiterals = new LinkedList<String>();
			for (int index = methodBody.indexOf("\n"), literalIndex, returnIndex,orIndex, colonIndex; index>=0;
				 index = ((orIndex=methodBody.indexOf("||",index+1))>0?orIndex : (colonIndex=methodBody.indexOf(";", index+1)))){
				literalIndex = methodBody.indexOf("\"", index);
				returnIndex = methodBody.indexOf("return", index);
				if (literalIndex>0){
					String literal = methodBody.substring(literalIndex+1, methodBody.indexOf("\"", literalIndex+1));
					if (literalIndex<returnIndex){
						conditionLiterals.add(literal);
						int returnLiteralIndex = methodBody.indexOf("\"", returnIndex);
						String returnLiteral = methodBody.substring(returnLiteralIndex+1, methodBody.indexOf("\"", returnLiteralIndex+1));
						for (String condition : conditionLiterals){
							mapping.put(condition, returnLiteral);
						}
						conditionLiterals.clear();
					} else if (returnIndex>0){
						for (String condition : conditionLiterals){
							mapping.put(condition, literal);
						}
						conditionLiterals.clear();
					} else {
						conditionLiterals.add(literal);
					}
				}
			}
		} catch (Exception e){
			Log.error(e);
		}
		return mapping;
	}	
	
}
