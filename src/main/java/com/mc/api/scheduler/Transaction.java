package com.mc.api.scheduler;

import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.XMLBackedObjectBase;
import com.mc.api.common.XMLManagerBase;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.scheduler.codegen.TransactionParser;
import com.mc.api.scheduler.evaluation.TimerAverage;
import com.mc.api.scheduler.evaluation.TimerOneTime;
import com.mc.api.scheduler.evaluation.TimerPage;
import com.mc.api.scheduler.evaluation.TimerSummation;
import com.mc.api.scheduler.evaluation.TransactionEvaluation;
import com.mc.common.DataNode;

/**
 * This class represents a transaction script.
 * 
 */
public class Transaction extends XMLBackedObjectBase implements IScriptingXMLObjectBase {
    /**
     * Get a transaction.
     * 
     * @param path path to the transaction
     * @return an instance of Transaction
     * @throws NoSuchResourceException if the file does not exist
     */
    public static Transaction get(String path) throws NoSuchResourceException {
        return manager.factory(path);
    }

    /**
     * Shared manager whose factory builds instances through the private constructor.
     */
    private static final XMLManagerBase<Transaction> manager = new XMLManagerBase<Transaction>(Transaction.class) {
        @Override
        protected Transaction buildObject(String filePath, DataNode dataNode) {
            return fromDataNode(filePath, dataNode);
        }
    };

    private static Transaction fromDataNode(String filePath, DataNode dataNode) {
        return new Transaction(filePath, dataNode);
    }

    private final TransactionParser parser = new TransactionParser();

    /**
     * Maps the parameter type ID to an evaluation by exact, case-sensitive match on "One", "Ave",
     * "Sum" or "Pag". Null or any other string throws IllegalArgumentException.
     */
    private static TransactionEvaluation createEvaluation(String path, String transactionParameter, int thresholdType,
            int thresholdValue) {
        if (transactionParameter == null) {
            throw new IllegalArgumentException("Transaction parameter is null");
        }

        if (transactionParameter.equals("One")) {
            return new TimerOneTime(path, thresholdType, thresholdValue);
        }

        if (transactionParameter.equals("Ave")) {
            return new TimerAverage(path, thresholdType, thresholdValue);
        }

        if (transactionParameter.equals("Sum")) {
            return new TimerSummation(path, thresholdType, thresholdValue);
        }

        if (transactionParameter.equals("Pag")) {
            return new TimerPage(path, thresholdType, thresholdValue);
        }

        throw new IllegalArgumentException("Unknown transaction parameter: " + transactionParameter);
    }

    /**
     * The parser field is set by its initialiser only after super returns. It is first usable
     * here, and every getter below reads what this parse stored.
     */
    private Transaction(String filePath, DataNode dataNode) {
        super(manager, filePath, dataNode);
        parser.parse(dataNode);
    }

    /**
     * Get the evaluation for this {@code Transaction}.
     * 
     * @return the evaluation
     */
    public TransactionEvaluation getEvaluation() {
        // The threshold is scaled by 1000 before the evaluation sees it, e.g. 5 becomes 5000. In
        // int arithmetic, a value above 2147483 wraps.
        return createEvaluation(getPath(), parser.getTransactionParameterTypeID(), parser.getThresholdConditionID(),
                parser.getThresholdValue() * 1000);
    }

    /**
     * Get the threshold value for this {@code Transaction}.
     * 
     * @return the threshold value
     */
    public int getTransactionThreshold() {
        // Unscaled value, unlike the one handed to the evaluation.
        return parser.getThresholdValue();
    }

    /**
     * Get the transaction error code for this {@code Transaction}.
     * 
     * @return the transaction error code.
     */
    public int getTransactionErrorCode() {
        return parser.getTransactionErrorCode();
    }

    /**
     * Get the transaction error description for this {@code Transaction}.
     * 
     * @return the transaction error code description.
     */
    public String getTransactionErrorCodeDesc() {
        return parser.getTransactionErrorCodeDesc();
    }

    /**
     * Get the Threshold condition value for this {@code Transaction}.
     * 
     * @return the threshold condition id
     */
    public int getThresholdConditionID() {
        return parser.getThresholdConditionID();
    }

    /**
     * Get the Transaction Parameter Type value for this {@code Transaction}.
     * 
     * @return the transaction parameter type, e.g. "One", "Ave", "Sum" or "Pag"
     */
    public String getTransactionParameterTypeID() {
        return parser.getTransactionParameterTypeID();
    }
}
