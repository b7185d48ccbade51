/*
 * Reads a QoS policy XML document and holds its settings in fields that the getters expose. The
 * string-taking parse resets every field to an empty default, turns the XML into a DataNode tree
 * and passes it to the node-taking parse. That method reads only the first QoS node: its scalar
 * settings, one PolicyDetail per detail child built by readObject, transaction and transaction
 * group paths, and the selected error codes grouped by project and then category. The getters for
 * transaction names, policy details and error codes pass their field through
 * CollectionUtils.copySyncronous, while the group getter returns its list field directly.
 */
package com.mc.api.scheduler.codegen;

import com.mc.api.scheduler.PolicyDetail;
import com.mc.common.DataNode;
import com.mc.common.ParserException;
import com.mc.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the qos policy xml and generates the PolicyDetail list.
 * 
 *
 */
public class PolicyParser {
	private String qosDescription;
	private int executionFrequency;
	private int qosPriority;
	private String qosPolicyType;
	private ArrayList<PolicyDetail> policyDetails = new ArrayList<PolicyDetail>();
	private ArrayList<String> transactionNames = new ArrayList<String>();
	private ArrayList<String> transactionGroupNames = new ArrayList<String>();
    private boolean showOnlyErrorCategory = false;
	/**
	 * Maps project name to category name to the error code names listed in that category, in
	 * document order; duplicate names are kept.
	 */
	private Map<String, Map<String, List<String>>> errorCodes = new HashMap<String, Map<String, List<String>>>();
	private String filePath;

    /**
     * Unlike getTransactionGroupNames, this does not hand back the field itself but the result of
     * CollectionUtils.copySyncronous.
     */
    public List<String> getTransactionNames() {
        return CollectionUtils.copySyncronous(transactionNames);
    }



    /**
     * The given list becomes the field as is; a later parse(String) replaces it with a new empty
     * list rather than clearing it.
     */
    public void setTransactionNames(ArrayList<String> transactionNames) {
        this.transactionNames = transactionNames;
    }



    public ArrayList<String> getTransactionGroupNames() {
        return transactionGroupNames;
    }



    public void setTransactionGroupNames(ArrayList<String> transactionGroupNames) {
        this.transactionGroupNames = transactionGroupNames;
    }



    public Map<String, Map<String, List<String>>> getErrorCodes() {
        return CollectionUtils.copySyncronous(errorCodes);
    }



    public void setErrorCodes(Map<String, Map<String, List<String>>> errorCodes) {
        this.errorCodes = errorCodes;
    }






    public List<PolicyDetail> getPolicyDetails() {
		return CollectionUtils.copySyncronous(policyDetails);
	}


