/*
 * Extracts the implementation file name that a test cycle class returns from getTestCycleFilename,
 * in addition to what MultiDeviceParserBase gathers. getImplementationFileName exposes it once
 * parse has run.
 */
package com.mc.api.testcycle.codegen;

import com.mc.api.common.codegen.MultiDeviceParserBase;
import com.mc.api.common.java_parser.JavaCompilationUnit;

import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.expr.Expression;
import japa.parser.ast.expr.StringLiteralExpr;
import japa.parser.ast.stmt.BlockStmt;
import japa.parser.ast.stmt.ReturnStmt;
import japa.parser.ast.stmt.Statement;

import java.io.File;

public class InterpretedTestCycleParser extends MultiDeviceParserBase
{
	/**
	 * Stays null until parse finds a matching method that returns a literal.
	 */
	private String	implementationFileName;

	public InterpretedTestCycleParser( File testCaseJavaFile )
	{
		super( testCaseJavaFile );
	}

	public String getImplementationFileName()
	{
		return implementationFileName;
	}

	@Override
	public synchronized void parse( JavaCompilationUnit javaUnit, String javaCode )
	{
		// Only the first non-final method with that name is read, because the loop stops there;
		// the base parse then runs on the same unit.
		for ( MethodDeclaration method : javaUnit.getMethods() )
		{
			// Process all non-final methods (0x10 is the final modifier bit)
			if ( ( method.getModifiers() & 0x10 ) == 0 )
			{
				if ( method.getName().equals( "getTestCycleFilename" ) )
				{
					implementationFileName = findImplementationFileName( method );
					break;
				}
			}
		}

		super.parse( javaUnit, javaCode );
	}

	/**
	 * Takes the first top-level return of a string literal, so return "cycles/a.xml"; gives
	 * cycles/a.xml. Only direct statements of the body are checked, so a return inside a nested
	 * block or a return of a computed value yields null.
	 */
	private String findImplementationFileName( MethodDeclaration method )
	{
		String path = null;

		BlockStmt body = method.getBody();
		for ( Statement statement : body.getStmts() )
		{
			if ( statement instanceof ReturnStmt )
			{
				ReturnStmt retStmt = (ReturnStmt) statement;
				Expression expr = retStmt.getExpr();
				if ( expr instanceof StringLiteralExpr )
				{
					path = ( (StringLiteralExpr) expr ).getValue();
					break;
				}
			}
		}
		return path;
	}
}
