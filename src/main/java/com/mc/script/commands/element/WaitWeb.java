/*
 * Holds the settings of a wait step in a script: a timeout, whether a timeout fails the step, a
 * failure message, a return code and its scope, a result message with error classification fields,
 * a checkpoint flag, a comment and an optional HelperWaitWeb. toDataNode writes each field under a
 * fixed key and attaches the helper as a child node. fromDataNode reads the same keys back and
 * then rebuilds or clears the helper, so the two methods must list the same keys. containsVariable
 * and renameVariable cover the failure message, the result message and, when present, the helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class WaitWeb extends ElementInstance {
    /**
     * Static and shared by every instance; getVisisbleFields returns this same array, not a copy.
     */
    public static String[] s_visibleFields = {"ResultMessage", "CheckPoint", "Comment"};

    /**
     * Stored as a double, whereas WebClick keeps its timeout as an int under the same Timeout key.
     */
    double m_timeout = 30.0;
    boolean m_failOnTimeout = true;
    String m_failMessage = "";
    String m_scriptReturnCode = "Failure";
    boolean m_isReturnCodeGlobal = true;
    String m_resultMessage = "";
    String m_errorType = "";
    String m_mainCategory = "";
    int m_errorCodeValue = 0;
    String m_subCategory = "";
    boolean m_isCheckPoint = true;
    String m_comment = "";
    /**
     * Null means there is no helper, so toDataNode adds no child and containsVariable and
     * renameVariable skip it. It becomes non-null through getAlwaysHelperWaitWeb, setHelperWaitWeb
     * or fromDataNode finding a helper child.
     */
    HelperWaitWeb m_helperWaitWeb = null;


    /**
     * With parseXMLData true, the inherited fromScriptElement runs after the superclass
     * constructor has received the element; with false, every field keeps the default declared
     * above.
     */
    public WaitWeb(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);
        if(parseXMLData) {
            fromScriptElement();
        }
    }

    public boolean supportsChildren() {
        return false;
    }

    public boolean supportsReturn() {
        return false;
    }

    public double getTimeout() {
        return m_timeout;
    }

    public void setTimeout(double newValue) {
        m_timeout = newValue;
    }

    public boolean getFailOnTimeout() {
        return m_failOnTimeout;
    }

    public void setFailOnTimeout(boolean newValue) {
        m_failOnTimeout = newValue;
    }

    public String getFailMessage() {
        return m_failMessage;
    }

    public void setFailMessage(String newValue) {
        m_failMessage = newValue;
    }

    public String getScriptReturnCode() {
        return m_scriptReturnCode;
    }

    public void setScriptReturnCode(String newValue) {
        m_scriptReturnCode = newValue;
    }

    public boolean getIsReturnCodeGlobal() {
        return m_isReturnCodeGlobal;
    }

    public void setIsReturnCodeGlobal(boolean newValue) {
        m_isReturnCodeGlobal = newValue;
    }

    public String getResultMessage() {
        return m_resultMessage;
    }

    public void setResultMessage(String newValue) {
        m_resultMessage = newValue;
    }

    public String getErrorType() {
        return m_errorType;
    }

    public void setErrorType(String newValue) {
        m_errorType = newValue;
    }

    public String getMainCategory() {
        return m_mainCategory;
    }

    public void setMainCategory(String newValue) {
        m_mainCategory = newValue;
    }

    public int getErrorCodeValue() {
        return m_errorCodeValue;
    }

    public void setErrorCodeValue(int newValue) {
        m_errorCodeValue = newValue;
    }

    public String getSubCategory() {
        return m_subCategory;
    }

    public void setSubCategory(String newValue) {
        m_subCategory = newValue;
    }

    /**
     * Combines the stored flag with the inherited snapshot switch: a stored true with
     * isSnapshotDisabled() true gives false. toDataNode saves the raw field, so the saved
     * CheckPoint can be true while this getter reports false.
     */
    public boolean getCheckPoint() {
        return !isSnapshotDisabled() && m_isCheckPoint;
    }

    public void setCheckPoint(boolean newValue) {
        m_isCheckPoint = newValue;
    }

    public String getComment() {
        return m_comment;
    }

    public void setComment(String newValue) {
        m_comment = newValue;
    }

    public HelperWaitWeb getHelperWaitWeb() {
        return m_helperWaitWeb;
    }

    /**
     * Creates the helper on the first call only, and later calls return the same instance;
     * getHelperWaitWeb, by contrast, can return null.
     */
    public HelperWaitWeb getAlwaysHelperWaitWeb() {
        if(m_helperWaitWeb == null) {
            m_helperWaitWeb = new HelperWaitWeb();
        }

        return m_helperWaitWeb;
    }

    public void setHelperWaitWeb(HelperWaitWeb helper) {
        m_helperWaitWeb = helper;
    }

    /**
     * Checks the failure message, then the result message, then the helper if one exists, and
     * returns true at the first match; the comment and the classification strings are not scanned.
     */
    public boolean containsVariable(String variable) {
        VariableUtil varUtil = new VariableUtil(m_failMessage);
        if(varUtil.contains(variable)) {
            return true;
        }

        varUtil = new VariableUtil(m_resultMessage);
        if(varUtil.contains(variable)) {
            return true;
        }

        if(m_helperWaitWeb != null) {
            if(m_helperWaitWeb.containsVariable(variable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites both message strings and the helper without first calling containsVariable, so each
     * field is reassigned to whatever rename returns even when the variable is absent.
     */
    public void renameVariable(String variable, String replace) {
        VariableUtil varUtil = new VariableUtil(m_failMessage);
        m_failMessage = varUtil.rename(variable, replace);
        varUtil = new VariableUtil(m_resultMessage);
        m_resultMessage = varUtil.rename(variable, replace);

        if(m_helperWaitWeb != null) {
            m_helperWaitWeb.renameVariable(variable, replace);
        }
    }

    /**
     * Returns an empty array rather than null, so callers can iterate it without a null check.
     */
    public BranchObject[] getElementBranches() {
        return new BranchObject[0];
    }

    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    /**
     * Assigns every field from its key in the given node, replacing values set earlier by setters
     * or the constructor; the helper is handled last.
     */
    public void fromDataNode(DataNode dataNode, boolean recursive) {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");

        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");

        m_timeout = dataNode.getDouble("Timeout");
        m_failOnTimeout = dataNode.getBool("FailOnTimeout");
        m_failMessage = dataNode.getString("FailMessage");

        m_scriptReturnCode = dataNode.getString("ScriptReturnCode");
        m_isReturnCodeGlobal = dataNode.getBool("IsReturnCodeGlobal");
        m_resultMessage = dataNode.getString("ResultMessage");
        m_errorType = dataNode.getString("ErrorType");
        m_mainCategory = dataNode.getString("MainCategory");
        m_errorCodeValue = dataNode.getInt("ErrorCodeValue");
        m_subCategory = dataNode.getString("SubCategory");

        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");

        // An existing helper is reused and reloaded rather than replaced. With no helper child the
        // field is set to null, so a helper from an earlier load does not survive.
        DataNode helpHelperWaitWeb = dataNode.findChild("helper", "HelperWaitWeb");
        if(helpHelperWaitWeb != null) {
            getAlwaysHelperWaitWeb();
            m_helperWaitWeb.fromDataNode(helpHelperWaitWeb, recursive);
        } else {
            m_helperWaitWeb = null;
        }
    }

    /**
     * Wraps a new command node named WaitWeb and fills it through the two-argument form.
     */
    public DataNode toDataNode(boolean recursive) {
        DataNode dataNode = new DataNode("command");
        dataNode.setName("WaitWeb");

        return toDataNode(dataNode, recursive);
    }

    /**
     * Writes the raw m_isCheckPoint, not getCheckPoint. Each key here must match the key read in
     * fromDataNode, or the value will not load back into its field.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);

        dataNode.putDouble("Timeout", m_timeout);
        dataNode.putBool("FailOnTimeout", m_failOnTimeout);
        dataNode.putString("FailMessage", m_failMessage);

        dataNode.putString("ScriptReturnCode", m_scriptReturnCode);
        dataNode.putBool("IsReturnCodeGlobal", m_isReturnCodeGlobal);
        dataNode.putString("ResultMessage", m_resultMessage);
        dataNode.putString("ErrorType", m_errorType);
        dataNode.putString("MainCategory", m_mainCategory);
        dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
        dataNode.putString("SubCategory", m_subCategory);

        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

        // Adding the child only when a helper exists lets fromDataNode restore null for a step
        // saved without one.
        if(m_helperWaitWeb != null) {
            dataNode.addChild(m_helperWaitWeb.toDataNode(recursive));
        }
        return dataNode;
    }

    public String[] getVisisbleFields() {
        return s_visibleFields;
    }
}
