package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

/**
 * This class holds all settings for an element of type WaitState
 */
public class WaitState extends ElementInstance
{
    /** Visible fields */
    public static String[] s_visibleFields = {"Timeout","ResultMessage","ErrorType","MainCategory","CheckPoint","Comment"};

    /// Timeout : Timeout before the state is expected
    double m_timeout=30.0;
    /// FailOnTimeout : Whether to fail if the state is not found within the timeout
    boolean m_failOnTimeout=true;
    /// FailMessage : Message displayed if the state is not found
    String m_failMessage="";
    /// ScriptReturnCode : Code returned to script log system
    String m_scriptReturnCode="Failure";
    /// IsReturnCodeGlobal : Whether the script return code has global scope
    boolean m_isReturnCodeGlobal=true;
    /// ResultMessage: Message displayed if the state is found
    String m_resultMessage="";
    /// ErrorType : Type category of the message displayed
    String m_errorType="";
    /// MainCategory : Main category of the message displayed
    String m_mainCategory="";
    /// ErrorCodeValue : value of error code for results database
    int m_errorCodeValue=0;
    /// SubCategory : Sub category of the message displayed
    String m_subCategory="";
    /// CheckPoint : This element is a checkpoint
    boolean m_isCheckPoint=true;
    /// Comment : Comment for this element
    String m_comment="";
    /// Helper object
    HelperWaitState m_helperWaitState = null;

