/*
 * Checked exception for Java parse failures; the cause-only constructor is package-private and
 * used by JavaParser.
 */
package com.mc.api.common.java_parser;

import com.mc.common.ParserException;

public class JavaParserException extends ParserException
{
	private static final long serialVersionUID = 1L;

	public JavaParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	JavaParserException(Throwable cause)
	{
		super(cause);
	}
}
