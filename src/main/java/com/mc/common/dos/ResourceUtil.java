package com.mc.common.dos;

import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.ResourceBundleParameter;
import com.mc.obmodel.ResourceInstance;
import com.mc.obmodel.ScriptElement;
import com.mc.obmodel.Scriptset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tells macros apart from other resources.
 * 
 * A macro is a resource bundle marked as one; each of its resource instances (one per device type)
 * is implemented by a scriptset. A script element calls a macro when it is marked as a macro call
 * and names a macro bundle.
 */
public class ResourceUtil {

	/**
	 * @return whether the bundle is a macro (false for null)
	 */
	public static boolean isMacro(ResourceBundle resourceBundle) {
		return resourceBundle != null && resourceBundle.getIsMacro();
	}

	/**
	 * @return whether the scriptset implements a macro (false for null)
	 */
	public static boolean isMacro(Scriptset scriptset) {
		return scriptset != null && scriptset.getResourceInstance() != null
				&& isMacro(scriptset.getResourceInstance().getResourceBundle());
	}

	/**
	 * @return whether the element calls a macro (false for null)
	 */
	public static boolean isMacro(ScriptElement scriptElement) {
		return scriptElement != null && scriptElement.getIsMacroCall() && isMacro(scriptElement.getResourceBundle());
	}

	/**
	 * @return the scriptsets, among those loaded, that implement the macro; empty if it isn't a macro
	 */
	public static List<Scriptset> getMacroScriptsets(ResourceBundle resourceBundle) {
		List<Scriptset> scriptsets = new ArrayList<Scriptset>();
		if (!isMacro(resourceBundle))
			return scriptsets;
		for (Scriptset scriptset : resourceBundle.getDataAccess().getTrackingObjects(Scriptset.class)) {
			ResourceInstance instance = scriptset.getResourceInstance();
			if (instance != null && sameBundle(instance.getResourceBundle(), resourceBundle))
				scriptsets.add(scriptset);
		}
		return scriptsets;
	}

	static boolean sameBundle(ResourceBundle one, ResourceBundle other) {
		return one == other || (one != null && other != null && one.getID() == other.getID());
	}

	/**
	 * @return the input parameters of the macro that the scriptset implements; empty if it implements none
	 */
	public static List<ResourceBundleParameter> getResourceBundleParameters(Scriptset scriptset) {
		if (!isMacro(scriptset))
			return Collections.emptyList();
		return scriptset.getResourceInstance().getResourceBundle().getResourceBundleParameters();
	}
}