    /** Constructor for WaitState
     * @param scriptElement Parent script element
     * @param parseXMLData Whether to take data from file
     */
    public WaitState(ScriptElement scriptElement,boolean parseXMLData)
    {
        super(scriptElement);
        /// Reads all required member data
        if (parseXMLData) {
            // Fields are read from the file only when requested. Otherwise the defaults above
            // apply: a 30.0 timeout that fails the element, return code "Failure" with global
            // scope, and checkpoint on.
            fromScriptElement();
        }
    }
    /** Does this element support children */
    public boolean supportsChildren() {return false;}
    /** Does this element support returning */
    public boolean supportsReturn() {return false;}
    /** Getter functions */
    /// Timeout : Timeout before this element fails
    public double getTimeout(){return m_timeout;}
    public void setTimeout(double newValue){m_timeout = newValue;}
    /// FailOnTimeout : Whether to fail if this element times out
    public boolean getFailOnTimeout(){return m_failOnTimeout;}
    public void setFailOnTimeout(boolean newValue){m_failOnTimeout = newValue;}
    /// FailMessage : Message displayed if failing due to timeout
    public String getFailMessage(){return m_failMessage;}
    public void setFailMessage(String newValue){m_failMessage = newValue;}
    /// ScriptReturnCode : Code returned to the log system
    public String getScriptReturnCode(){return m_scriptReturnCode;}
    public void setScriptReturnCode(String newValue){m_scriptReturnCode = newValue;}
    /// IsReturnCodeGlobal : Whether the return code has global scope
    public boolean getIsReturnCodeGlobal(){return m_isReturnCodeGlobal;}
    public void setIsReturnCodeGlobal(boolean newValue){m_isReturnCodeGlobal = newValue;}
    /// ResultMessage: Message displayed if found
    public String getResultMessage(){return m_resultMessage;}
    public void setResultMessage(String newValue){m_resultMessage = newValue;}
    /// ErrorType : Category of result
    public String getErrorType(){return m_errorType;}
    public void setErrorType(String newValue){m_errorType = newValue;}
    /// MainCategory : Main category of result
    public String getMainCategory(){return m_mainCategory;}
    public void setMainCategory(String newValue){m_mainCategory = newValue;}
    public int getErrorCodeValue(){return m_errorCodeValue;}
    public void setErrorCodeValue(int newValue){m_errorCodeValue = newValue;}
    /// SubCategory : Sub category of result
    public String getSubCategory(){return m_subCategory;}
    public void setSubCategory(String newValue){m_subCategory = newValue;}
    /// CheckPoint : Whether this element is a checkpoint
    public boolean getCheckPoint(){return (!isSnapshotDisabled() && m_isCheckPoint);}
    /**
     * Stores the raw flag. getCheckPoint still reports false while snapshots are disabled, and
     * toDataNode saves this raw flag.
     */
    public void setCheckPoint(boolean newValue){m_isCheckPoint=newValue;}
    /// Comment : Comment for this element
    public String getComment(){return m_comment;}
    public void setComment(String newValue){m_comment=newValue;}
    /// Helper
    public HelperWaitState getHelperWaitState(){return m_helperWaitState;}
    /**
     * Creates the helper on first use, so this never returns null, unlike getHelperWaitState.
     */
    public HelperWaitState getAlwaysHelperWaitState()
    {
        if (m_helperWaitState == null) {
            m_helperWaitState = new HelperWaitState();
        }
        return m_helperWaitState;
    }
    public void setHelperWaitState(HelperWaitState helper){m_helperWaitState=helper;}
    /** Checks if a variable is in use */
    public boolean containsVariable(String variable)
    {
        // The fail message, the result message and then the helper are searched. The first match
        // returns true, and the remaining sources are skipped.
        VariableUtil varUtil = new VariableUtil(m_failMessage);
        if (varUtil.contains(variable)) {
            return true;
        }
        varUtil = new VariableUtil(m_resultMessage);
        if (varUtil.contains(variable)) {
            return true;
        }
        if (m_helperWaitState != null) {
            if (m_helperWaitState.containsVariable(variable)) {
                return true;
            }
        }
        return false;
    }
    /** Renames a variable */
    public void renameVariable(String variable,String replace)
    {
        // Unlike containsVariable, this never stops early. Both messages and then the helper are
        // rewritten, so every occurrence in the element is renamed.
        VariableUtil varUtil = new VariableUtil(m_failMessage);
        m_failMessage = varUtil.rename(variable, replace);
        varUtil = new VariableUtil(m_resultMessage);
        m_resultMessage = varUtil.rename(variable, replace);
        if (m_helperWaitState != null) {
            m_helperWaitState.renameVariable(variable,replace);
        }
    }
    /** This element has no branches of it's own */
    public BranchObject[] getElementBranches() {return new BranchObject[0];}
    /** Converts to/from DataNode */
    public void fromDataNode(DataNode dataNode) {fromDataNode(dataNode,false);}
    public void fromDataNode(DataNode dataNode,boolean recursive)
    {
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");

        // Every field is overwritten from the node, including those missing from s_visibleFields
        // such as FailOnTimeout and ErrorCodeValue. The keys must stay identical to those written
        // in toDataNode.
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

        // An existing helper instance is reused and loaded in place. Without a helper child the
        // old one is dropped, so its settings do not outlive the load.
        DataNode helpHelperWaitState = dataNode.findChild("helper", "HelperWaitState");
        if (helpHelperWaitState != null) {
            getAlwaysHelperWaitState();
            m_helperWaitState.fromDataNode(helpHelperWaitState,recursive);
        } else {
            m_helperWaitState = null;
        }
    }
    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("command");
        // The node name carries the element type, WaitState; the field values are added by the
        // overload below.
        dataNode.setName("WaitState");
        return toDataNode(dataNode,recursive);
    }
    public DataNode toDataNode(DataNode dataNode,boolean recursive)
    {
        dataNode.putInt("ID",m_id);
        dataNode.put("desc",m_desc);
        dataNode.putInt("X",m_xPos);
        dataNode.putInt("Y",m_yPos);

        dataNode.putDouble("Timeout",m_timeout);
        dataNode.putBool("FailOnTimeout",m_failOnTimeout);
        dataNode.putString("FailMessage",m_failMessage);
        
        dataNode.putString("ScriptReturnCode",m_scriptReturnCode);
        dataNode.putBool("IsReturnCodeGlobal",m_isReturnCodeGlobal);
        dataNode.putString("ResultMessage",m_resultMessage);
        dataNode.putString("ErrorType", m_errorType);
        dataNode.putString("MainCategory", m_mainCategory);
        dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
        dataNode.putString("SubCategory", m_subCategory);
        
        // Saves the raw flag rather than getCheckPoint, so disabled snapshots do not overwrite the
        // stored choice.
        dataNode.putBool("CheckPoint",m_isCheckPoint);
        dataNode.putString("Comment",m_comment);

        // The helper child is written only when present; on reading, its absence sets the helper
        // back to null.
        if (m_helperWaitState != null) {
            dataNode.addChild(m_helperWaitState.toDataNode(recursive));
        }
        return dataNode;
    }
    /** Visible fields for parent class */
    public String[] getVisisbleFields(){return s_visibleFields;}
}
