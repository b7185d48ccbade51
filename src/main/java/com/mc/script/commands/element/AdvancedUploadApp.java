/*
 * Models an upload command element with an active upload helper name, an upload type (default
 * DATA_CABLE), a checkpoint flag, a comment and three optional helpers for app, file and URL
 * sources; it has no branches or children. fromDataNode and toDataNode use the same keys and the
 * same rule for helpers: a helper is written only when non-null and, on load, exists only if its
 * child node is found. Variable queries and renames go to whichever helpers are present, without
 * consulting the active helper name.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class AdvancedUploadApp extends ElementInstance {

    public static String s_visibleFields[] = {
        "CheckPoint",
        "Comment",
    };

    /**
     * These defaults hold only until fromDataNode runs, which overwrites both fields from the
     * node.
     */
    String m_activeUploadHelper = "HelperUploadMyApp";
    String m_uploadType = "DATA_CABLE";
    boolean m_isCheckPoint = false;
    String m_comment = "";

    /**
     * Any combination of these helpers may be non-null at once, and each is created lazily by its
     * getAlways method.
     */
    HelperUploadMyApp m_helperUploadMyApp = null;
    HelperUploadFile m_helperUploadFile = null;
    HelperUploadUrl m_helperUploadUrl = null;


    // region Construction

    public AdvancedUploadApp(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);

        if (parseXMLData) {
            fromScriptElement();
        }
    }

    @Override
    public boolean supportsChildren() {
        return false;
    }

    @Override
    public boolean supportsReturn() {
        return false;
    }

    // endregion


    // region Getters/Setters

    public String getActiveUploadHelper() {
        return m_activeUploadHelper;
    }

    public void setActiveUploadHelper(String newValue) {
        m_activeUploadHelper = newValue;
    }

    public String getUploadType() {
        return m_uploadType;
    }

    public void setUploadType(String newValue) {
        m_uploadType = newValue;
    }

    @Override
    public boolean getCheckPoint() {
        // False whenever snapshots are disabled, whatever the stored flag says.
        return !isSnapshotDisabled() && m_isCheckPoint;
    }

    @Override
    public void setCheckPoint(boolean newValue) {
        m_isCheckPoint = newValue;
    }

    @Override
    public String getComment() {
        return m_comment;
    }

    @Override
    public void setComment(String newValue) {
        m_comment = newValue;
    }

    public HelperUploadMyApp getHelperUploadMyApp() {
        return m_helperUploadMyApp;
    }
    /**
     * Creates the app helper on first call and reuses it afterwards, unlike getHelperUploadMyApp,
     * which may return null.
     */
    public HelperUploadMyApp getAlwaysHelperUploadMyApp() {
        if (m_helperUploadMyApp == null) {
            m_helperUploadMyApp = new HelperUploadMyApp();
        }
        return m_helperUploadMyApp;
    }
    public void setHelperUploadMyApp(HelperUploadMyApp helper) {
        m_helperUploadMyApp = helper;
    }

    public HelperUploadFile getHelperUploadFile() {
        return m_helperUploadFile;
    }
    /**
     * Same lazy creation, for the file helper.
     */
    public HelperUploadFile getAlwaysHelperUploadFile() {
        if (m_helperUploadFile == null) {
            m_helperUploadFile = new HelperUploadFile();
        }
        return m_helperUploadFile;
    }
    public void setHelperUploadFile(HelperUploadFile helper) {
        m_helperUploadFile = helper;
    }

    public HelperUploadUrl getHelperUploadUrl() {
        return m_helperUploadUrl;
    }
    /**
     * Same lazy creation, for the URL helper.
     */
    public HelperUploadUrl getAlwaysHelperUploadUrl() {
        if (m_helperUploadUrl == null) {
            m_helperUploadUrl = new HelperUploadUrl();
        }
        return m_helperUploadUrl;
    }
    public void setHelperUploadUrl(HelperUploadUrl helper) {
        m_helperUploadUrl = helper;
    }

    // endregion

    // region Inherited Overrides

    @Override
    public boolean containsVariable(String variable) {
        // True as soon as any present helper references the variable; helpers that are null are
        // skipped.
        if (m_helperUploadMyApp != null && m_helperUploadMyApp.containsVariable(variable)) return true;
        if (m_helperUploadFile != null && m_helperUploadFile.containsVariable(variable)) return true;
        if (m_helperUploadUrl != null && m_helperUploadUrl.containsVariable(variable)) return true;
        return false;
    }

    @Override
    public void renameVariable(String variable, String replace) {
        // Every present helper receives the rename, not only the active one.
        if (m_helperUploadMyApp != null) m_helperUploadMyApp.renameVariable(variable, replace);
        if (m_helperUploadFile != null) m_helperUploadFile.renameVariable(variable, replace);
        if (m_helperUploadUrl != null) m_helperUploadUrl.renameVariable(variable, replace);
    }

    @Override
    public BranchObject[] getElementBranches() {
        // A fresh empty array on each call, in line with supportsChildren returning false.
        return new BranchObject[0];
    }

    @Override
    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive) {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");

        // Replaces the defaults set on the fields with the values stored in the node.
        m_activeUploadHelper = dataNode.getString("ActiveUploadHelper");
        m_uploadType = dataNode.getString("UploadType");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");

        // Each helper is rebuilt only when its named child node exists: getAlways creates or
        // reuses the instance before it loads, and a missing child sets the field to null.
        DataNode helpHelperUploadMyApp = dataNode.findChild("helper", "HelperUploadMyApp");
        if (helpHelperUploadMyApp != null) {
            getAlwaysHelperUploadMyApp();
            m_helperUploadMyApp.fromDataNode(helpHelperUploadMyApp, recursive);
        }
        else {
            m_helperUploadMyApp = null;
        }

        DataNode helpHelperUploadFile = dataNode.findChild("helper", "HelperUploadFile");
        if (helpHelperUploadFile != null) {
            getAlwaysHelperUploadFile();
            m_helperUploadFile.fromDataNode(helpHelperUploadFile, recursive);
        }
        else {
            m_helperUploadFile = null;
        }

        DataNode helpHelperUploadUrl = dataNode.findChild("helper", "HelperUploadUrl");
        if (helpHelperUploadUrl != null) {
            getAlwaysHelperUploadUrl();
            m_helperUploadUrl.fromDataNode(helpHelperUploadUrl, recursive);
        }
        else {
            m_helperUploadUrl = null;
        }
    }

    @Override
    public DataNode toDataNode(boolean recursive) {
        // Creates the command node named AdvancedUploadApp and fills it through the overload
        // below.
        DataNode dataNode = new DataNode("command");
        dataNode.setName("AdvancedUploadApp");
        return toDataNode(dataNode, recursive);
    }
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);

        dataNode.putString("ActiveUploadHelper", m_activeUploadHelper);
        dataNode.putString("UploadType", m_uploadType);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

        // Each present helper becomes its own child node, whichever one is named as active.
        if (m_helperUploadMyApp != null) {
            dataNode.addChild(m_helperUploadMyApp.toDataNode(recursive));
        }

        if (m_helperUploadFile != null) {
            dataNode.addChild(m_helperUploadFile.toDataNode(recursive));
        }

        if (m_helperUploadUrl != null) {
            dataNode.addChild(m_helperUploadUrl.toDataNode(recursive));
        }

        return dataNode;
    }

    // endregion

    @Override
    public String[] getVisisbleFields() {
        return s_visibleFields;
    }
}