	public void setPolicyDetails(ArrayList<PolicyDetail> policyDetails) {
		this.policyDetails = policyDetails;
	}

	
	/**
	 * Parses the policy xml.
	 * @param content
	 * @throws ParserException
	 */
	public synchronized void parse(String content) throws ParserException {
		
        // The node-taking parse only appends to the lists and the map, so without this reset a
        // second document's entries would pile onto the first's.
        policyDetails = new ArrayList<PolicyDetail>();
        qosDescription = "";
        executionFrequency = 0;
        qosPriority = 0;
        qosPolicyType = "";
        filePath = "";
        transactionNames = new ArrayList<String>();
        transactionGroupNames = new ArrayList<String>();
        errorCodes = new HashMap<String, Map<String, List<String>>>();
        showOnlyErrorCategory = false;
        // Conversion runs after the reset, so if it fails the fields hold empty defaults rather
        // than the previous document's values.
        DataNode dataNode = DataNode.fromXML(content);
        parse(dataNode);
	}
	
	
	/**
	 * Parses the root node and builds the policy details object.
	 * @param rootNode
	 */
	public void parse(DataNode rootNode) {
        // Only the first QoS child is read; if there is none, every field keeps its current value.
        DataNode[] allNodes = rootNode.findChildren(PolicyGenerator.QOS_NODE_NAME);
        if (allNodes != null && allNodes.length > 0) {
            DataNode dataNode = allNodes[0];
            qosPriority = dataNode.getInt(PolicyGenerator.PRIORITY); 
            qosPolicyType = dataNode.get(PolicyGenerator.QOS_POLICY_TYPE);
            qosDescription = dataNode.get(PolicyGenerator.DESCRIPTION);
            executionFrequency = dataNode.getInt(PolicyGenerator.EXECUTION_FREQUENCY);
            showOnlyErrorCategory = dataNode.getBool(PolicyGenerator.ERROR_CODE_SHOW_ONLY_CATEGORY);
            
            DataNode[] dataNodes = dataNode.findChildren(PolicyGenerator.QOS_POLICY_DETAIL_NODE);
            if (dataNodes != null) {
                // Details are appended in the order their nodes appear under the QoS node.
                for (DataNode policyNode : dataNodes) {
                    PolicyDetail qosPolicyDetail = new PolicyDetail();
                    readObject(qosPolicyDetail, policyNode);
                    policyDetails.add(qosPolicyDetail);
                }
            }
            
            dataNodes = dataNode.findChildren(PolicyGenerator.TRANSACTION_QOS_POLICY);
            if (dataNodes != null) {
                for (DataNode transactionNode : dataNodes) {
                    // Transactions and transaction groups are both read from the same path-name
                    // attribute, and repeated paths are kept.
                    transactionNames.add(transactionNode.get(PolicyGenerator.TRANSACTION_PATH_NAME));
                }
            }
            
            dataNodes = dataNode.findChildren(PolicyGenerator.TRANSACTION_GROUP_QOS_POLICY);
            if (dataNodes != null) {
                for (DataNode transactionGroupNode : dataNodes) {
                    transactionGroupNames.add(transactionGroupNode.get(PolicyGenerator.TRANSACTION_PATH_NAME));
                }
            }
            
            dataNodes = dataNode.findChildren(PolicyGenerator.SELECTED_ERROR_CODES);
            if (dataNodes != null) {
                for (DataNode errorCodeNode : dataNodes) {
                    // Codes are grouped by project, then category. Example: nodes (P1, Net, E1),
                    // (P1, Net, E2) and (P2, Net, E3) give {P1: {Net: [E1, E2]}, P2: {Net: [E3]}}.
                    Map<String, List<String>> codes = null;
                    String projectName = errorCodeNode.get(PolicyGenerator.ERROR_CODE_PROJECT_NAME);
                    if (!errorCodes.containsKey(projectName)) {
                        codes = new HashMap<String, List<String>>();
                        errorCodes.put(projectName, codes);
                    } else {
                        codes = errorCodes.get(projectName);
                    }
                    
                    List<String> allErrorCodes = null;
                    String categoryName = errorCodeNode.get(PolicyGenerator.ERROR_CODE_CATEGORY);
                    if (!codes.containsKey(categoryName)) {
                        allErrorCodes = new ArrayList<String>();
                        codes.put(categoryName, allErrorCodes);
                    } else {
                        allErrorCodes = codes.get(categoryName);
                    }
                    
                    allErrorCodes.add(errorCodeNode.get(PolicyGenerator.ERROR_CODE_NAME));
                }
            }
        }
	}
	
	public String getQosDescription() {
		return qosDescription;
	}


	public void setQosDescription(String qosDescription) {
		this.qosDescription = qosDescription;
	}


	
	public int getExecutionFrequency() {
		return executionFrequency;
	}


	public void setExecutionFrequency(int executionFrequency) {
		this.executionFrequency = executionFrequency;
	}


	public int getQosPriority() {
		return qosPriority;
	}


	public void setQosPriority(int qosPriority) {
		this.qosPriority = qosPriority;
	}


	public String getQosPolicyType() {
		return qosPolicyType;
	}


	public void setQosPolicyType(String qosPolicyType) {
		this.qosPolicyType = qosPolicyType;
	}


    public boolean isShowOnlyErrorCategory() {
        return showOnlyErrorCategory;
    }



    public void setShowOnlyErrorCategory(boolean showOnlyErrorCategory) {
        this.showOnlyErrorCategory = showOnlyErrorCategory;
    }



    public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	
	

	/**
	 * Fills the given PolicyDetail from one detail node: three integer settings, plus the action
	 * name stored as the alert path.
	 */
	public void readObject(PolicyDetail policyDetail, DataNode dataNode) {
		policyDetail.setEscalationLevel(dataNode.getInt(PolicyGenerator.ESCALATION_LEVEL));
		policyDetail.setConditionRuns(dataNode.getInt(PolicyGenerator.QOS_CONDITION_RUNS));
		policyDetail.setTotalRuns(dataNode.getInt(PolicyGenerator.QOS_TOTAL_RUNS));
		policyDetail.setAlertPath(dataNode.get(PolicyGenerator.QOS_ACTION_NAME));
	}

}
