/*
 * Read-only view of a bundle parameter: its name, its default text, and three type flags that are
 * separate fields, each read independently.
 */
package com.mc.obmodel;

/**
 * A parameter of a resource bundle.
 */
public class ResourceBundleParameter extends DataObject {

	public String getName() {
		return getString("Name");
	}

	public String getDefaultValue() {
		return getString("DefaultValue");
	}

	public boolean getIsBoolean() {
		return getBoolean("IsBoolean");
	}

	public boolean getIsNumeric() {
		return getBoolean("IsNumeric");
	}

	public boolean getIsText() {
		return getBoolean("IsText");
	}
}
