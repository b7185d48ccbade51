package com.mc.api.project;

import com.mc.api.project.helper.ProjectHelper;
import com.mc.api.project.helper.ProjectResult;
import com.mc.common.Log;
import com.mc.common.util.ProjectUtils;
import com.mc.common.util.ShareCodeUtils;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.ProjectSubscriptionPermission;

import java.util.Arrays;

/**
 * This class contains the method which creates a subscribable Project.
 */
public class ProjectCreate {

  private final ProjectHelper params;

  /**
   * Creates a new {@link ProjectCreate} instance.
   *
   * @param params the project creation parameters
   */
  public ProjectCreate(ProjectHelper params) {
    this.params = params;
  }

  /**
   * Performs new Project creation.
   *
   * @param progress progress tracker
   * @return a {@link ProjectResult} holding the created Project, the conflicting names or an error message
   */
  public ProjectResult createProject(DataAccess dataAccess, ProgressListener progress) {
    final String projectName = this.params.getName();

    // first, make sure there isn't already a conflicting project with this name
    final String[] conflicts = ProjectUtils.findConflictingProjects(dataAccess.getCustomer(), new String[]{projectName});
    // Returns the conflicting names before any transaction is begun.
    if (conflicts != null && conflicts.length > 0) {
      return new ProjectResult(Arrays.asList(conflicts));
    }

    try {
      dataAccess.beginTransaction("create project");
      final com.mc.obmodel.Project project = new com.mc.obmodel.Project(dataAccess, true);
      project.setName(this.params.getName());
      project.setCustomer(dataAccess.getCustomer());
      project.setCreatedAt();
      project.setCreatedByMuser(dataAccess.getMuser());
      project.setIs50Compatible(true); // all new projects are 5.0
      project.setIsShared(params.isShared());
      // External management is the inverse of isManagedByDA.
      project.setIsManagedExternally(!params.isManagedByDA());
      project.setShareCode(ShareCodeUtils.generateRandomCode(dataAccess.getCustomer().getID()));
      final ProjectSubscriptionPermission perms = project.newProjectSubscriptionPermission();
      // Visibility has three modes: creator only, a positive view group ID, or the whole customer.
      // The edit group ID is taken separately from the view group ID.
      if (this.params.isViewByUserOnly()) {
        perms.setCustomer(null);
        perms.setUserGroup(null);
        // ... and for editing...
        project.setOwningMuser(dataAccess.getMuser());
        project.setOwningUserGroup(null);
      } else if (!this.params.isViewByUserOnly() && this.params.getViewUserGroupID() > 0) {
        // set subscription permissions
        perms.setCustomer(null);
        perms.setUserGroupID(this.params.getViewUserGroupID());
        // ... and for editing...
        project.setOwningMuser(null);
        project.setOwningUserGroupID(this.params.getEditUserGroupID());
      } else {
        // ... and for editing...
        project.setOwningMuser(null);
        project.setOwningUserGroup(null);
        // set subscription permissions
        perms.setCustomer(project.getCustomer());
        perms.setUserGroup(null);
      }
      dataAccess.commit();
      // may take some time to commit so wait a bit
      project.waitAvailable(60);

      return new ProjectResult(project);
    } catch (Exception e) {
      Log.error(e); // to the log stream
      // Any failure, including one after the commit, is rolled back and returned as a message
      // rather than thrown.
      dataAccess.rollback();
      return new ProjectResult(e.getMessage());
    }
  }
}
