/*
 * Detects whether a parsed Java entity is a multi-device one and reads its secondary device slot
 * map from the source text, then hands off to the script-parameter parsing of
 * ParametrizedParserBase. parse resets both results, sets the flag when any class's extends list
 * names a type containing "MultiDevice", and takes slots from the first non-final
 * getSecondaryDeviceSlots method before calling the parent parse. findGeneratedCode adds
 * parameterless non-final getSecondaryDeviceSlots declarations to the parent's list. Results live
 * in instance fields, so parse is synchronized and the getters report the most recent parse.
 */
package com.mc.api.common.codegen;

import com.mc.api.common.java_parser.JavaCompilationUnit;
import com.mc.common.Log;

import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.body.TypeDeclaration;
import japa.parser.ast.type.ClassOrInterfaceType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses multi-device generated entities.
 */
public abstract class MultiDeviceParserBase extends ParametrizedParserBase {

	private boolean isMultiDevice = false;

	/**
	 * Slot number to slot name, filled by findSlots. A duplicate number keeps the last name found.
	 */
	private Map<Integer, String> slots = new HashMap<Integer, String>();


	protected MultiDeviceParserBase(File javaFile) {
		super(javaFile);
	}


	public boolean isMultiDevice() {
		return isMultiDevice;
	}

	public Map<Integer, String> getSlotNames() {
		return slots;
	}


	@Override
	public synchronized void parse(JavaCompilationUnit javaUnit, String javaCode) {
		// Reset first so a reused parser does not carry results over from an earlier file.
		isMultiDevice = false;
		slots.clear();

		for (TypeDeclaration type : javaUnit.getTypes()) {

			if (type instanceof ClassOrInterfaceDeclaration) {
				ClassOrInterfaceDeclaration classDeclaration = (ClassOrInterfaceDeclaration) type;

				for (ClassOrInterfaceType extendsType : classDeclaration.getExtends()) {
					if (extendsType.getName().contains("MultiDevice")) {
						isMultiDevice = true;
						break;
					}
				}

			}

			// Stop scanning the remaining types once one multi-device class is found.
			if (isMultiDevice)
				break;
		}
	    
	    for (MethodDeclaration method : javaUnit.getMethods()) {
	    	
	    	// skip final methods
	    	if ((method.getModifiers() & 0x10) != 0)
	    		continue;

	    	if (method.getName().equals("getSecondaryDeviceSlots")) {
	    		// Only the first non-final getSecondaryDeviceSlots is read; any later one is
	    		// ignored.
	    		slots.putAll(findSlots(method));
	    		break;
	    	}
		}

		
	    // Called after this class's fields are set; the parent then collects script parameters and
	    // continues parsing.
	    super.parse(javaUnit, javaCode);
	}

	@Override
	protected List<BodyDeclaration> findGeneratedCode(List<BodyDeclaration> javaCode) {
		// Starts from the parent's list, which already holds the getExpectedParameters
		// declarations.
		List<BodyDeclaration> generatedCode = super.findGeneratedCode(javaCode);
		
		for (BodyDeclaration body : javaCode) {
			boolean generated = false;

			if (body instanceof MethodDeclaration) {
				MethodDeclaration method = (MethodDeclaration) body;
				List<Parameter> params = method.getParameters();

				// skip final methods
				if ((method.getModifiers() & 0x10) != 0)
					continue;

				// Overloads that take parameters are not counted as generated.
				if (method.getName().equals("getSecondaryDeviceSlots") && (params == null || params.isEmpty()))
					generated = true;
			}

			if (generated)
				generatedCode.add(body);
		}

		return generatedCode;
	}

	private Map<Integer, String> findSlots(MethodDeclaration method) {
		Map<Integer, String> slots = new HashMap<Integer, String>();
		
		// Works on the printed source text of the method, not on its syntax tree.
		String methodBody = method.toString();
		
		try {
			int slotIndex = methodBody.indexOf(".put(");
			while (slotIndex > 0) {
				// For a statement such as slots.put(2, "Left"); the id is the text between ".put("
				// and the comma ("2"), and the name runs from the next quote to the closing quote
				// before ");" ("Left").
				int commaIndex = methodBody.indexOf(",", slotIndex);
				int quoteIndex = methodBody.indexOf("\"", commaIndex);
				
				if (commaIndex > 0 && quoteIndex > 0) {
					String id = methodBody.substring(slotIndex + 5, commaIndex);
					String name = methodBody.substring(quoteIndex + 1, methodBody.indexOf("\");", quoteIndex + 1));
					
					// An id or name that spans lines is rejected and logged; the entry is skipped.
					if (id == null || id.length() == 0 || id.contains("\n")) {
						Log.error("Unable to parse slot id: " + id);
					} else if (name == null || name.length() == 0 || name.contains("\n")) {
						Log.error("Unable to parse slot name: " + name);
					} else {
						try {
							slots.put(Integer.parseInt(id.trim()), name);
						} catch (NumberFormatException e) {
							Log.error(e);
						}
					}
				}
				
				// Scanning resumes after the current ".put(" whether or not the entry was
				// accepted.
				slotIndex = methodBody.indexOf(".put(", slotIndex + 5); 
			}
			
		} catch (Exception e) {
			// A failure such as a missing closing quote stops the scan but keeps the slots already
			// found.
			Log.error(e);
		}
		
		return slots;
	}
}
