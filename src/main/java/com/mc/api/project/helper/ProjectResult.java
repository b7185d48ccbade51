/*
 * Reports the outcome of creating a project in one of three forms: success with the new Project,
 * failure with an error message, or failure caused by name conflicts, which carries the
 * conflicting names. Project files can be attached afterwards through addProjectFiles.
 */
package com.mc.api.project.helper;

import com.mc.obmodel.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class ProjectResult {
    private final boolean success;
    private final Project project;
    private final String message;
    private final Collection<String> conflicts = new ArrayList<>();
    private final Collection<File> projectFiles = new ArrayList<>();

    /**
     * @param success Whether the creation was successful
     * @param message Error message describing either the creation error or a success confirmation
     */
    private ProjectResult(boolean success, Project project, String message) {
        this.success = success;
        this.project = project;
        this.message = message;
    }

    /**
     * A failure with no project, so getProject returns null.
     */
    public ProjectResult(String errorMessage) {
        this(false, null, errorMessage);
    }

    public ProjectResult(Project project) {
        this(true, project, "Project created successfully.");
    }

    /**
     * The names are added to this result's own list, so later changes to the caller's collection
     * do not reach it.
     */
    public ProjectResult(Collection<String> conflicts) {
        this(false, null, "Project creation failed due to name conflicts");
        this.conflicts.addAll(conflicts);
    }

    public void addProjectFiles(Collection<File> files) {
        this.projectFiles.addAll(files);
    }

    /**
     * Returns the internal list itself, so anything a caller adds or removes changes this result.
     */
    public Collection<File> getProjectFiles() {
        return this.projectFiles;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Project getProject() {
        return project;
    }

    public Collection<String> getConflictingProjectNames() {
        return this.conflicts;
    }
}
