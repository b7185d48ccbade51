/*
 * Loads policy definitions from XML and exposes their error codes, transaction filters, escalation
 * details, type and priority. A static PolicyManager reads nodes named by
 * PolicyGenerator.QOS_NODE_NAME and builds each Policy. Its constructor passes the node to a
 * PolicyParser, and the getters then read from that parser. getAll collects every policy a project
 * can see by scanning its two policy folders and then repeating the scan for each dependency.
 */
package com.mc.api.scheduler;

import com.mc.api.common.IScriptingXMLObjectBase;
import com.mc.api.common.XMLBackedObjectBase;
import com.mc.api.common.XMLManagerBase;
import com.mc.api.common.exception.NoSuchResourceException;
import com.mc.api.project.Project;
import com.mc.api.scheduler.codegen.PolicyGenerator;
import com.mc.api.scheduler.codegen.PolicyParser;
import com.mc.common.DataNode;
import com.mc.common.util.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Policy extends XMLBackedObjectBase implements IScriptingXMLObjectBase {
    private static final class PolicyManager extends XMLManagerBase<Policy> {
        private PolicyManager() {
            super(Policy.class);
        }

        @Override
        protected Policy buildObject(String filePath, DataNode dataNode) {
            return fromDataNode(filePath, dataNode);
        }

        /**
         * Declaring factoryAll again here, with the base behaviour, makes the protected method
         * callable from Policy.getAll. Policy is in this package but is not a subclass of the
         * manager.
         */
        @Override
        protected Collection<Policy> factoryAll(String rootPath) {
            return super.factoryAll(rootPath);
        }

        @Override
        protected String getNodeName() {
            return PolicyGenerator.QOS_NODE_NAME;
        }
    }

    public static Collection<Policy> getAll(Project project) {
        // A null project gets this empty set.
        Collection<Policy> allPolicies = Collections.emptySet();
        if (project != null) {
            //get all Policies for monitor schedules
            String monitorBasePath = project.getContentPath() + "/" + "monitor policies";

            allPolicies = manager.factoryAll(monitorBasePath);

            //get all Policies for transaction schedules
            String transactionBasePath = project.getContentPath() + "/" + "transaction policies";

            // The collection returned for the monitor folder is extended in place, so the
            // manager's factoryAll must return a modifiable collection.
            allPolicies.addAll(manager.factoryAll(transactionBasePath));

            //do the same for all dependent projects
            for (Project dependency : project.getDependencies()) {
                // Each dependency is scanned the same way, including its own dependencies in turn.
                // For a project P with dependency D, D's policies are added after P's monitor and
                // transaction policies.
                allPolicies.addAll(getAll(dependency));
            }
        }
        return allPolicies;
    }

    public static Policy get(String path) throws NoSuchResourceException {
        return manager.factory(path);
    }

    private static final PolicyManager manager = new PolicyManager();
    private final PolicyParser parser = new PolicyParser();

    private static Policy fromDataNode(String filePath, DataNode dataNode) {
        return new Policy(filePath, dataNode);
    }

    private Policy(String filePath, DataNode dataNode) {
        super(manager, filePath, dataNode);
        parser.parse(dataNode);
    }

    public Map<String, Map<String, List<String>>> getErrorCodes() {
        return CollectionUtils.copySyncronous(parser.getErrorCodes());
    }

    public Map<String, Map<String, List<String>>> getErrorCategories() {
        return CollectionUtils.copySyncronous(parser.getErrorCodes());
    }

    public Collection<String> getTransactions() {
        return CollectionUtils.copySyncronous(parser.getTransactionNames());
    }

    public Collection<String> getTransactionGroups() {
        return CollectionUtils.copySyncronous(parser.getTransactionGroupNames());
    }

    public String getPolicyDescription() {
        return parser.getQosDescription();
    }

    public Collection<PolicyDetail> getPolicyDetail() {
        return parser.getPolicyDetails();
    }

    public long getOverriddenFrequency() {
        return parser.getExecutionFrequency();
    }

    public String getPolicyType() {
        return parser.getQosPolicyType();
    }

    public int getPolicyPriority() {
        return parser.getQosPriority();
    }

    public boolean useCategory() {
        return parser.isShowOnlyErrorCategory();
    }

    /**
     * A policy with no parsed error codes counts as Transaction; one or more error codes make it
     * Success Rate.
     */
    public String getType() {
        if (parser.getErrorCodes().isEmpty())
            return "Transaction";
        else
            return "Success Rate";
    }

}
