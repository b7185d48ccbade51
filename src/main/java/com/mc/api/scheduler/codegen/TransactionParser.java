/*
 * Reads the XML that TransactionGenerator writes back into transaction settings, and lets callers
 * set each value directly. parse(String) resets the fields to defaults, builds a DataNode tree
 * from the text and calls parse(DataNode), which reads each value from the path transaction/<key>.
 * Numeric values fall back to 0 when blank, while string values take whatever the lookup returns.
 * failGroup is never read from XML: parse(String) sets it to 0, and only setFailGroup changes it.
 */
package com.mc.api.scheduler.codegen;

import com.mc.common.DataNode;
import com.mc.common.ParserException;
import com.mc.common.util.StringUtil;
import com.mc.common.util.xml.DataNodeUtils;

public class TransactionParser {

    public static final String ROOT_NODE = "root";
    public static final String TRANSACTION_NODE = "transaction";
    public static final String TRANSACTION_TYPE = "type";
    public static final String TRANSACTION_THRESHOLD = "TransactionThreshold";
    public static final String TRANSACTION_PARAMETER_TYPE_ID = "TransactionParameterTypeID";
    public static final String TRANSACTION_THRESHOLD_CONDITION_ID = "TransactionThresholdConditionID";
    public static final String TRANSACTION_ERRORCODE = "TransactionErrorCode";
    /**
     * TransactionGenerator writes the description under this same constant and this parser reads
     * it, so both sides use one spelling.
     */
    public static final String TRANSACTION_ERROR_CODE_DESCRIPTION = "TRansactionErrorCodeDescription";

    /**
     * Not part of the XML. It changes only through the reset in parse(String) and through the
     * setter.
     */
    private int failGroup;
    private String transactionType = null;
    private int thresholdValue = 0;
    private String transactionParameterTypeID;
    private int thresholdConditionID;
    private int transactionErrorCode;
    private String transactionErrorCodeDesc;

    /**
     * Serializes string parses on this instance; the reset below runs before fromXML, so a
     * ParserException leaves only the defaults.
     */
    synchronized public void parse(final String content) throws ParserException {
        failGroup = 0;
        transactionType = null;
        thresholdValue = 0;
        // The strings are reset to "", but parse(DataNode) then overwrites them, and
        // transactionType, with the lookup result.
        transactionParameterTypeID = "";
        thresholdConditionID = 0;
        transactionErrorCode = 0;
        transactionErrorCodeDesc = "";

        DataNode dataNode = DataNode.fromXML(content);
        parse(dataNode);
        return;
    }

    /**
     * Called directly, it overwrites every field except failGroup, which keeps its previous value.
     */
    public void parse(DataNode dataNode) {
        transactionType = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_NODE, TRANSACTION_TYPE }));

        String aTreshold = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_NODE, TRANSACTION_THRESHOLD }));
        // A blank threshold gives 0. Otherwise Integer.parseInt must succeed: "250" gives 250, and
        // "25.0" throws NumberFormatException.
        thresholdValue = StringUtil.isBlank(aTreshold) ? 0 : Integer.parseInt(aTreshold);

        // Strings get no blank check, so the field holds exactly what DataNodeUtils.getValue
        // returns for the path.
        transactionParameterTypeID = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_NODE, TRANSACTION_PARAMETER_TYPE_ID }));

        String aThCondition = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_NODE, TRANSACTION_THRESHOLD_CONDITION_ID }));
        thresholdConditionID = StringUtil.isBlank(aThCondition) ? 0 : Integer.parseInt(aThCondition);

        String anErrorCode = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_NODE, TRANSACTION_ERRORCODE }));
        // The error code follows the same blank-to-0 rule as the threshold.
        transactionErrorCode = StringUtil.isBlank(anErrorCode) ? 0 : Integer.parseInt(anErrorCode);

        transactionErrorCodeDesc = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_NODE, TRANSACTION_ERROR_CODE_DESCRIPTION }));
    }

    /**
     * @return the failGroup
     */
    public int getFailGroup() {
        return failGroup;
    }

    /**
     * @param failGroup
     *            the failGroup to set
     */
    public void setFailGroup(int failGroup) {
        // The only way failGroup receives a non-zero value.
        this.failGroup = failGroup;
    }

    /**
     * @return the thresholdConditionID
     */
    public int getThresholdConditionID() {
        return thresholdConditionID;
    }

    /**
     * @param thresholdConditionID
     *            the thresholdConditionID to set
     */
    public void setThresholdConditionID(int thresholdConditionID) {
        // A value set here is replaced by the next parse, which reads this field again from XML.
        this.thresholdConditionID = thresholdConditionID;
    }

    /**
     * @return the transactionType
     */
    public String getTransactionType() {
        return transactionType;
    }

    /**
     * @param transactionType
     *            the transactionType to set
     */
    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * @return the thresholdValue
     */
    public int getThresholdValue() {
        return thresholdValue;
    }

    /**
     * @param thresholdValue
     *            the thresholdValue to set
     */
    public void setThresholdValue(int thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    /**
     * @return the transactionErrorCode
     */
    public int getTransactionErrorCode() {
        return transactionErrorCode;
    }

    /**
     * @param transactionErrorCode
     *            the transactionErrorCode to set
     */
    public void setTransactionErrorCode(int transactionErrorCode) {
        this.transactionErrorCode = transactionErrorCode;
    }

    /**
     * @return the transactionErrorCodeDesc
     */
    public String getTransactionErrorCodeDesc() {
        return transactionErrorCodeDesc;
    }

    /**
     * @param transactionErrorCodeDesc
     *            the transactionErrorCodeDesc to set
     */
    public void setTransactionErrorCodeDesc(String transactionErrorCodeDesc) {
        this.transactionErrorCodeDesc = transactionErrorCodeDesc;
    }

    /**
     * @return the transactionParameterTypeID
     */
    public String getTransactionParameterTypeID() {
        return transactionParameterTypeID;
    }

    /**
     * @param transactionParameterTypeID
     *            the transactionParameterTypeID to set
     */
    public void setTransactionParameterTypeID(String transactionParameterTypeID) {
        this.transactionParameterTypeID = transactionParameterTypeID;
    }

}
