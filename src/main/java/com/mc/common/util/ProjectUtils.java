package com.mc.common.util;

import java.util.ArrayList;
import java.util.List;

import com.mc.obmodel.Customer;
import com.mc.obmodel.Project;

/**
 * Helpers around the projects of the object model
 */
public class ProjectUtils {

	/**
	 * @return the customer who owns the project, or null
	 */
	public static Customer getOwningCustomer(Project project) {
		return project == null ? null : project.getCustomer();
	}

	/**
	 * @return the ID of the customer who owns the project, or 0 if there is none
	 */
	public static int getOwningCustomerID(Project project) {
		Customer customer = getOwningCustomer(project);
		return customer == null ? 0 : customer.getID();
	}

	/**
	 * @return those of the names that a project of the customer (not deleted) already has, compared
	 *         without regard to case
	 */
	public static String[] findConflictingProjects(Customer customer, String[] names) {
		List<String> conflicts = new ArrayList<String>();
		if (customer != null && names != null) {
			for (Project project : customer.getDataAccess().getTrackingObjects(Project.class)) {
				if (project.getIsDeleted() || getOwningCustomerID(project) != customer.getID())
					continue;
				for (String name : names) {
					if (name != null && name.equalsIgnoreCase(project.getName()) && !conflicts.contains(name))
						conflicts.add(name);
				}
			}
		}
		return conflicts.toArray(new String[conflicts.size()]);
	}
}
