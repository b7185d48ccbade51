package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.webtest.action.NodeAction;
import com.mc.webtest.action.NodeActionFactory;
import com.mc.webtest.action.NodeActionTypeEnum;
import com.mc.webtest.action.form.FormValuesAction;
import com.mc.webtest.action.wait.WaitAction;
import com.mc.webtest.action.wait.WaitActionTypeEnum;
import com.mc.webtest.operation.Operation;
import com.mc.webtest.operation.OperationFactory;
import com.mc.webtest.query.filter.NodeFilter;
import com.mc.webtest.query.filter.NodeFilterFactory;
import com.mc.webtest.query.filter.NodeFilterTypeEnum;
import com.mc.webtest.query.selector.NodeSelector;
import com.mc.webtest.query.selector.NodeSelectorFactory;
import com.mc.webtest.query.selector.NodeSelectorTypeEnum;

import java.util.Map;

/**
 * Thin wrapper over the webtest factories. Every method builds a new object and nothing is stored
 * on the helper, so resetToDefault has nothing to clear.
 */
public class WebtestHelper extends HelperBase {

	
	/**
	 * Reset this helper to its default state.  Please note that there
	 * is no default state for the webtest helper.
	 */
	@Override
	public void resetToDefault() {
		
	}

	/**
	 * Builds an operation for an action that takes no parameter, such as a click. The timeout is
	 * passed to the factory unchanged.
	 */
	public Operation createOperation(NodeSelectorTypeEnum nodeSelectorType, String nodeSelectorParam, 
			NodeActionTypeEnum nodeActionType, int timeout) {
		
		NodeSelector nodeSelector = createNodeSelector(nodeSelectorType, nodeSelectorParam);
		NodeAction nodeAction = createNodeAction(nodeActionType); 
		
		Operation op = OperationFactory.newInstance(nodeSelector, nodeAction, timeout);
		return op;
	}
	
	/**
	 * creates an operation to do an action which requires a param - such as set value or append value
	 * @param nodeSelectorType
	 * @param nodeSelectorParam
	 * @param nodeActionType
	 * @param nodeActionParam
	 * @param timeout
	 * @return the op
	 */
	public Operation createOperation(NodeSelectorTypeEnum nodeSelectorType, String nodeSelectorParam, 
			NodeActionTypeEnum nodeActionType, String nodeActionParam, int timeout) {
		
		NodeSelector nodeSelector = createNodeSelector(nodeSelectorType, nodeSelectorParam);
		NodeAction nodeAction = createNodeAction(nodeActionType, nodeActionParam); 
		
		Operation op = OperationFactory.newInstance(nodeSelector, nodeAction, timeout);
		return op;
	}
	
	/**
	 * Same as the first overload, but a filter built from nodeFilterType and nodeFilterParam is
	 * passed to the factory between the selector and the action.
	 */
	public Operation createOperation(NodeSelectorTypeEnum nodeSelectorType, String nodeSelectorParam, 
			NodeFilterTypeEnum nodeFilterType, String nodeFilterParam, NodeActionTypeEnum nodeActionType, int timeout) {
		
		NodeSelector nodeSelector = createNodeSelector(nodeSelectorType, nodeSelectorParam);
		NodeFilter nodeFilter = createNodeFilter(nodeFilterType, nodeFilterParam); 
		NodeAction nodeAction = createNodeAction(nodeActionType);
		
		Operation op = OperationFactory.newInstance(nodeSelector, nodeFilter, nodeAction, timeout);
		return op;
	}	
		
	/**
	 * These overloads take ready-built parts, so a caller can configure a selector, filter or
	 * action before wrapping it.
	 */
	public Operation createOperation(NodeSelector nodeSelector, NodeAction nodeAction, int timeout) {
		return OperationFactory.newInstance(nodeSelector, nodeAction, timeout);
	}
	
	public Operation createOperation(NodeSelector nodeSelector, NodeFilter nodeFilter, NodeAction nodeAction, int timeout) {
		return OperationFactory.newInstance(nodeSelector, nodeFilter, nodeAction, timeout);
	}
	
	/**
	 * Single-value selectors pass null as the second value. Use the three-argument form for
	 * selector types that need two values.
	 */
	public NodeSelector createNodeSelector(NodeSelectorTypeEnum nodeSelectorType, String value) {
		return NodeSelectorFactory.newInstance(nodeSelectorType, value, null);
	}
	
	public NodeSelector createNodeSelector(NodeSelectorTypeEnum nodeSelectorType, String value, String secondValue) {
		return NodeSelectorFactory.newInstance(nodeSelectorType, value, secondValue);
	}
	
	public NodeFilter createNodeFilter(NodeFilterTypeEnum nodeFilterType, String nodeFilterParam) {
		return NodeFilterFactory.newInstance(nodeFilterType, nodeFilterParam);
	}

	public NodeFilter createNodeFilter(NodeFilterTypeEnum nodeFilterType, String field, String value) {
		return NodeFilterFactory.newInstance(nodeFilterType, field, value);
	}
	
	public NodeAction createNodeAction(NodeActionTypeEnum nodeActionType) {
		return NodeActionFactory.newInstance(nodeActionType);
	}
	
	public NodeAction createNodeAction(NodeActionTypeEnum nodeActionType, String param) {
		return NodeActionFactory.newInstance(nodeActionType, param);
	}

	/**
	 * creates a 'Form Fill' action whith a map of values to fill in a form
	 * @param parameters - map from name to value of parameter to be assigned
	 * @return a form fill action with those parameters
	 */
	public FormValuesAction createFormValuesAction(Map<String, Object> parameters) {
		return new FormValuesAction(parameters);
	}
	
	/**
	 * creates a 'Wait for page' action wait for page to be in a specified state
	 * @param waitActionType - the type of wait action
	 * @return a wait action of the given type
	 */
	public WaitAction createWaitAction(WaitActionTypeEnum waitActionType) {
		return new WaitAction(waitActionType);
	}
	
}
