/*
 * Recovers script parameters from the source of a generated entity and marks the method that
 * declares them as generated code. parse clears the collected set, reads parameters from the first
 * non-final getExpectedParameters method, then calls the parent parse. findGeneratedCode adds
 * parameterless non-final getExpectedParameters declarations to the parent's list. Results are
 * kept in a field that each parse replaces, so parse is synchronized.
 */
package com.mc.api.common.codegen;

import com.mc.api.common.java_parser.JavaCompilationUnit;
import com.mc.api.script.ScriptParameter;
import com.mc.common.Log;
import com.mc.common.util.StringUtil;

import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Parses script parameter generated entities.
 */
public abstract class ParametrizedParserBase extends JavaEntityParserCompatibilitySupport {

	/**
	 * A HashSet, so duplicate parameters collapse according to ScriptParameter's equality.
	 */
	private Collection<ScriptParameter<?>> parameters = new HashSet<ScriptParameter<?>>();


	protected ParametrizedParserBase(File javaFile) {
		super(javaFile);
	}


	public Collection<ScriptParameter<?>> getParameters() {
		return parameters;
	}


	@Override
	public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode) {
		parameters.clear();

	    for (MethodDeclaration method : javaUnit.getMethods()) {
	    	
	    	// skip final methods
	    	if ((method.getModifiers() & 0x10) != 0)
	    		continue;
	    	
	    	if (method.getName().equals("getExpectedParameters")) {
	    		parameters.addAll(findParameters(method));
	    		// Only the first non-final match is read.
	    		break;
	    	}
		}

	    super.parse(javaUnit, javaCode);
	}

	@Override
	protected List<BodyDeclaration> findGeneratedCode(List<BodyDeclaration> javaCode) {
		List<BodyDeclaration> generatedCode = super.findGeneratedCode(javaCode);
		
		for (BodyDeclaration body : javaCode) {
			boolean generated = false;

			if (body instanceof MethodDeclaration) {
				MethodDeclaration method = (MethodDeclaration) body;
				List<Parameter> params = method.getParameters();

				// skip final methods
				if ((method.getModifiers() & 0x10) != 0)
					continue;

				if (method.getName().equals("getExpectedParameters") && (params == null || params.isEmpty()))
					generated = true;
			}

			if (generated)
				generatedCode.add(body);
		}

		return generatedCode;
	}

	private Collection<ScriptParameter<?>> findParameters(MethodDeclaration methodDecl) {
		Collection<ScriptParameter<?>> params = new HashSet<ScriptParameter<?>>();

		// Parsing runs on the printed method text rather than the syntax tree.
		String method = methodDecl.toString();
		
		try {
			int scriptParamIndex = method.indexOf("ScriptParameter.create");
			while (scriptParamIndex > 0) {
				// The command is the text between the opening parenthesis and the quote of the
				// closing "));". For create("speed", Integer.class, "5")); this gives "speed",
				// Integer.class, "5" including both outer quotes.
				String command = method.substring(method.indexOf("(", scriptParamIndex) + 1, method.indexOf("\"));", scriptParamIndex) + 1);
				int currentIndex = command.indexOf("\"");
				String name = command.substring(currentIndex + 1, command.indexOf("\"", currentIndex + 1));
				currentIndex = command.indexOf(",", currentIndex + name.length()) + 1;
				// In that example the type is "Integer" and the value, taken up to the last quote,
				// is "5".
				String type = command.substring(currentIndex, command.indexOf(".class", currentIndex + 1)).trim();
				currentIndex = command.indexOf("\"", currentIndex + type.length());
				String value = command.substring(currentIndex + 1, command.lastIndexOf("\""));

				// Types are matched by suffix, so qualified names such as java.lang.String also
				// match.
				if (type.endsWith("String")) {
					params.add(ScriptParameter.create(StringUtil.unescapeJava(name), StringEscapeUtils.unescapeJava(value)));
				} else if (type.endsWith("Integer")) {
					Integer intValue;
					try {
						intValue = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// A value that is not an integer becomes 0 instead of dropping the
						// parameter.
						intValue = 0;
					}
					params.add(ScriptParameter.create(StringUtil.unescapeJava(name), intValue));

				} else if (type.endsWith("Boolean")) {
					// Any value other than a case-insensitive "true" yields false.
					params.add(ScriptParameter.create(StringUtil.unescapeJava(name), Boolean.valueOf(value)));
				} else {
					// Parameters of other types are logged and left out.
					Log.error("Unrecognized parameter type: " + type);
				}

				// The search resumes one character past the current match.
				scriptParamIndex = method.indexOf("ScriptParameter.create", scriptParamIndex + 1); 
			}
			
		} catch (Exception e) {
			// Any failure stops the scan but keeps the parameters found so far.
			Log.error(e);
		}

		return params;
	}

}
