/*
 * Resource bundle record built on DataCollection rather than DataObject. Its parameters come back
 * as a List from getChildList, matched on ResourceBundleID, and its category comes back through
 * getRef.
 */
package com.mc.obmodel;

import java.util.List;

/**
 * A resource bundle: its parameters and its instances per device type.
 */
public class ResourceBundle extends DataCollection {

	ResourceBundle() {
	}

	public ResourceBundle(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
	}

	public int getID() {
		return getInt("ID");
	}

	/**
	 * Unlike most records here, the ID has a public setter, which writes the ID field directly.
	 */
	public void setID(int value) {
		set("ID", value);
	}

	public String getName() {
		return getString("Name");
	}

	public boolean getIsMacro() {
		return getBoolean("IsMacro");
	}

	public ResourceCategory getResourceCategory() {
		return getRef(ResourceCategory.class, "ResourceCategoryID");
	}

	public List<ResourceBundleParameter> getResourceBundleParameters() {
		return getChildList(ResourceBundleParameter.class, "ResourceBundleID");
	}
}
