/*
 * Holds the settings of a script command that ends with a result: a success flag, a return code
 * and whether it applies globally, a result message, error category and code fields, a checkpoint
 * flag and a comment. Unlike the other elements here, it reports that it supports a return. Its
 * state moves to and from a DataNode under fixed keys. Only the result message takes part in
 * variable lookups and renames.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class Fail extends ElementInstance {
    /**
     * Shared array returned directly by getVisisbleFields; it lists CheckPoint before Comment.
     */
    public static String[] s_visibleFields = new String[] { "CheckPoint", "Comment" };

    /**
     * Defaults mean a new element reports failure with return code "Failure", and the code applies
     * globally until changed.
     */
    boolean m_isSuccess = false;
    String m_scriptReturnCode = "Failure";
    boolean m_isReturnCodeGlobal = true;
    String m_resultMessage = "";
    String m_mainCategory = "";
    int m_errorCodeValue = 0;
    String m_subCategory = "";
    String m_errorType = "";
    boolean m_isCheckPoint = true;
    String m_comment = "";

    /**************************************************
     * Constructor
     *************************************************/
    public Fail(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);

        // Without parsing, the defaults above stay in place.
        if (parseXMLData) {
            fromScriptElement();
        }
    }
    
    @Override
    public boolean supportsChildren() {
        return false;
    }
    
    /**
     * Returns true, unlike ExtractText and ExtractTextObject, so callers treat this element as one
     * that produces a return.
     */
    @Override
    public boolean supportsReturn() {
        return true;
    }

    /***************************************************
     * Getters/Setters
     ***************************************************/
    public boolean getIsSuccess() {
        return m_isSuccess;
    }
    
    public void setIsSuccess(boolean newValue) {
        m_isSuccess = newValue;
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

    public String getErrorType() {
        return m_errorType;
    }

    public void setErrorType(String newValue) {
        m_errorType = newValue;
    }

    /**
     * Returns the stored flag as is; unlike the two extraction elements, it is not gated by
     * ElementInstance.isSnapshotDisabled.
     */
    public boolean getCheckPoint() {
        return m_isCheckPoint;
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

    /***************************************************
     * Abstracts
     ***************************************************/
    @Override
    public boolean containsVariable(String variable) {
        // Only the result message is scanned; the return code and category fields are not checked
        // for variable references.
        VariableUtil varUtil = new VariableUtil(m_resultMessage);
        if (varUtil.contains(variable)) {
            return true;
        }
        return false;
    }

    @Override
    public void renameVariable(String variable, String replace) {
        // Renames only inside the result message, matching what containsVariable checks.
        VariableUtil varUtil = new VariableUtil(m_resultMessage);
        m_resultMessage = varUtil.rename(variable, replace);
    }

    @Override
    public BranchObject[] getElementBranches() {
        // No outgoing branches, returned as an empty array rather than null.
        return new BranchObject[0];
    }

    @Override
    public void fromDataNode(DataNode dataNode) {
        // Always loads without recursion; this class has no child nodes, so the flag changes
        // nothing.
        fromDataNode(dataNode, false);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive) {
        // Reads the same keys toDataNode writes; a key renamed in one method must be renamed in
        // the other.
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");
        m_isSuccess = dataNode.getBool("IsSuccess");
        m_scriptReturnCode = dataNode.getString("ScriptReturnCode");
        m_isReturnCodeGlobal = dataNode.getBool("IsReturnCodeGlobal");
        m_resultMessage = dataNode.getString("ResultMessage");
        m_mainCategory = dataNode.getString("MainCategory");
        m_errorCodeValue = dataNode.getInt("ErrorCodeValue");
        m_subCategory = dataNode.getString("SubCategory");
        m_errorType = dataNode.getString("ErrorType");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
    }
    
    @Override
    public DataNode toDataNode(boolean recursive) {
        // Root node tagged "command" and named "Fail" from the class name.
        DataNode dataNode = new DataNode("command");
        dataNode.setName(Fail.class.getSimpleName());
        return toDataNode(dataNode, recursive);
    }

    /**
     * Fills the given node with every field; recursive is unused because there are no children.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putBool("IsSuccess", m_isSuccess);
        dataNode.putString("ScriptReturnCode", m_scriptReturnCode);
        dataNode.putBool("IsReturnCodeGlobal", m_isReturnCodeGlobal);
        dataNode.putString("ResultMessage", m_resultMessage);
        dataNode.putString("MainCategory", m_mainCategory);
        dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
        dataNode.putString("SubCategory", m_subCategory);
        dataNode.putString("ErrorType", m_errorType);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

        return dataNode;
    }
    
    @Override
    public String[] getVisisbleFields() {
        return s_visibleFields;
    }
}
