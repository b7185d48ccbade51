/*
 * Read-only view of a resource category. The parent category is exposed only as a raw int, while
 * the library is offered both raw and resolved through getRef on ResourceLibraryID.
 */
package com.mc.obmodel;

/**
 * A category of a resource library.
 */
public class ResourceCategory extends DataObject {

	public String getCategoryname() {
		return getString("Categoryname");
	}

	public int getParentResourceCategoryID() {
		return getInt("ParentResourceCategoryID");
	}

	public int getResourceLibraryID() {
		return getInt("ResourceLibraryID");
	}

	public ResourceLibrary getResourceLibrary() {
		return getRef(ResourceLibrary.class, "ResourceLibraryID");
	}
}
