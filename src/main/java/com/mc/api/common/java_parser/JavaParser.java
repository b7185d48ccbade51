/*
 * Parses a Java source stream decoded as UTF-8, walks the resulting tree once with a collecting
 * visitor, and wraps both in a JavaCompilationUnit.
 */
package com.mc.api.common.java_parser;

import japa.parser.ParseException;
import japa.parser.ast.CompilationUnit;

import java.io.InputStream;

public class JavaParser
{
	public final JavaCompilationUnit parse(InputStream javaFile) throws JavaParserException
	{
		CompilationUnit unit;

		try
		{
			unit = japa.parser.JavaParser.parse(javaFile, "UTF-8");
			JavaVisitorBase visitor = new JavaVisitorBase(unit);
			// The walk has to finish first, because the wrapper keeps the visitor's lists.
			unit.accept(visitor, null);
			JavaCompilationUnit javaUnit = new JavaCompilationUnit(unit, visitor);
			return javaUnit;
		}
		catch (ParseException e)
		{
			throw new JavaParserException(e);
		}
	}
}
