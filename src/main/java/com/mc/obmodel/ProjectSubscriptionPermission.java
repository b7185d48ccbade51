package com.mc.obmodel;

/**
 * Who may see a project: a customer or a user group.
 */
public class ProjectSubscriptionPermission extends DataObject {

	public void setCustomer(Customer value) {
		setRef("CustomerID", value);
	}

	public void setUserGroup(UserGroup value) {
		setRef("UserGroupID", value);
	}

	public void setUserGroupID(int value) {
		set("UserGroupID", value);
	}
}
