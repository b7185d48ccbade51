/*
 * Project record that can be built on the client and edited. Setters write named fields through
 * set, setRef or setNow on the DataObject store, and getRef and getChildren read links and child
 * arrays back. The public constructor takes the access object and a flag that marks a
 * client-created object. newProjectSubscriptionPermission adds a child record through newChild.
 */
package com.mc.obmodel;

/**
 * A project: test cases, states and actions kept on the server.
 */
public class Project extends DataObject {

	Project() {
	}

	public Project(DataAccess dataAccess, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
	}

	public int getID() {
		return getInt("ID");
	}

	public String getName() {
		return getString("Name");
	}

	public void setName(String value) {
		set("Name", value);
	}

	public Customer getCustomer() {
		return getRef(Customer.class, "CustomerID");
	}

	public void setCustomer(Customer value) {
		setRef("CustomerID", value);
	}

	/**
	 * Is50Compatible has both a getter and a setter, while IsShared, IsManagedExternally and
	 * ShareCode have only setters here.
	 */
	public boolean getIs50Compatible() {
		return getBoolean("Is50Compatible");
	}

	public void setIs50Compatible(boolean value) {
		set("Is50Compatible", value);
	}

	public boolean getIsDeleted() {
		return getBoolean("IsDeleted");
	}

	public void setIsDeleted(boolean value) {
		set("IsDeleted", value);
	}

	public void setIsShared(boolean value) {
		set("IsShared", value);
	}

	public void setIsManagedExternally(boolean value) {
		set("IsManagedExternally", value);
	}

	public void setShareCode(String value) {
		set("ShareCode", value);
	}

	/** Sets CreatedAt to now */
	public void setCreatedAt() {
		setNow("CreatedAt");
	}

	public void setCreatedByMuser(Muser value) {
		setRef("CreatedByMuserID", value);
	}

	public void setOwningMuser(Muser value) {
		setRef("OwningMuserID", value);
	}

	public void setOwningUserGroup(UserGroup value) {
		setRef("OwningUserGroupID", value);
	}

	/**
	 * Writes the same OwningUserGroupID field as setOwningUserGroup, but from a raw int instead of
	 * a UserGroup object.
	 */
	public void setOwningUserGroupID(int value) {
		set("OwningUserGroupID", value);
	}

	public TestEnvironment[] getTestEnvironments() {
		return getChildren(TestEnvironment.class, "ProjectID");
	}

	public TestSchedule[] getTestSchedules() {
		return getChildren(TestSchedule.class, "ProjectID");
	}

	/**
	 * @return a new ProjectSubscriptionPermission of this Project, created by the current transaction
	 */
	public ProjectSubscriptionPermission newProjectSubscriptionPermission() {
		return newChild(ProjectSubscriptionPermission.class);
	}
}
