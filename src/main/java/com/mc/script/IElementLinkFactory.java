package com.mc.script;

import com.mc.test.script.ScriptComponent;

/**
 * This interface is implemented by any class that wants to provide a "safe delete" operator.
 * Since this style of delete requires access to the underlying GUI components, this operation is
 * factored out into a separate class to allow easy integration.
 */
public interface IElementLinkFactory {
	
	/**
	 * This method creates a new instance of an IElementLink from the given script component.
	 * @param scriptElement The underlying script element to wrap inside this element link.
	 * @return A new instance of an IElementLink from the given script component.
	 */
	public IElementLink newIElementLink(ScriptComponent scriptElement);

	/**
	 * This method deletes the referenced node. By passing in a reference to the underlying
	 * script component, we can facilitate a "safe delete" that makes sure that only scripts
	 * currently being opened in the application can be deleted. If someone is editing a script
	 * and removes a device from the script utilized by the script set and then goes to another script and
	 * attempts to delete the device, it's illegal and is prevented.
	 * @param scriptElement The underlying script component to delete.
	 * @return true if the component was deleted, and false if a problem was encountered.
	 */
	public boolean safeDelete(ScriptComponent scriptElement);
}
