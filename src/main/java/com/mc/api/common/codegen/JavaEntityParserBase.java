package com.mc.api.common.codegen;

import com.mc.api.common.java_parser.JavaCompilationUnit;
import com.mc.api.common.java_parser.JavaParser;
import com.mc.api.common.java_parser.JavaParserException;

import japa.parser.ast.Comment;
import japa.parser.ast.ImportDeclaration;
import japa.parser.ast.Node;
import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.expr.Expression;
import japa.parser.ast.expr.StringLiteralExpr;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.stmt.ReturnStmt;
import japa.parser.ast.stmt.Statement;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.tools.ant.filters.StringInputStream;

/**
 * JavaEntityParserBase parses imports, comments and user code in Java source file
 */
public abstract class JavaEntityParserBase extends ParserBase {
	
	/**
	 * Class name
	 */
	private String className = null;
	
	/**
	 *  Compares the begin line for two JavaCode examples. 
	 */
	private static Comparator<Node> javaCodeComparator = new Comparator<Node>(){
		@Override
		public int compare(Node o1, Node o2) {
			// Ordering by begin line makes toString emit declarations in file order whatever order
			// the list had.
			return new Integer(o1.getBeginLine()).compareTo(o2.getBeginLine());
		}
	};
	
	/**
     * toString 
     * @param parsedCode java code list, each element of type of Node
     * @param fileContents contents of the parsed file
     * @return java code input as string
     */
    public static <T extends Node> String toString(List<T> parsedCode, String fileContents){
        StringBuffer rv = new StringBuffer();
        if (parsedCode != null && fileContents != null){
            String[] fileLines = fileContents.split("\n");
            //we sort the code by line numbers within the file.
            List<T> clone = new ArrayList<T>(parsedCode);
            Collections.sort(clone,javaCodeComparator);

            for (T parsed : clone){
                int beginLine = parsed.getBeginLine();
                int endLine = parsed.getEndLine();
                for (int line = beginLine; line <= endLine; line++){
                    if (fileLines.length>(line-1)){ //fall-safe code for a case something has changed and the structure isn't currently available.
                        rv.append(fileLines[line-1]).append("\n");
                    }
                }
            }
        }


        return rv.toString();
    }	
	
	/**
	 * imports - Holds all of the imports in this class.
	 */
	final List<ImportDeclaration> imports = new CopyOnWriteArrayList<ImportDeclaration>();

	/**
	 * userCode - Holds the user's custom code (i.e. user fields and methods)
	 */
	final List<BodyDeclaration> userCode = new CopyOnWriteArrayList<BodyDeclaration>();

	/**
	 * beginCode and endCode this fields hold the line on which the user's
	 * custom code begins in this script and end.
	 */

	int beginCode = -1;
	int endCode = -1;

	/**
     * Construct the parser with a java file.
     * @param javaFile
     */
	protected JavaEntityParserBase(File javaFile){
		super(javaFile);
	}
	
	@Override
	public final synchronized void parse(String javaCode) throws JavaParserException {
		// A null source leaves the state of the previous parse in place.
		if (javaCode == null)
			return;
		fileContents = javaCode;
		JavaParser javaParser = new JavaParser();
		JavaCompilationUnit javaCompilationUnit = javaParser.parse(new StringInputStream(javaCode));
		parse(javaCompilationUnit, javaCode);
	}
	
	/**
	 * @return class name
	 */
	public String getClassName(){
		return className;
	}
	
	/**
	 * Parse user code out of java source file
	 *  
	 * @param javaCode
	 */
	public synchronized void parse(JavaCompilationUnit javaUnit ,String javaCode){
		fileContents = javaCode;

		// Resetting first keeps a reparse from accumulating results of an earlier one.
		imports.clear();
		userCode.clear();
		beginCode = -1;
		endCode = -1;

		// find begin and end code lines
		for(Comment comment : javaUnit.getComments()){
			String content = comment.getContent();

			// Matching is by substring. If several comments match, the last one sets each marker
			// line.
			if(content.contains("* GENERATED CODE")){
				beginCode = comment.getBeginLine();
			}

			if(content.contains("* END GENERATED CODE *")){
				endCode = comment.getEndLine();
			}
		}

		// parse imports
		for(ImportDeclaration importDecl : javaUnit.getImports()){
			imports.add(importDecl);
		}

		// parse user code
		if(beginCode >= 0 && endCode >= 0){
			// find fields
			for(FieldDeclaration fieldDecl : javaUnit.getFields()){
				// Declarations overlapping the marker range are generated code. Anything wholly
				// before or after it is user code.
				if(fieldDecl.getEndLine() >= beginCode && fieldDecl.getBeginLine() <= endCode){
					continue;
				}
				else{
					// A Javadoc ending on the end marker line is the marker comment attached to
					// the declaration. Dropping it and moving the begin line past the marker keeps
					// the marker out of the extracted text. This changes the parsed nodes
					// themselves.
					if(fieldDecl.getJavaDoc() != null && fieldDecl.getJavaDoc().getEndLine() == endCode){
						fieldDecl.setJavaDoc(null);
						fieldDecl.setBeginLine(endCode + 1);
					}

					userCode.add(fieldDecl);
				}
			}
			
			// find methods
			for(MethodDeclaration methodDecl : javaUnit.getMethods()){
				if(methodDecl.getEndLine() >= beginCode && methodDecl.getBeginLine() <= endCode){
					continue;
				}
				else{
					if(methodDecl.getJavaDoc() != null && methodDecl.getJavaDoc().getEndLine() == endCode){
						methodDecl.setJavaDoc(null);
						methodDecl.setBeginLine(endCode + 1);
					}
					userCode.add(methodDecl);
				}
			}
		}
		
		className = javaUnit.getFullClassName();
	}
	
	/**
	 * @return Imports
	 */
	public List<ImportDeclaration> getImports(){
		// Returns a copy, so callers cannot change the parser's list.
		return new ArrayList<ImportDeclaration>(imports);
	}

	/**
	 * @return User code
	 */
	public List<BodyDeclaration> getUserCode(){
		return new ArrayList<BodyDeclaration>(userCode);
	}
	
	/**
	 * @return User code as a String 
	 */
	public String getUserCodeString(){
		// Text is cut from the file by line range, so the original formatting and inner comments
		// are kept.
		return toString(getUserCode(), getFileContents());
	}

	/**
	 * @return User imports as a String (after parsing)
	 */
	public String getImportsString(){
		return toString(getImports(), getFileContents());
	}
	
	/**
	 * @param method
	 * @return null if no return statement with a string literal is defined, otherwise the value of the first such string literal
	 */
	protected static String findReturnStatement(MethodDeclaration method) {
		// Only top-level statements of the body are examined.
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
}
