/*
 * Builds the XML text for a QoS policy from values captured in the constructor. generate creates a
 * root node with one QOSPolicy child holding the scalar settings. It then appends numbered
 * children for each policy detail (through writeObject) and for each associated monitor,
 * transaction and transaction group. Last comes one child per selected error code, found by
 * walking the nested project-to-category-to-codes map. Every list and the map are iterated
 * directly, so all must be non-null when generate is called.
 */
package com.mc.api.scheduler.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.scheduler.PolicyDetail;
import com.mc.common.DataNode;

import java.util.List;
import java.util.Map;

public class PolicyGenerator extends GeneratorBase {
    /**
     * The node and key names are public, non-final static fields assigned once in the static block
     * below. generate and writeObject read them at call time, so reassigning one changes the XML
     * produced by later calls.
     */
    public static String       QOS_NODE_NAME;
    public static String       DESCRIPTION;
    public static String       EXECUTION_FREQUENCY;
    public static String       PRIORITY;
    public static String       QOS_POLICY_TYPE;
    public static String       QOS_POLICY_DETAIL_NODE;
    public static String       ESCALATION_LEVEL;
    public static String       QOS_ACTION_NAME;
    public static String       QOS_CONDITION_RUNS;
    public static String       QOS_TOTAL_RUNS;
    public static String       MONITOR_QOS_POLICY;
    public static String       TRANSACTION_QOS_POLICY;
    public static String       TRANSACTION_GROUP_QOS_POLICY;
    public static String       MONITOR_PATH_NAME;
    public static String       TRANSACTION_PATH_NAME;
    public static String       TRANSACTION_GROUP_PATH_NAME;
    public static String       ERROR_CODE_NAME;
    public static String       SELECTED_ERROR_CODES;
    public static String       ERROR_CODE_CATEGORY;
    public static String       ERROR_CODE_PROJECT_NAME;
    public static String       ERROR_CODE_SHOW_ONLY_CATEGORY;

    static {
        QOS_NODE_NAME = "QOSPolicy";
        DESCRIPTION = "Description";
        EXECUTION_FREQUENCY = "ExecutionFrequency";
        PRIORITY = "Priority";
        QOS_POLICY_TYPE = "QOSPolicyType";

        // Keys for each numbered QOSPolicyDetail child, filled by writeObject.
        QOS_POLICY_DETAIL_NODE = "QOSPolicyDetail";
        ESCALATION_LEVEL = "EscalationLevel";
        QOS_ACTION_NAME = "QOSActionName";
        QOS_CONDITION_RUNS = "ConditionRuns";
        QOS_TOTAL_RUNS = "TotalRuns";

        // Child node names for associated monitors, transactions and transaction groups, followed
        // by the key each child uses for its path.
        MONITOR_QOS_POLICY = "Monitor";
        TRANSACTION_QOS_POLICY = "Transactions";
        TRANSACTION_GROUP_QOS_POLICY = "TransactionGroups";
        MONITOR_PATH_NAME = "MonitorPath";
        TRANSACTION_PATH_NAME = "TransactionPath";
        TRANSACTION_GROUP_PATH_NAME = "TransactionGroupPath";

        // Keys for each numbered ErrorCodes child, plus the flag stored directly on QOSPolicy.
        ERROR_CODE_NAME = "ErrorCodeName";
        SELECTED_ERROR_CODES = "ErrorCodes";
        ERROR_CODE_CATEGORY = "ParentCategory";
        ERROR_CODE_PROJECT_NAME = "ProjectName";
        ERROR_CODE_SHOW_ONLY_CATEGORY = "ShowErrorCategories";
    }

    private final String                                 qosDescription;
    private final int                                    executionFrequency;
    private final int                                    qosPriority;
    private final String                                 qosPolicyType;
    private final boolean                                showErrorCategory;
    private final List<PolicyDetail>                     policyDetails;
    private final List<String>                           associatedMonitorNames;
    private final List<String>                           associatedTransactionNames;
    private final List<String>                           associatedTransactionGroupNames;
    /**
     * Nested as project name, then category, then the list of error codes in that category.
     */
    private final Map<String, Map<String, List<String>>> selectedErrorCodes;

    /**
     * Creates a generator for a DataNode
     * 
     * @param folder the directory for the XML file
     * @param fileName the file name for the XML file
     */
    public PolicyGenerator(AFSDirectory folder, String fileName, String desc, int executionFrequency, int qosPriority,
            int projectID, String qosPolicyType, List<PolicyDetail> policies, List<String> associatedMonitorNames,
            List<String> associatedTransactions, List<String> associatedTransactionGroupNames,
            Map<String, Map<String, List<String>>> errorCodes, boolean showErrorCategory) {

        // The file name is given without extension, so "policyA" becomes "policyA.xml".
        super(folder, null, fileName + ".xml");
        // All collections are kept as the references passed in, so changes the caller makes before
        // generate runs show up in the output.
        this.selectedErrorCodes = errorCodes;
        this.qosDescription = desc;
        this.executionFrequency = executionFrequency;
        this.qosPriority = qosPriority;
        this.qosPolicyType = qosPolicyType;
        this.policyDetails = policies;
        this.associatedMonitorNames = associatedMonitorNames;
        this.associatedTransactionNames = associatedTransactions;
        this.associatedTransactionGroupNames = associatedTransactionGroupNames;
        this.showErrorCategory = showErrorCategory;
    }

