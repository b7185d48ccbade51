package com.mc.script;

import com.mc.common.DataNode;
import com.mc.test.script.ScriptBranchComponent;
import com.mc.test.script.ScriptComponent;

/**
 * This interface is implemented by any class that supports the standard element link functionality.
 * An element link is essentially a wrapper around the underlying script component, so this class
 * is used to determine the layout of the component in a meaningful way within a script. That is,
 * while positioning information might be stored within the underlying script component, it doesn't
 * mean much without understanding the relationship between that component and the element links
 * that wrap the script. This interface exposes the operations whereby the position information
 * is used to organize the layout of the script.
 */
public interface IElementLink extends Comparable {
	
	/**
	 * This method does any necessary cleanup to allow this element link to be garbage collected.
	 */
	public void cleanup();
	
	/**
	 * This method returns the underlying script element wrapped by this element link.
	 * @return The underlying script element wrapped by this element link.
	 */
	public ScriptComponent getScriptElement();
	
	/**
	 * This method returns the slot index associated with the given element link.
	 * A slot index is an arbitrary number assigned to a particular element link that
	 * is unique within a single branch. Slot indices are simply used to keep track
	 * of the index of a given element link within a branch relative to other element links.
	 * @return The slot index associated with the given element link.
	 */
	public int getSlotIndex();
	
	/**
	 * This method returns the sort index value of this element link. A sort index is simply
	 * a value assigned to an element link used to determine that links order relative to other nodes
	 * when sorting.
	 * @return The sort index value of this element link.
	 */
	public int getSortIndex();
	
	/**
	 * This method sets the sort index value of this element link. A sort index is simply
	 * a value assigned to an element link used to determine that links order relative to other nodes
	 * when sorting.
	 * @param sortIndex The sort index value of this element link.
	 */
	public void setSortIndex(int sortIndex);
	
	/**
	 * This method returns the x position of this element link.
	 * @return The x position of this element link.
	 */
	public int getXPos();
	
	/**
	 * This method sets the x position of this element link.
	 * @param xPos The x position of this element link.
	 */
	public void setXPos(int xPos);

	/**
	 * This method returns the y position of this element link.
	 * @return The y position of this element link.
	 */
	public int getYPos();
	
	/**
	 * This method sets the y position of this element link.
	 * @param yPos The y position of this element link.
	 */
	public void setYPos(int yPos);
	
	/**
	 * This method keeps track of whether or not this element link has been traversed. An element
	 * link is marked as being traversed when a parser starts to iterate over the element links
	 * making up a given script. The traversal state helps us know when we are problem links.
	 * @param traversed true if this element link has been traversed, and false otherwise.
	 */
	public void setTraversed(boolean traversed);
	
	/**
	 * This method checks to see whether or not this element link has been traversed. An element
	 * link is marked as being traversed when a parser starts to iterate over the element links
	 * making up a given script. The traversal state helps us know when we are problem links.
	 * @return true if this element link has been traversed, and false otherwise.
	 */
	public boolean getTraversed();
	
	/**
	 * This method keeps track of whether or not this element link is in the process of being added
	 * to a script. During an add, it's possible to have both a nested link and a next link, but during
	 * automated scripting, only a next link (or a nested link) is desired. By keeping track of whether
	 * or not we are in the middle of an add, we can easily prevent the automated linking from taking place.
	 * @param addInProgress true if this element link is in the process of being added, and false otherwise.
	 */
	public void setAddInProgress(boolean addInProgress);
	
	/**
	 * This method checks to see whether or not this element link is in the process of being added
	 * to a script. During an add, it's possible to have both a nested link and a next link, but during
	 * automated scripting, only a next link (or a nested link) is desired. By keeping track of whether
	 * or not we are in the middle of an add, we can easily prevent the automated linking from taking place.
	 * @return true if this element link is in the process of being added, and false otherwise.
	 */
	public boolean getAddInProgress();
	
	/**
	 * This method sets the flag indicating whether or not the underlying script element has a valid
	 * return link. If a script element supports return links, but doesn't have one, it will not be considered
	 * valid and will cause some nodes to be skipped.
	 * @param validReturn true if the underlying script element has a valid return link, and false otherwise.
	 */
	public void setValidReturn(boolean validReturn);
	
	/**
	 * This method checks to see whether or not the underlying script element has a valid
	 * return link. If a script element supports return links, but doesn't have one, it will not be considered
	 * valid and will cause some nodes to be skipped.
	 * @return true if the underlying script element has a valid return link, and false otherwise.
	 */
	public boolean getValidReturn();
	
	/**
	 * This method sets the previous link associated with this element link.
	 * @param previousLink The previous link associated with this element link.
	 */
	public void setPreviousLink(IElementLink previousLink);
	
	/**
	 * This method returns the previous link associated with this element link.
	 * @return The previous link associated with this element link.
	 */
	public IElementLink getPreviousLink();
	
