package com.mc.script;

import com.mc.common.DataNode;
import com.mc.test.script.ScriptBranchComponent;

/**
 * This interface is implemented by any class that needs to be able to function
 * as a branch link. Branch links serve to relate one element link with another
 * in the same script. For example, a non assert element may have both "Success"
 * and "Fail" branches that it can follow.
 */
public interface IBranchLink {

	/**
	 * This method checks to see if this branch is a conditional branch. A conditional branch
	 * is a branch that may or may not be traversed, depending on certain criteria.
	 * 
	 * @return true if this branch is conditional, and false otherwise.
	 */
	public boolean getIsConditional();
	
	/**
	 * This method returns the underlying script branch this link wraps.
	 * @return The underlying script branch this link wraps.
	 */
	public ScriptBranchComponent getScriptBranch();
	
	/**
	 * This method returns the value of this branch link expressed in an XML-compatible form.
	 * @return This branch link expressed in an XML-compatible form.
	 */
	public DataNode toDataNode();
	
	/**
	 * This method returns the head of the chain this branch links to.
	 * @return The head of the chain this branch links to.
	 */
	public IElementLink getRootChild();
}
