/*
 * Carries the settings for creating a project: its name, management and sharing flags, edit and
 * view restrictions with their user group IDs, an old project ID and the IDs of projects it
 * depends on. Each value is set once by the constructor and read back through a getter, and
 * isShared is the only derived value.
 */
package com.mc.api.project.helper;

import com.mc.api.common.HelperBase;

import java.util.Collection;

public class ProjectHelper extends HelperBase {
    private final String m_name;
    private final int m_oldProjectID;
    private final boolean m_isManagedByDA;
    private final boolean m_isShared;
    private final boolean m_isCertificationProgram;
    private final boolean m_isEditByUserOnly;
    private final int m_editUserGroupID;
    private final boolean m_isViewByUserOnly;
    private final int m_viewUserGroupID;
    private final Collection<Integer> m_projectDependentProjectIDs;

    /**
     * The arguments come in a different order from the fields: oldProjectID follows the two group
     * IDs, and projectDependentIDs comes last. The dependent-ID collection is stored as the
     * caller's own reference, so later changes by the caller show through
     * getProjectDependentProjectIDs.
     */
    public ProjectHelper(String name, boolean isManagedByDA, boolean isShared, boolean isCertificationProgram, boolean isEditByUserOnly, int editUserGroupID, boolean isViewByUserOnly, int viewUserGroupID, int oldProjectID, Collection<Integer> projectDependentIDs) {
        m_name = name;
        m_isManagedByDA = isManagedByDA;
        m_isShared = isShared;
        m_isCertificationProgram = isCertificationProgram;
        m_isEditByUserOnly = isEditByUserOnly;
        m_editUserGroupID = editUserGroupID;
        m_isViewByUserOnly = isViewByUserOnly;
        m_viewUserGroupID = viewUserGroupID;
        m_oldProjectID = oldProjectID;
        m_projectDependentProjectIDs = projectDependentIDs;
    }

    /**
     * Every field is final, so there is nothing to reset, and this override leaves the object
     * unchanged.
     */
    @Override
    public void resetToDefault() {
    }

    public String getName() {
        return m_name;
    }

    public boolean isManagedByDA() {
        return m_isManagedByDA;
    }

    public boolean isEditByUserOnly() {
        return m_isEditByUserOnly;
    }

    public boolean isShared() {
        // A certification program is always treated as shared
        return m_isShared || m_isCertificationProgram;
    }

    public boolean isCertificationProgram() {
        return m_isCertificationProgram;
    }

    public int getEditUserGroupID() {
        return m_editUserGroupID;
    }

    public boolean isViewByUserOnly() {
        return m_isViewByUserOnly;
    }

    public int getViewUserGroupID() {
        return m_viewUserGroupID;
    }

    public int getOldProjectID() {
        return m_oldProjectID;
    }

    public Collection<Integer> getProjectDependentProjectIDs() {
        return m_projectDependentProjectIDs;
    }
}