    @Override
    public String generate() {
        DataNode rootNode = new DataNode("root");

        DataNode dataNode = new DataNode(QOS_NODE_NAME);
        rootNode.addChild(dataNode);

        // Scalar settings go on QOSPolicy itself, before any child nodes are added.
        dataNode.putInt(PRIORITY, qosPriority);
        dataNode.put(QOS_POLICY_TYPE, qosPolicyType);
        dataNode.put(DESCRIPTION, qosDescription);
        dataNode.putInt(EXECUTION_FREQUENCY, executionFrequency);
        dataNode.putBool(ERROR_CODE_SHOW_ONLY_CATEGORY, showErrorCategory);

        // Save the Policy Details
        int i = 0;
        // Children are numbered from 1 in list order because i is incremented before use, so three
        // details give QOSPolicyDetail 1, 2 and 3.
        for (PolicyDetail policyDetail : policyDetails) {
            i = i + 1;
            DataNode policyDetailNode = new DataNode(QOS_POLICY_DETAIL_NODE, Integer.toString(i));
            writeObject(policyDetail, policyDetailNode);
            dataNode.addChild(policyDetailNode);
        }

        // Save the monitor names for the system policies
        i = 0;
        // Each list restarts the counter, so monitor, transaction and transaction group children
        // each have their own numbering starting at 1.
        for (String monitorName : associatedMonitorNames) {
            i = i + 1;
            DataNode monitorNode = new DataNode(MONITOR_QOS_POLICY, Integer.toString(i));
            monitorNode.put(MONITOR_PATH_NAME, monitorName);
            dataNode.addChild(monitorNode);
        }

        // Save the transaction names for the system policies.
        i = 0;
        for (String transactionName : associatedTransactionNames) {
            i = i + 1;
            DataNode transactionNode = new DataNode(TRANSACTION_QOS_POLICY, Integer.toString(i));
            transactionNode.put(TRANSACTION_PATH_NAME, transactionName);
            dataNode.addChild(transactionNode);
        }

        // Save the transaction group names for the systems policies.
        i = 0;
        for (String transactionGroupName : associatedTransactionGroupNames) {
            i = i + 1;
            DataNode transactionGroupNode = new DataNode(TRANSACTION_GROUP_QOS_POLICY, Integer.toString(i));
            transactionGroupNode.put(TRANSACTION_PATH_NAME, transactionGroupName);
            dataNode.addChild(transactionGroupNode);
        }

        // Save the selected error codes for the system policies.
        i = 1;
        // Iterate over the project names
        for (String projectName : selectedErrorCodes.keySet()) {
            // A project whose category map is null is skipped, but a category's code list is
            // iterated directly and must not be null.
            if (selectedErrorCodes.get(projectName) != null) {
                // Iterate over the grouping categories
                for (String errorCategory : selectedErrorCodes.get(projectName).keySet()) {
                    // Iterate over the error codes for each category
                    for (String errorCode : selectedErrorCodes.get(projectName).get(errorCategory)) {
                        // The counter starts at 1 and is post-incremented, so numbering runs on
                        // across all projects and categories in map iteration order: project A
                        // with codes c1, c2 and project B with c3 give ErrorCodes 1, 2 and 3.
                        DataNode errorCodeNode = new DataNode(SELECTED_ERROR_CODES, Integer.toString(i++));
                        errorCodeNode.put(ERROR_CODE_PROJECT_NAME, projectName);
                        errorCodeNode.put(ERROR_CODE_CATEGORY, errorCategory);
                        errorCodeNode.put(ERROR_CODE_NAME, errorCode);
                        dataNode.addChild(errorCodeNode);
                    }
                }
            }
        }

        // Only rootNode is serialized; dataNode reaches the output because it was attached as its
        // child first.
        return rootNode.toXML();
    }

    /**
     * Writes the data for the supplied {@code PolicyDetail} into the supplied {@code DataNode}.
     * 
     * @param qosPolicyDetail data to write
     * @param dataNode target to write into
     * @return the supplied DataNode
     */
    public DataNode writeObject(PolicyDetail qosPolicyDetail, DataNode dataNode) {
        // Writes four entries into the given node and returns that same node, so the caller
        // decides its name and number.
        dataNode.putInt(ESCALATION_LEVEL, qosPolicyDetail.getEscalationLevel());
        dataNode.putInt(QOS_CONDITION_RUNS, qosPolicyDetail.getConditionRuns());
        dataNode.putInt(QOS_TOTAL_RUNS, qosPolicyDetail.getTotalRuns());
        dataNode.put(QOS_ACTION_NAME, qosPolicyDetail.getAlertPath());
        return dataNode;
    }
}
