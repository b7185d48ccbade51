/*
 * Reads a transaction group's XML back into four int settings and a list of transaction names.
 * parse(String) zeroes the ints, builds a DataNode tree from the text and calls parse(DataNode).
 * That method reads each setting under the transactionGroup node and collects the names of the
 * children at transactionGroup/Transactions. Getters return the values from the last parse.
 */
package com.mc.api.scheduler.codegen;

import com.mc.common.DataNode;
import com.mc.common.ParserException;
import com.mc.common.util.StringUtil;
import com.mc.common.util.xml.DataNodeUtils;

import java.util.ArrayList;

public class TransactionGroupParser {

    public static final String ROOT_NODE = "root";

    public static final String TRANSACTION_GROUP_NODE = "transactionGroup";

    public static final String TRANSACTION_GROUP_TYPE = "GROUP_TYPE";

    public static final String TRANSACTION_GROUP_SET_THRESHOLD = "TransactionGroupSetThreshold";

    public static final String TRANSACTION_GROUP_THRESHOLD = "TransactionGroupThreshold";

    public static final String TRANSACTION_GROUP_TRACK_PERFORFORMANCE = "TransactionGroupTrackPerformance";

    public static final String TRANSACTION_GROUP_CHILDREN = "Transactions";

    private int groupType;
    private int setThreshold = 0;
    private int threshold = 0;
    private int trackPerf = 0;
    /**
     * Replaced with a new list on every parse(DataNode) call, so a list obtained earlier from
     * getTransactions keeps the old names.
     */
    private ArrayList<String> transactions = new ArrayList<String>();

    synchronized public void parse(final String content) throws ParserException {
        groupType = 0;
        setThreshold = 0;
        threshold = 0;
        trackPerf = 0;
        DataNode dataNode = DataNode.fromXML(content);
        parse(dataNode);
        return;
    }

    /**
     * Not synchronized, unlike parse(String). Calling it directly skips the resets there, but it
     * assigns every field itself.
     */
    public void parse(DataNode dataNode) {
        String groupString = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_GROUP_NODE, TRANSACTION_GROUP_TYPE }));
        // Every numeric setting follows the same rule: blank gives 0, and anything else must be a
        // decimal int or parseInt throws NumberFormatException.
        groupType = StringUtil.isBlank(groupString) ? 0 : Integer.parseInt(groupString);

        String aSetThreshold = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_GROUP_NODE, TRANSACTION_GROUP_SET_THRESHOLD }));
        setThreshold = StringUtil.isBlank(aSetThreshold) ? 0 : Integer.parseInt(aSetThreshold);

        // The variable that held the set threshold text is reused for the plain threshold; only
        // the path differs.
        aSetThreshold = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_GROUP_NODE, TRANSACTION_GROUP_THRESHOLD }));
        threshold = StringUtil.isBlank(aSetThreshold) ? 0 : Integer.parseInt(aSetThreshold);

        String str = DataNodeUtils.getValue(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_GROUP_NODE, TRANSACTION_GROUP_TRACK_PERFORFORMANCE }));
        trackPerf = StringUtil.isBlank(str) ? 0 : Integer.parseInt(str);

        transactions = new ArrayList<String>();
        // Each child's element name, not its content, is taken as the transaction name.
        for (DataNode childTransactionNode : DataNodeUtils.getChildren(dataNode,
                DataNodeUtils.buildPath(new String[] { TRANSACTION_GROUP_NODE, TRANSACTION_GROUP_CHILDREN }))) {
            transactions.add(childTransactionNode.getName());
        }
    }

    /**
     * @return the groupType
     */
    public int getGroupType() {
        return groupType;
    }

    /**
     * @return the setThreshold
     */
    public int getSetThreshold() {
        return setThreshold;
    }

    /**
     * @return the threshold
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * @return the trackPerf
     */
    public int getTrackPerf() {
        return trackPerf;
    }

    /**
     * @return the transactions
     */
    public ArrayList<String> getTransactions() {
        // Returns the internal list itself, so changes a caller makes alter the parser's state
        // until the next parse.
        return transactions;
    }
}
