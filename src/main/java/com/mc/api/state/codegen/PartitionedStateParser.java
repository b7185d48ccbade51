package com.mc.api.state.codegen;

import com.mc.api.common.codegen.ImplementableParserBase;

import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.ModifierSet;

import java.io.File;

public class PartitionedStateParser extends ImplementableParserBase {

	public PartitionedStateParser(File stateJavaFile) {
		super(stateJavaFile);
	}

	/**
	 * Only a non-final getStateDetectorFilename counts as an implementation method; every other
	 * method, including a final one of that name, does not.
	 */
	@Override
	protected boolean isImplementationMethod(MethodDeclaration method) {
		// implementation methods must not be final and...
		return !ModifierSet.isFinal(method.getModifiers()) && (
		// must be the state detector filename getter
				method.getName().equals("getStateDetectorFilename"));
	}
}
