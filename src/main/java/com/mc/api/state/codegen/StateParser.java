/*
 * Parses a state's Java source file, using the parametrized base parser unchanged.
 */
package com.mc.api.state.codegen;

import com.mc.api.common.codegen.ParametrizedParserBase;

import java.io.File;

public class StateParser extends ParametrizedParserBase {
	
	public StateParser(File javaFile) {
		super(javaFile);
	}

}