	/**
	 * This method sets the next link associated with this element link.
	 * @param nextLink The next link associated with this element link.
	 */
	public void setNextLink(IElementLink nextLink);
	
	/**
	 * This method returns the next link associated with this element link.
	 * @return The next link associated with this element link.
	 */
	public IElementLink getNextLink();
	
	/**
	 * This method sets the return link associated with this element link.
	 * @param returnLink The return link associated with this element link.
	 */
	public void setReturnLink(IElementLink returnLink);
	
	/**
	 * This method returns the return link associated with this element link.
	 * @return The return link associated with this element link.
	 */
	public IElementLink getReturnLink();
	
	/**
	 * This method sets the branch name associated with this element link.
	 * @param branchName The branch name associated with this element link.
	 */
	public void setBranchName(String branchName);
	
	/**
	 * This method returns the branch name associated with this element link.
	 * @return The branch name associated with this element link.
	 */
	public String getBranchName();
	
	/**
	 * This method checks to see whether or not this element link supports a return link.
	 * Many types of element links do not need to return to a parent node, so it is important
	 * to understand if this type of behavior is allowed or not.
	 * @return true if this element link supports a return link, and false otherwise.
	 */
	public boolean supportsReturn();
	
	/**
	 * This method checks to see whether or not this element link supports nested links. This feature
	 * is generally used in conjunction with nested containers.
	 * @return true if this element link supports nested links, and false otherwise.
	 */
	public boolean supportsChildren();
	
	/**
	 * This method sets the nested link associated with this element link.
	 * @param nestedLink The nested link associated with this element link.
	 */
	public void setNestedLink(IElementLink nestedLink);
	
	/**
	 * This method returns the nested link associated with this element link.
	 * @return The nested link associated with this element link.
	 */
	public IElementLink getNestedLink();
	
	/**
	 * This method sets the parent link associated with this element link.
	 * @param parentLink The parent link associated with this element link.
	 */
	public void setParentLink(IElementLink parentLink);
	
	/**
	 * This method returns the parent link associated with this element link.
	 * @return The parent link associated with this element link.
	 */
	public IElementLink getParentLink();
	
	/**
	 * This method sets the next parallel or sibling link associated with this element link.
	 * @param nextSiblingLink The next parallel or sibling link associated with this element link.
	 */
	public void setNextSiblingLink(IElementLink nextSiblingLink);
	
	/**
	 * This method returns the next parallel or sibling link associated with this element link.
	 * @return The next parallel or sibling link associated with this element link.
	 */
	public IElementLink getNextSiblingLink();
	
	/**
	 * This method sets the previous parallel or sibling link associated with this element link.
	 * @param previousSiblingLink The previous parallel or sibling link associated with this element link.
	 */
	public void setPreviousSiblingLink(IElementLink previousSiblingLink);
	
	/**
	 * This method returns the previous parallel or sibling link associated with this element link.
	 * @return The previous parallel or sibling link associated with this element link.
	 */
	public IElementLink getPreviousSiblingLink();
	
	/**
	 * This method sets the maximum x extent of this element link, which is useful for purpose of
	 * drawing the script.
	 * @param maxXExtent The maximum x extent of this element link.
	 */
	public void setMaxXExtent(int maxXExtent);
	
	/**
	 * This method returns the maximum x extent of this element link, which is useful for purpose of
	 * drawing the script.
	 * @return The maximum x extent of this element link.
	 */
	public int getMaxXExtent();
	
	/**
	 * This method sets the maximum y extent of this element link, which is useful for purpose of
	 * drawing the script.
	 * @param maxYExtent The maximum y extent of this element link.
	 */
	public void setMaxYExtent(int maxYExtent);
	
	/**
	 * This method returns the maximum y extent of this element link, which is useful for purpose of
	 * drawing the script.
	 * @return The maximum y extent of this element link.
	 */
	public int getMaxYExtent();
	
	/**
	 * This method returns an array of branch links that this element link has.
	 * @return An array of branch links that this element link has.
	 */
	public IBranchLink[] getElementBranches();
	
	/**
	 * This method returns the value of this element link expressed in an XML-compatible form.
	 * @return This element link expressed in an XML-compatible form.
	 */
	public DataNode toDataNode();
	
	/**
	 * This method sets the underlying scriptbranch with this link
	 * @param branch The underlying branch associated with this element link.
	 */
	 public void setBranch(ScriptBranchComponent branch);
	 
	 /**
	  * This method returns the underlying branch associated with this element
	  * @return The underlying branch associated with this element link.
	  */
	 public ScriptBranchComponent getBranch();
	 
	 
	 /**
	  * This method takes a index and sets the trversal index of this element link 
	  * @param traversalIndex The traversal index of this element link.
	  */
	 public void setTraversalIndex(int traversalIndex);
	 
	 /**
	  * This method returns the traversal index of this element link
	  * @return The traversal index of this element link.
	  */
	 public int getTraversalIndex();

}
