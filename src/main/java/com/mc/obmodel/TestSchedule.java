package com.mc.obmodel;

/**
 * A schedule of a project, defined by a file of the project.
 */
public class TestSchedule extends DataObject {

	TestSchedule() {
	}

	/**
	 * @param project
	 *            the object it belongs to, may be null
	 */
	public TestSchedule(DataAccess dataAccess, Project project, boolean isNewClientObject) {
		super(dataAccess, isNewClientObject);
		if (project != null)
			setRef("ProjectID", project);
	}

	public int getID() {
		return getInt("ID");
	}

	public int getCustomerID() {
		return getInt("CustomerID");
	}

	public String getFilePath() {
		return getString("FilePath");
	}

	public void setFilePath(String value) {
		set("FilePath", value);
	}

	public void setLocation(String value) {
		set("Location", value);
	}

	public void setIsMonitorSchedule(boolean value) {
		set("IsMonitorSchedule", value);
	}

	public void setCustomer(Customer value) {
		setRef("CustomerID", value);
	}

	public void setProject(Project value) {
		setRef("ProjectID", value);
	}
}
