package com.mc.obmodel.callback;

import com.mc.obmodel.DataObject;

/**
 * Told when an object of the DataAccess cache changes or is deleted.
 */
public interface IDataInterest {

	/**
	 * The object took new values from the server
	 * 
	 * @param dataOldObject
	 *            the object listened to
	 * @param dataNewObject
	 *            the object that now holds its values (the same object: it is updated in place)
	 */
	void eventObjectDataChange(DataObject dataOldObject, DataObject dataNewObject);

	/**
	 * The object was deleted, here or on the server
	 */
	void eventObjectDeleted(DataObject dataObject);
}
