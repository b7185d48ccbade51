/*
 * Builds the XML text for a single transaction. generate places the threshold, parameter type ID,
 * threshold condition ID, type, error code and description under a transaction node inside a root
 * node. It uses the key constants that TransactionParser reads, so TransactionParser can read the
 * output back.
 */
package com.mc.api.scheduler.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.common.DataNode;

public class TransactionGenerator extends GeneratorBase {

    private final int thresholdValue;
    private final String type;
    private final String transactionParameterTypeID;
    private final int thresholdConditionID;
    private final String transactionErrorCodeDesc;
    private final int transactionErrorCode;
    /**
     * Stored for subclasses and callers in this package, but generate does not write it.
     */
    protected final int failGroup;

    public TransactionGenerator(AFSDirectory folder, String fileName, int failGroup, String transactionType,
            int thresholdValue, String transactionParameterID, int thresholdConditionID, int errorCode, String desc) {
        // The output name is fileName plus ".xml", so "login" becomes "login.xml". The second
        // argument passed here is null, while TransactionGroupGenerator passes the file name.
        super(folder, null, fileName + ".xml");
        this.thresholdConditionID = thresholdConditionID;
        this.failGroup = failGroup;
        this.type = transactionType;
        this.thresholdValue = thresholdValue;
        this.transactionParameterTypeID = transactionParameterID;
        this.transactionErrorCode = errorCode;
        this.transactionErrorCodeDesc = desc;

    }

    @Override
    public String generate() throws GeneratorException {
        DataNode rootNode = new DataNode(TransactionParser.ROOT_NODE);
        DataNode transactionNode = new DataNode(TransactionParser.TRANSACTION_NODE);

        transactionNode.putInt(TransactionParser.TRANSACTION_THRESHOLD, thresholdValue);
        transactionNode.putString(TransactionParser.TRANSACTION_PARAMETER_TYPE_ID, transactionParameterTypeID);
        transactionNode.putInt(TransactionParser.TRANSACTION_THRESHOLD_CONDITION_ID, thresholdConditionID);
        transactionNode.putString(TransactionParser.TRANSACTION_TYPE, type);

        transactionNode.putInt(TransactionParser.TRANSACTION_ERRORCODE, transactionErrorCode);
        transactionNode.putString(TransactionParser.TRANSACTION_ERROR_CODE_DESCRIPTION, transactionErrorCodeDesc);

        // Making the transaction node the root's child gives the transaction/<key> paths that
        // TransactionParser looks up.
        rootNode.addChild(transactionNode);

        String str = rootNode.toXML();
        return str;
    }
}
