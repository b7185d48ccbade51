/*
 * Turns a set of script elements, each with an X column and Y row, into a linked graph. Next and
 * previous links run down a column, nested links go from a branching node to the head of each
 * branch, sibling links join the branch heads of one parent, and return links say where a finished
 * branch goes on. A full link clears old nodes, wraps each element through the factory, chooses
 * the start node and then links by position. The editing methods change links directly, then
 * recompute positions from the links with updateXYPositions and rebuild nesting and the linked
 * sets with linkNestedNodes. Several walks rely on m_allNodes staying sorted by row with current
 * sort indexes and a matching m_allNodesSize.
 */
package com.mc.script;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.slotconfig.SlotConfig;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptElement;
import com.mc.script.comparator.IElementLinkYComparator;
import com.mc.test.script.ScriptBranchComponent;
import com.mc.test.script.ScriptComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

public class ScriptLink {
	
	/**
	 * Script command IDs that createElementLists compares against, to put each node reached from
	 * the start node into one of the four per-type sets.
	 */
	private final static String s_LINKXY_MACRO = "Macro";
	private final static String s_LINKXY_SCRIPTCALL = "ScriptCall";
	private final static String s_LINKXY_LINK = "Link";
	private static final String s_LINKXY_TOGGLETRANSACTION = "ToggleTransaction";
	
	/**
	 * Initial capacity of m_allNodes only; the list still grows past it.
	 */
	private static final int s_DEFAULT_SIZE = 200;
	/**
	 * Clamp bounds for the search window in findClosestNode, which indexes the node map as [y][x].
	 */
	private static final int NODE_MAP_WIDTH = 500;	// Limit to 500 wide scripts
	private static final int NODE_MAP_HEIGHT = 1000;  // Limit to 1000 tall scripts
	
	/**
	 * Set by linkScript(Script). While it is non-null, buildScriptElements reads elements from it
	 * and ignores m_dataNodes.
	 */
	protected Script m_script = null;
	
	/**
	 * Wraps each ScriptComponent in an IElementLink, and in freeResources decides whether an
	 * element's link may be cleaned up.
	 */
	protected IElementLinkFactory m_elementFactory = null;;
	
	/**
	 * The leftmost node on row 0, as chosen by updateStartNode. The nesting, return and position
	 * walks all begin here.
	 */
	protected IElementLink m_startNode = null;
	
	/**
	 * Every node, kept in the order given by m_elementLinkYComparator. After sortElementsByY, each
	 * node's sort index equals its position here, and findAnyNode depends on that.
	 */
	protected ArrayList<IElementLink> m_allNodes = null;
	/**
	 * Cached size of m_allNodes. The loops in sortElementsByY, updateXYPositions and findAnyNode
	 * use it rather than the list size, so every add or remove updates it.
	 */
	protected int m_allNodesSize;
	
	/**
	 * Nodes reached by walking next links from the start node and its branches, filled by the
	 * return walks. The four sets below hold subsets of it, split by command ID in
	 * createElementLists.
	 */
	protected TreeSet<IElementLink> m_linkedNodes = null;
	protected TreeSet<IElementLink> m_linkedMacroNodes = null;
	protected TreeSet<IElementLink> m_linkedScriptCallNodes = null;
	protected TreeSet<IElementLink> m_linkedScriptLinkNodes = null;
	protected TreeSet<IElementLink> m_linkedScriptToggleTransactionNodes = null;;
	/**
	 * OR of SlotConfig.s_SLOTBITSET entries for the slot indexes 0 to 9 of linked nodes. Rebuilt
	 * by createElementLists.
	 */
	protected int m_linkedNodesBitset;
	
	/**
	 * One past the largest X of any node. It sizes the column table in linkPrevNext.
	 */
	protected int m_maxXExtent = 0;
	/**
	 * One past the largest Y of any node, set by updateNodeExtents.
	 */
	protected int m_maxYExtent = 0;
	/**
	 * Largest max X extent reached while walking from the start node. Walks over unreachable nodes
	 * do not change its saved value.
	 */
	protected int m_maxValidXExtent = 0;
	
	/**
	 * True when there are no nodes or no node on row 0.
	 */
	protected boolean m_startNodeMissing = false;
	/**
	 * Reset to true by freeResources and linkElementsFromXY. Set to false only when
	 * linkElementsFromXY catches an exception.
	 */
	protected boolean m_scriptLinkSuccess ;
	
	/**
	 * Node grid indexed [y][x]. freeResources sets it to null, and findClosestNode returns null
	 * while it is null.
	 */
	protected IElementLink m_xyNodeMap[][] = null;
	
	/**
	 * Ordering used by sortElementsByY.
	 */
	protected IElementLinkYComparator m_elementLinkYComparator = new IElementLinkYComparator();
	
	/**
	 * Handed to every ScriptComponent built in buildScriptElements.
	 */
	protected Project m_project;
	protected DataNode[] m_dataNodes;	// Used to create the script elements when no script is given
	
	// Constructor
	public ScriptLink(IElementLinkFactory elementFactory){
		// The five linked sets are created once here and freeResources clears them in place. The
		// editing methods replace them with new sets, so a set obtained from a getter before an
		// edit is no longer the one filled afterward.
		this.m_allNodesSize = 0;
		this.m_allNodes = new ArrayList<IElementLink>(s_DEFAULT_SIZE);
		this.m_linkedNodes = new TreeSet<IElementLink>();
		this.m_linkedMacroNodes = new TreeSet<IElementLink>();
		this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
		this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
		this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
		
		// A null factory falls back to the default visual link factory.
		if(elementFactory != null)
			this.m_elementFactory = elementFactory;
		else
			this.m_elementFactory = ScriptLinkDefaults.getElementVisualLinkFactory();
	}
	
	public boolean linkScript(Script script) {
		// A null script returns false without touching any state. Otherwise a full relink runs,
		// and the result reports whether it threw.
		if(script == null)
			return false;
		
		this.m_script = script;
		// A project already set, for example by the DataNode overload, is kept. The script's
		// scriptset only fills it when none is set.
		if(this.m_project == null) {
			if(this.m_script.getScriptset() != null) {
				this.m_project = this.m_script.getScriptset().getProject();
			}
		}
		this.linkScriptHelper();
		return this.m_scriptLinkSuccess;
	}
	
	/**
	 * Since buildScriptElements prefers m_script, allNodes is only used as the element source
	 * while no script has been linked on this object.
	 */
	public boolean linkScript(DataNode[] allNodes, Project project) {
		this.m_project = project;
		this.m_dataNodes = allNodes;
		this.linkScriptHelper();
		return this.m_scriptLinkSuccess;
	}

	/**
	 * Order matters: old nodes are released first, then the node list and start node are built,
	 * and only then can linking by position see the new nodes.
	 */
	protected void linkScriptHelper() {
		this.freeResources();
		this.buildScriptElements();
		this.linkElementsFromXY();
	}

	public void freeResources() {
		// Releases the previous graph. A link is cleaned up only when it has an element and the
		// factory's safeDelete accepts that element; other links are just dropped from the list.
		this.m_startNode = null;
		
		for(IElementLink link : this.m_allNodes) {
			ScriptComponent element = link.getScriptElement();
			if(element != null && this.m_elementFactory.safeDelete(element))
				link.cleanup();
		}
		this.m_allNodes.clear();
		
		this.m_linkedNodes.clear();
		this.m_linkedMacroNodes.clear();
		this.m_linkedScriptCallNodes.clear();
		this.m_linkedScriptLinkNodes.clear();
		this.m_linkedScriptToggleTransactionNodes.clear();
		
		this.m_allNodesSize = 0;
		
		this.m_xyNodeMap = null;
		
		this.m_maxXExtent = 0;
		this.m_maxYExtent = 0;
		this.m_maxValidXExtent = 0;
		this.m_startNodeMissing = false;
		
		// Success starts as true, so a later build with no elements still reports success.
		this.m_scriptLinkSuccess = true;
	}

	public Script getScript() {
		return this.m_script;
	}

	public boolean getScriptLinkSuccess() {
		return this.m_scriptLinkSuccess;
	}
	
	public IElementLink getStartNode() {
		return this.m_startNode;
	}
	
	public ArrayList<IElementLink> getAllNodes() {
		return this.m_allNodes;
	}
	
	public TreeSet<IElementLink> getLinkedNodes() {
		return this.m_linkedNodes;
	}

	public TreeSet<IElementLink> getLinkedMacroNodes() {
		return this.m_linkedMacroNodes;
	}
	
	public TreeSet<IElementLink> getLinkedScriptCallNodes() {
		return this.m_linkedScriptCallNodes;
	}
	
	public TreeSet<IElementLink> getLinkedScriptLinkNodes() {
		return this.m_linkedScriptLinkNodes;
	}

	public TreeSet<IElementLink> getLinkedScriptToggleTransactionNodes() {
		return this.m_linkedScriptToggleTransactionNodes;
	}
	
	public int getLinkedNodesSlotBitset() {
		return this.m_linkedNodesBitset;
	}

	public boolean isStartNodeMissing() {
		return this.m_startNodeMissing;
	}
	
	public int getMaxValidXExtent() {
		return m_maxValidXExtent;
	}
	
	public int getMaxYExtent() {
		return m_maxYExtent;
	}
	
	protected void buildScriptElements() {
		// Builds one ScriptComponent per source entry, wraps each through the factory, then sets
		// extents and the start node. When neither a script nor data nodes are present, nothing is
		// added and the start node stays null.
		DataAccess dataAccess = null;
		ScriptComponent[] elements = null;
		
		if(this.m_script != null) {
			dataAccess = this.m_script.getDataAccess();
			// Script path: each ScriptElement is wrapped in a ScriptComponent tied to the current
			// project.
			ScriptElement scriptElements[] = m_script.getScriptElements();
			elements = new ScriptComponent[scriptElements.length];
			for(int i = 0; i < elements.length; i++){
				elements[i] = new ScriptComponent(scriptElements[i]);
				elements[i].setProject(this.m_project);
			}
		} else if(this.m_dataNodes != null) {
			// Data-node path: each component is built with the default DataAccess.
			dataAccess = ScriptLinkDefaults.getDefaultDataAccess();
			elements = new ScriptComponent[this.m_dataNodes.length];
			for(int i = 0; i < elements.length; i++){
				elements[i] = new ScriptComponent(dataAccess, this.m_dataNodes[i], "");
				elements[i].setProject(this.m_project);
			}
		}
		if(elements == null)
			return;
		
		int length = elements.length;
		for(int iElement = 0; iElement<length; iElement++){
			this.m_allNodes.add(this.m_elementFactory.newIElementLink(elements[iElement]));
		}
		
		// The size is refreshed before updateStartNode, because its sort assigns indexes only up
		// to m_allNodesSize.
		this.m_allNodesSize = m_allNodes.size();

		updateNodeExtents();
		
		// A failure while choosing the start node is logged and does not stop the build, so
		// linkElementsFromXY still runs.
		try{
			this.updateStartNode();
		}catch(Exception e1){
			Log.error(e1);
		}
	}
	
	// This adds a new node at xPos, before the current node.
	public IElementLink addStartNode(IElementLink newNode, int xPos, boolean updateNow) {
		// Places newNode at (xPos, 0). If the current start node is in the same column, newNode is
		// chained in front of it and the old start moves to row 1. For example, with the start at
		// x=0, addStartNode(n, 0, …) makes n the start and its next link the old start. With
		// xPos=3 the old start at x=0 stays leftmost, so it remains the start.
		this.m_allNodes.add(newNode);
		this.m_allNodesSize = m_allNodes.size();
		
		newNode.setXPos(xPos);
		newNode.setYPos(0);

		// If first node of branch add new node before start node and retain current start node position
		if(this.m_startNode != null && this.m_startNode.getXPos() == xPos) {	
			newNode.setNextLink(this.m_startNode);
			
			this.m_startNode.setPreviousLink(newNode);
			this.m_startNode.setYPos(1);
			
			// The flags are swapped here, and updateStartNode below recomputes them from positions
			// anyway.
			this.m_startNode.getScriptElement().setIsStartNode(false);
			newNode.getScriptElement().setIsStartNode(true);
		} 
		
		this.updateStartNode();
		
		// Without updateNow, positions are left as set here until a later updateXYPositions.
		if(updateNow)
			updateXYPositions();

		return newNode;
	}

	/**
	 * Splices newNode into currNode's next chain without touching X, Y, branch or parent. With
	 * updateNow, positions are recomputed from the links, so newNode moves to currNode's column
	 * just below its extent. Without it, the caller must run the position and relink steps later.
	 */
	public void addNextNode(IElementLink currNode, IElementLink newNode, boolean updateNow) {
		this.m_allNodes.add(newNode);
		this.m_allNodesSize = m_allNodes.size();

		// Place node in linked list following current node without changing X,Y values
		IElementLink oldNextNode = currNode.getNextLink();
		currNode.setNextLink(newNode);
		newNode.setPreviousLink(currNode);

		if(oldNextNode != null) {
			oldNextNode.setPreviousLink(newNode);
			newNode.setNextLink(oldNextNode);
		}
		
		if(updateNow) {
			updateXYPositions();
			
			// Fresh sets, because linkNestedNodes adds to these sets without clearing them.
			this.m_linkedNodes = new TreeSet<IElementLink>();
			this.m_linkedMacroNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
			
			// Sort before relinking, because findAnyNode, used by the nesting walk, relies on
			// current sort indexes.
			sortElementsByY();
			updateStartNode();
			
			this.linkNestedNodes();
		}
	}
	
	/**
	 * Inserts newNode before currNode in its chain and gives it currNode's branch, branch name and
	 * parent. It starts in currNode's column one row below currNode, and updateXYPositions then
	 * recomputes positions from the links.
	 */
	private void addPrevNode(IElementLink currNode, IElementLink newNode, boolean updateNow) {
		this.m_allNodes.add(newNode);
		this.m_allNodesSize = m_allNodes.size();

		// Place node in linked list preceding current node
		IElementLink oldPrevNode = currNode.getPreviousLink();
		currNode.setPreviousLink(newNode);
		newNode.setNextLink(currNode);
		
		// Set branch, branchName, and parentLink to match currNode data
		newNode.setBranch(currNode.getBranch());
		newNode.setBranchName(currNode.getBranchName());
		newNode.setParentLink(currNode.getParentLink());
		
		// Insert into the parent's sibling chain before the next branch to the right
		if(currNode.getParentLink() != null) {
			IElementLink elementLink = findSiblingNode(currNode.getParentLink(), newNode.getBranch());
			if(elementLink != null) {
				newNode.setNextSiblingLink(elementLink);
				if(elementLink.getPreviousSiblingLink() != null) {
					elementLink.getPreviousSiblingLink().setNextSiblingLink(newNode);
					newNode.setPreviousSiblingLink(elementLink.getPreviousSiblingLink());
				}
				elementLink.setPreviousSiblingLink(newNode);
			}
		}

		newNode.setXPos(currNode.getXPos());
		newNode.setYPos(currNode.getYPos() + 1);

		if(oldPrevNode != null) {
			oldPrevNode.setNextLink(newNode);
			newNode.setPreviousLink(oldPrevNode);
		}

		if(updateNow) {
			// A row-0 currNode may be the start node, so the start node is chosen again first.
			if(currNode.getYPos() == 0)
				updateStartNode();
			
			updateXYPositions();
			
			sortElementsByY();
		}
	}

	/**
	 * Makes newNode the head of currNode's nested chain, and the former head becomes its next
	 * sibling. No branch is assigned here, and updateXYRecurse only positions a nested node whose
	 * branch name matches one of currNode's branches.
	 */
	public IElementLink addNestedNode(IElementLink currNode, IElementLink newNode, boolean updateNow) {
		this.m_allNodes.add(newNode);
		this.m_allNodesSize = m_allNodes.size();

		IElementLink oldNestedNode = currNode.getNestedLink();
		currNode.setNestedLink(newNode);
		newNode.setParentLink(currNode);
		
		if(oldNestedNode != null) {
			oldNestedNode.setPreviousSiblingLink(newNode);
			newNode.setNextSiblingLink(oldNestedNode);
		}

		if(updateNow)
			updateXYPositions();

		return newNode;
	}

	/**
	 * Inserts newNode right after currNode in the sibling chain, under the same parent. Its branch
	 * is left as it was.
	 */
	public IElementLink addSiblingNode(IElementLink currNode, IElementLink newNode, boolean updateNow) {
		this.m_allNodes.add(newNode);
		this.m_allNodesSize = m_allNodes.size();

		IElementLink oldSiblingNode = currNode.getNextSiblingLink();
		currNode.setNextSiblingLink(newNode);
		newNode.setPreviousSiblingLink(currNode);

		newNode.setParentLink(currNode.getParentLink());
		
		if(oldSiblingNode != null) {
			oldSiblingNode.setPreviousSiblingLink(newNode);
			newNode.setNextSiblingLink(oldSiblingNode);
		}
		
		if(updateNow)
			updateXYPositions();

		return newNode;
	}
	
	/**
	 * Returns the first nested sibling of parentLink whose branch position is higher than
	 * branch's, that is, the sibling a node of branch should go in front of. Siblings with no
	 * branch are skipped. For example, siblings at positions 0 and 2 with branch position 1 return
	 * the position-2 node. It returns null when none is higher.
	 */
	protected IElementLink findSiblingNode(IElementLink parentLink, ScriptBranchComponent branch) {
		IElementLink node = parentLink.getNestedLink();
		while(node != null) {
			if(node.getBranch() != null && node.getBranch().getBranchPosition() > branch.getBranchPosition()) {
				return node;
			}
			node = node.getNextSiblingLink();
		}
		return null;
	}

	/**
	 * Advances along the siblings while their branch position is below branch's. It returns the
	 * first sibling whose position is not below, or the last sibling if all are below, and null
	 * only when parentLink has no nested link. For example, positions 0 and 1 with branch position
	 * 3 return the position-1 sibling.
	 */
	protected IElementLink findLeftSiblingNode(IElementLink parentLink, ScriptBranchComponent branch) {
		IElementLink node = parentLink.getNestedLink();
		IElementLink leftSibling = node;
		while(node != null && node.getBranch().getBranchPosition() < branch.getBranchPosition()) {
			node = node.getNextSiblingLink();
			if(node != null)
				leftSibling = node;
		}
		
		return leftSibling;
	}
	
	/**
	 * Collects every descendant of element but not element itself. Each branch chain is followed
	 * by next links, each nested node's own descendants are added right after it, and at the end
	 * of a chain the walk moves to the next sibling head. Sibling links are only followed from
	 * branch heads.
	 */
	public Vector<IElementLink> getChildNodes(IElementLink element){
		Vector<IElementLink> allElements = new Vector<IElementLink>();
		IElementLink elementLink = element.getNestedLink();
		IElementLink siblingLink = element.getNestedLink();
		while(elementLink != null){
			allElements.add(elementLink);
			
			if(elementLink.getNestedLink() != null){
				Vector<IElementLink> v1 = this.getChildNodes(elementLink);
				allElements.addAll(v1);
			}
			
			elementLink = elementLink.getNextLink();
			if(elementLink == null && siblingLink != null){
				siblingLink = siblingLink.getNextSiblingLink();
				elementLink = siblingLink;
			}
		}
		
		return allElements;
	}
	
	// This adds a new node after a currentNode
	public synchronized void addNodeAfterCurrentNode(IElementLink newNode){
		// Fits a node that already has an X and Y, such as one dropped on the grid, into the
		// structure. If the node is null or already listed, only the relink steps in the else
		// branch run.
		if(newNode != null && !this.m_allNodes.contains(newNode)){
			
			this.m_allNodes.add(newNode);
			this.m_allNodesSize = m_allNodes.size();
			
			// A row-0 node may take over as start node before the neighbour search.
			if(newNode.getYPos() == 0){
				this.updateStartNode();
			}
			
			IElementLink prevLink = null;
			IElementLink nextLink = null;
			// -1 lets any row qualify as prevLink, and 10000 is the starting bound for nextLink.
			// Ties at the same row go to the later list entry for prevLink and the earlier one for
			// nextLink. For example, newNode at (2,5) with column-2 nodes at rows 3, 4 and 7 gives
			// prevLink at row 4 and nextLink at row 7.
			int yPos = -1;
			int yPos1 = 10000;
			IElementLink nestedNode;
			IBranchLink branchLink; 
			IElementLink elementLink = null;
			IElementLink siblingNode;
			IElementLink prevSiblingNode;
			
			boolean branchFound = false;
			for(int i=0; i<this.m_allNodes.size(); i++){
				elementLink = this.m_allNodes.get(i);
				if(elementLink != newNode){
					// Stop if this script element is already represented by another node
					if(elementLink.getScriptElement() == newNode.getScriptElement()){
						Log.debug3("ScriptLink - addInSpaceNode -- duplicate node: " + newNode.getScriptElement().getName(), "");
						return;
					}
					
					if(elementLink.getXPos() == newNode.getXPos() && 
							elementLink.getYPos() <= newNode.getYPos() && 
							elementLink.getYPos() >= yPos){
						prevLink = elementLink;
						yPos = elementLink.getYPos();
					}
					if(elementLink.getXPos() == newNode.getXPos() && 
							elementLink.getYPos() >= newNode.getYPos() && 
							elementLink.getYPos() < yPos1){
						nextLink = elementLink;
						yPos1 = elementLink.getYPos();
					}
					// check to see if it fits for a nested position.
					nestedNode = elementLink.getNestedLink();
					IElementLink startNode = nestedNode;
					HashMap<String, Boolean> branchMaps = new HashMap<String, Boolean>();
					// A loop in this parent's branch siblings aborts the whole add rather than
					// walking it forever.
					if(nestedNode != null && this.checkNestedNodes(nestedNode))
						return;

					// Record the branch names already used by the nested nodes of this parent
					while(startNode != null){
						branchMaps.put(startNode.getBranchName(), true);
						
						// At the end of a branch chain move on to the next sibling branch
						if(startNode.getNextLink() == null){
							startNode = nestedNode.getNextSiblingLink();
							nestedNode = startNode;
						}else{
							startNode = startNode.getNextLink();
						}	
					}
					
					// For each branch of elementLink not yet used by a nested chain, its column is
					// elementLink.x + getBranchXVal + 1. For example, a parent at (1,2) whose
					// earlier branches take 1 column puts this branch at x=3, and newNode matches
					// only if it is at (3,3).
					for(int j=0; j<elementLink.getElementBranches().length; j++){
						branchLink = elementLink.getElementBranches()[j];
						// Check to see if this nested link has already been used.
						if((branchMaps.get(branchLink.getScriptBranch().getName())) == null){
							int branchXVal = this.getBranchXVal(elementLink, branchLink.getScriptBranch().getBranchPosition());
							if((elementLink.getXPos()+branchXVal+1) == newNode.getXPos()){
								if(elementLink.getYPos() == (newNode.getYPos()-1)){
									branchFound = true;
									newNode.setBranch(branchLink.getScriptBranch());
									newNode.setBranchName(branchLink.getScriptBranch().getName());
									newNode.setParentLink(elementLink);
									// newNode goes in front of the first sibling with a higher
									// branch position. If that sibling was the parent's nested
									// head, the parent now points to newNode instead.
									siblingNode = findSiblingNode(elementLink, branchLink.getScriptBranch());
									if(siblingNode != null) {
										prevSiblingNode = siblingNode.getPreviousSiblingLink();
										siblingNode.setPreviousSiblingLink(newNode);
										newNode.setPreviousSiblingLink(prevSiblingNode);
										if(prevSiblingNode != null)
											prevSiblingNode.setNextSiblingLink(newNode);
										newNode.setNextSiblingLink(siblingNode);
										if(siblingNode.getParentLink() != null && siblingNode == siblingNode.getParentLink().getNestedLink()) {
											siblingNode.getParentLink().setNestedLink(newNode); // parentLink nested link
											// was siblingNode, now its the new node.
											newNode.setParentLink(siblingNode.getParentLink());
										}
									}
									// With no higher sibling, newNode is appended after the
									// sibling findLeftSiblingNode returns. A parent with no nested
									// nodes takes newNode as its nested head.
									IElementLink leftNode = findLeftSiblingNode(elementLink, branchLink.getScriptBranch());
									if(leftNode != null && siblingNode == null) {
										leftNode.setNextSiblingLink(newNode);
										newNode.setPreviousSiblingLink(leftNode);
									}
									if(leftNode == null && siblingNode == null)
										elementLink.setNestedLink(newNode);
									// Placement as a branch head replaces any column neighbour
									// found so far.
									prevLink = null;
									nextLink = null;
									break;
								}
							}
						}
					}
					if(branchFound)
						break;
				}
			}
			
			// A node on newNode's own row qualifies as both prevLink and nextLink, and is then
			// kept as nextLink only.
			if(nextLink == prevLink && nextLink != null)
				prevLink = null;
			
			// At most one of the two survives this block. For example, with prevLink at row 4 (max
			// Y extent 4), nextLink at row 7 (max Y extent 7) and newNode at row 5: 5 < 7+7-1
			// drops nextLink, and 5 > 4+4+1 is false, so prevLink stays.
			if(nextLink != null && prevLink != null){
				// If the node is to be placed between two other linked nodes, place in one which is closest
				if(newNode.getYPos() < (nextLink.getYPos()+nextLink.getMaxYExtent()-1))
					nextLink = null;
				if(newNode.getYPos() > (prevLink.getYPos()+prevLink.getMaxYExtent()+1))
					prevLink = null;
				
				if(nextLink != null && prevLink != null && newNode.getYPos() == prevLink.getYPos())
					prevLink = null;
				else if(nextLink != null && prevLink != null && 
						(nextLink.getYPos() - newNode.getYPos()) < (newNode.getYPos()-prevLink.getYPos()))
					prevLink = null;
				else
					nextLink = null;
			}
			// prevLink is dropped when newNode lies more than one row past prevLink's row plus its
			// max Y extent.
			if(prevLink != null && newNode.getYPos() > (prevLink.getYPos() + prevLink.getMaxYExtent() + 1))
				prevLink = null;
			
			// Link the new node directly after nextLink
			if(nextLink != null){
				newNode.setNextLink(nextLink.getNextLink());
				newNode.setPreviousLink(nextLink);
				if(nextLink.getNextLink() != null)
					nextLink.getNextLink().setPreviousLink(newNode);
				nextLink.setNextLink(newNode);
				newNode.setBranchName(nextLink.getBranchName());
				newNode.setBranch(nextLink.getBranch());
				if(nextLink.getYPos() == newNode.getYPos())
					newNode.setYPos(nextLink.getYPos()+1);
			}
			
			// The sets are rebuilt fresh, positions are recomputed from the links, and then
			// sorting and relinking bring the sets and nesting back in line.
			this.m_linkedNodes = new TreeSet<IElementLink>();
			this.m_linkedMacroNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
			
			updateXYPositions();
			
			sortElementsByY();
			
			this.linkNestedNodes();
		}else{
			// The start node is chosen before updateXYPositions, because that walk starts from
			// m_startNode.
			this.m_linkedNodes = new TreeSet<IElementLink>();
			this.m_linkedMacroNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
			
			sortElementsByY();
			
			updateStartNode();
			
			updateXYPositions();
			
			this.linkNestedNodes();
		}
		
		
	}
	
	// This adds a new node within the scripting environment
	public synchronized void addInSpaceNode(IElementLink newNode, boolean updateNow, Vector<IElementLink> excludedNodes){
		// Uses the same neighbour and branch-slot search as addNodeAfterCurrentNode, with three
		// differences: nodes in excludedNodes are ignored (null excludes none), newNode is chained
		// after prevLink or before nextLink, and a parent-loop check guards both. Without
		// updateNow the node is only appended and left unlinked.
		if(newNode != null && !this.m_allNodes.contains(newNode)){
			
			this.m_allNodes.add(newNode);
			this.m_allNodesSize = m_allNodes.size();
			
			if(updateNow){
				
				if(newNode.getYPos() == 0){
					this.updateStartNode();
				}
				
				IElementLink prevLink = null;
				IElementLink nextLink = null;
				int yPos = -1;
				int yPos1 = 10000;
				IElementLink nestedNode;
				IBranchLink branchLink; 
				IElementLink elementLink = null;
				IElementLink siblingNode;
				IElementLink prevSiblingNode;
				
				boolean branchFound = false;
				for(int i=0; i<this.m_allNodes.size(); i++){
					elementLink = this.m_allNodes.get(i);
					if(elementLink != newNode && (excludedNodes == null || !excludedNodes.contains(elementLink))){
						// Stop if this script element is already represented by another node
						if(elementLink.getScriptElement() == newNode.getScriptElement()){
							Log.debug3("ScriptLink - addInSpaceNode -- duplicate node: " + newNode.getScriptElement().getName(), "");
							// Returns at once, leaving newNode in m_allNodes with no links
							// rebuilt.
							return;
						}
						
						if(elementLink.getXPos() == newNode.getXPos() && 
								elementLink.getYPos() <= newNode.getYPos() && 
								elementLink.getYPos() >= yPos){
							prevLink = elementLink;
							yPos = elementLink.getYPos();
						}
						if(elementLink.getXPos() == newNode.getXPos() && 
								elementLink.getYPos() >= newNode.getYPos() && 
								elementLink.getYPos() < yPos1){
							nextLink = elementLink;
							yPos1 = elementLink.getYPos();
						}
						// check to see if it fits for a nested position.
						nestedNode = elementLink.getNestedLink();
						IElementLink startNode = nestedNode;
						HashMap<String, Boolean> branchMaps = new HashMap<String, Boolean>();
						// A loop in this parent's branch siblings aborts the whole add rather than
						// walking it forever.
						if(nestedNode != null && this.checkNestedNodes(nestedNode))
							return;

						// Record the branch names already used by the nested nodes of this parent
						while(startNode != null){
							branchMaps.put(startNode.getBranchName(), true);
							
							// At the end of a branch chain move on to the next sibling branch
							if(startNode.getNextLink() == null){
								startNode = nestedNode.getNextSiblingLink();
								nestedNode = startNode;
							}else{
								startNode = startNode.getNextLink();
							}	
						}
						
						for(int j=0; j<elementLink.getElementBranches().length; j++){
							branchLink = elementLink.getElementBranches()[j];
							// Check to see if this nested link has already been used.
							if((branchMaps.get(branchLink.getScriptBranch().getName())) == null){
								// For each unused branch of elementLink, its column is
								// elementLink.x + getBranchXVal + 1, and newNode must sit one row
								// below elementLink.
								int branchXVal = this.getBranchXVal(elementLink, branchLink.getScriptBranch().getBranchPosition());
								if((elementLink.getXPos()+branchXVal+1) == newNode.getXPos()){
									if(elementLink.getYPos() == (newNode.getYPos()-1)){
										branchFound = true;
										newNode.setBranch(branchLink.getScriptBranch());
										newNode.setBranchName(branchLink.getScriptBranch().getName());
										newNode.setParentLink(elementLink);
										// newNode goes in front of the first sibling with a higher
										// branch position. If that sibling was the nested head,
										// the parent now points to newNode.
										siblingNode = findSiblingNode(elementLink, branchLink.getScriptBranch());
										if(siblingNode != null) {
											prevSiblingNode = siblingNode.getPreviousSiblingLink();
											siblingNode.setPreviousSiblingLink(newNode);
											newNode.setPreviousSiblingLink(prevSiblingNode);
											if(prevSiblingNode != null)
												prevSiblingNode.setNextSiblingLink(newNode);
											newNode.setNextSiblingLink(siblingNode);
											if(siblingNode.getParentLink() != null && siblingNode == siblingNode.getParentLink().getNestedLink()) {
												siblingNode.getParentLink().setNestedLink(newNode); // parentLink nested link
												// was siblingNode, now its the new node.
												newNode.setParentLink(siblingNode.getParentLink());
											}
										}
										// With no higher sibling, newNode is appended after the
										// sibling findLeftSiblingNode returns. A parent with no
										// nested nodes takes newNode as its nested head.
										IElementLink leftNode = findLeftSiblingNode(elementLink, branchLink.getScriptBranch());
										if(leftNode != null && siblingNode == null) {
											leftNode.setNextSiblingLink(newNode);
											newNode.setPreviousSiblingLink(leftNode);
										}
										if(leftNode == null && siblingNode == null)
											elementLink.setNestedLink(newNode);
										prevLink = null;
										nextLink = null;
										break;
									}
								}
							}
						}
						if(branchFound)
							break;
					}
				}
				
				// A node on newNode's row qualifies as both neighbours, and is then kept as
				// nextLink only.
				if(nextLink == prevLink && nextLink != null)
					prevLink = null;
				
				// At most one of the two survives this block, chosen by row distance after the max
				// Y extent bounds are checked.
				if(nextLink != null && prevLink != null){
					// If the node is to be placed between two other linked nodes, place in one which is closest
					if(newNode.getYPos() < (nextLink.getYPos()+nextLink.getMaxYExtent()-1))
						nextLink = null;
					if(newNode.getYPos() > (prevLink.getYPos()+prevLink.getMaxYExtent()+1))
						prevLink = null;
					
					if(nextLink != null && prevLink != null && newNode.getYPos() == prevLink.getYPos())
						prevLink = null;
					else if(nextLink != null && prevLink != null && 
							(nextLink.getYPos() - newNode.getYPos()) < (newNode.getYPos()-prevLink.getYPos()))
						prevLink = null;
					else
						nextLink = null;
				}
				// prevLink is dropped when newNode lies more than one row past prevLink's row plus
				// its max Y extent.
				if(prevLink != null && newNode.getYPos() > (prevLink.getYPos() + prevLink.getMaxYExtent() + 1))
					prevLink = null;
				
				// 1 -- check to make sure nodes aren't in the graph by looking at further up.
				if(prevLink != null){
					// if has parents, may cause circular linking
					if(!this.checkParentNodes(prevLink, newNode)){
						IElementLink nLink = prevLink.getNextLink();
						prevLink.setNextLink(newNode);
						newNode.setNextLink(nLink);
						if(nLink != null)
							nLink.setPreviousLink(newNode);
						newNode.setPreviousLink(prevLink);
						newNode.setBranchName(prevLink.getBranchName());
						newNode.setBranch(prevLink.getBranch());
						if(prevLink.getYPos() == newNode.getYPos())
							newNode.setYPos(prevLink.getYPos()+1);
					}
				}
				
				// nextLink is dropped when newNode's row is more than one past nextLink's max Y
				// extent. For example, with a max Y extent of 6, newNode at row 8 drops it.
				if(nextLink != null){
					if(newNode.getYPos() > (nextLink.getMaxYExtent()+1))
						nextLink = null;
				}
				
				// 2 -- check to see if there is a parent and prevnode.
				if(nextLink != null){
					// newNode goes in front of nextLink. If nextLink had a parent, newNode takes
					// over its parent and sibling place, and becomes nested head if nextLink was.
					// nextLink then loses its parent and previous sibling, and moves down a row if
					// both share a row.
					if(!this.checkParentNodes(nextLink, newNode)){
						if(nextLink.getParentLink() != null){
							IElementLink parentLink = nextLink.getParentLink();
							siblingNode = this.findSiblingNode(parentLink, nextLink.getBranch());
							if(siblingNode != null){
								prevSiblingNode = siblingNode.getPreviousSiblingLink();
								siblingNode.setPreviousSiblingLink(newNode);
								newNode.setPreviousSiblingLink(prevSiblingNode);
								newNode.setNextSiblingLink(siblingNode);
								if(siblingNode.getParentLink() != null &&
										siblingNode.getParentLink().getNestedLink() == siblingNode){
									siblingNode.getParentLink().setNestedLink(newNode);
								}
							}
							newNode.setParentLink(parentLink);
							if(parentLink.getNestedLink() ==  nextLink)
								parentLink.setNestedLink(newNode);
							nextLink.setParentLink(null);
						}
						newNode.setNextLink(nextLink);
						newNode.setPreviousLink(nextLink.getPreviousLink());
						if(nextLink.getPreviousLink() != null)
							nextLink.getPreviousLink().setNextLink(newNode);
						if(nextLink.getPreviousSiblingLink() != null){
							newNode.setPreviousSiblingLink(nextLink.getPreviousSiblingLink());
							newNode.getPreviousSiblingLink().setNextSiblingLink(newNode);
						}	
						nextLink.setPreviousSiblingLink(null);
						nextLink.setPreviousLink(newNode);
						newNode.setBranchName(nextLink.getBranchName());
						newNode.setBranch(nextLink.getBranch());
						if(nextLink.getYPos() == newNode.getYPos())
							nextLink.setYPos(nextLink.getYPos()+1);
					}
				}
				
				// The sets are rebuilt fresh, then positions are recomputed, sorted and relinked.
				this.m_linkedNodes = new TreeSet<IElementLink>();
				this.m_linkedMacroNodes = new TreeSet<IElementLink>();
				this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
				this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
				this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
				
				updateXYPositions();
				
				sortElementsByY();
				
				this.linkNestedNodes();
			}
		}else{
			// Null or already-listed node: the start node is chosen before positions are
			// recomputed, because that walk starts from it.
			this.m_linkedNodes = new TreeSet<IElementLink>();
			this.m_linkedMacroNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
			this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
			
			sortElementsByY();
			
			updateStartNode();
			
			updateXYPositions();
			
			this.linkNestedNodes();
		}
	}	
	
	// Returns true if element2 is found among the parents or previous links above element1
	private boolean checkParentNodes(IElementLink element1, IElementLink element2){
		// Walks upward from element1: to its parent when it has one, otherwise to its previous
		// link. The walk ends on a node with neither link, or on a node that is its own parent.
		IElementLink parentNode = element1.getParentLink();
		if(parentNode == null){
			parentNode = element1.getPreviousLink();
		}
		
		while(parentNode != null){
			if(parentNode == element2)
				return true;
			
			if(parentNode == parentNode.getParentLink())
				break;
			
			if(parentNode.getParentLink() == null && parentNode.getPreviousLink() != parentNode){
				parentNode = parentNode.getPreviousLink();
			}else 
			if(parentNode.getParentLink() != null && parentNode.getParentLink() != parentNode){
				parentNode = parentNode.getParentLink();
			}
		}
		
		return false;
	}
	
	/**
	 * Counts the columns taken by parent's branches before branchPos. Each nested head with a
	 * lower branch position adds 1 plus the widest branching in its chain. Once the siblings run
	 * out, each branch still uncounted adds one empty column. For example, heads at positions 0
	 * (no inner branches) and 2 with branchPos 2: head 0 adds 1, head 2 is skipped, then one more
	 * column is added, giving 2.
	 */
	private int getBranchXVal(IElementLink elementLink, int branchPos){
		int branchesNavigated = 0;
		int branchExtent = 0;
		IElementLink nodeLink = elementLink.getNestedLink();
		while(nodeLink != null || branchesNavigated < branchPos){
			if(nodeLink == null){
				branchExtent += 1;
				branchesNavigated ++;
				continue;
			}
			if(nodeLink.getBranch() != null && nodeLink.getBranch().getBranchPosition() < (branchPos)){
				int currentBranchExtent = 1;
				branchesNavigated++;
				currentBranchExtent += this.getAllElementExtents(nodeLink);
				branchExtent += currentBranchExtent;
			}
			nodeLink = nodeLink.getNextSiblingLink();
		}
		
		return branchExtent;
	}
	
	/**
	 * Width of a chain: the largest getBranchXVal over all branches of each node reached by next
	 * links, or 0 if none branch. It recurses with getBranchXVal to cover any depth of nesting.
	 */
	private int getAllElementExtents(IElementLink elementLink){
		int elementMaxXExtent = 0;
		IElementLink nodeLink = elementLink;
		while(nodeLink != null){
			if(nodeLink.getElementBranches() != null && nodeLink.getElementBranches().length > 0){
				elementMaxXExtent = Math.max(elementMaxXExtent, this.getBranchXVal(nodeLink, nodeLink.getElementBranches().length));
			}
			nodeLink = nodeLink.getNextLink();
		}
		
		return elementMaxXExtent;
	}
	
	
	// This removes an existing node from the scripting environment and shifts all following nodes
	public synchronized void deleteNode(IElementLink oldNode, boolean updateNow, boolean keepNestedNode) {
		// Nodes not in m_allNodes are ignored. After unlinking, the start node, sort and nesting
		// are always rebuilt, and positions are rebuilt only with updateNow and without
		// keepNestedNode.
		if(!this.m_allNodes.remove(oldNode))
			return;
		
		this.m_linkedNodes = new TreeSet<IElementLink>();
		this.m_linkedMacroNodes = new TreeSet<IElementLink>();
		this.m_linkedScriptCallNodes = new TreeSet<IElementLink>();
		this.m_linkedScriptLinkNodes = new TreeSet<IElementLink>();
		this.m_linkedScriptToggleTransactionNodes = new TreeSet<IElementLink>();
		
		m_allNodesSize = this.m_allNodes.size();
		
		// If this was the start node, mark the next node as start node
		if(oldNode.getScriptElement().getIsStartNode() && oldNode.getNextLink() != null){
			oldNode.getNextLink().getScriptElement().setIsStartNode(true);
			this.m_startNode = null;
		}
		
		// remove from linked list, moving the next node up to the removed node's Y position if it was a chain head.
		IElementLink nextLink = oldNode.getNextLink();		
		if(nextLink != null){
			// A chain head's successor moves up to the head's row, so the chain does not start
			// lower, unless the nested subtree is being kept.
			if(oldNode.getPreviousLink() == null && !keepNestedNode){
				nextLink.setYPos(oldNode.getYPos());
			}
				
			nextLink.setPreviousLink(oldNode.getPreviousLink());
		}
		if(oldNode.getPreviousLink() != null)
			oldNode.getPreviousLink().setNextLink(oldNode.getNextLink());

		// In its parent's branch structure, oldNode is replaced by its next node, which takes its
		// parent and sibling links. If there is no next node, the next sibling is joined to the
		// previous one. The equality checks keep a node from becoming its own sibling.
		if(oldNode.getParentLink() != null) {
			IElementLink newNode = null;
			if(oldNode.getNextLink() != null){
				newNode = oldNode.getNextLink();
				newNode.setParentLink(oldNode.getParentLink());
				if(oldNode.getNextSiblingLink() != null && oldNode.getNextSiblingLink() != newNode) {
					newNode.setNextSiblingLink(oldNode.getNextSiblingLink());
					oldNode.getNextSiblingLink().setPreviousSiblingLink(newNode);
				}
				if(oldNode.getPreviousSiblingLink() != null && newNode != oldNode.getPreviousSiblingLink()) {
					newNode.setPreviousSiblingLink(oldNode.getPreviousSiblingLink());
					oldNode.getPreviousSiblingLink().setNextSiblingLink(newNode);
				}
			} else {
				if(oldNode.getNextSiblingLink() != null){
					newNode = oldNode.getNextSiblingLink();
					if(newNode != oldNode.getPreviousSiblingLink())
						newNode.setPreviousSiblingLink(oldNode.getPreviousSiblingLink());
					if(oldNode.getPreviousSiblingLink() != null && newNode != oldNode.getPreviousSiblingLink()) {
						oldNode.getPreviousSiblingLink().setNextSiblingLink(newNode);
					}
				} else if(oldNode.getPreviousSiblingLink() != null) {
					oldNode.getPreviousSiblingLink().setNextSiblingLink(null);
				}
			}
			// If oldNode was the parent's nested head, the replacement, possibly null, becomes the
			// head. It is never set to the parent itself.
			if(oldNode.getParentLink().getNestedLink() == oldNode && newNode != oldNode.getParentLink())
				oldNode.getParentLink().setNestedLink(newNode);
		}
		oldNode.setNextLink(null);
		oldNode.setPreviousLink(null);
		oldNode.setParentLink(null);
		// With keepNestedNode the removed node keeps its nested chain, so the subtree can be
		// reattached elsewhere.
		if(!keepNestedNode)
			oldNode.setNestedLink(null);
		
		oldNode.setNextSiblingLink(null);
		oldNode.setPreviousSiblingLink(null);

		if(updateNow && !keepNestedNode) {
			updateXYPositions();
		}
		
		updateStartNode();
		
		sortElementsByY();
		this.linkNestedNodes();
	}
	
	// This finds the node to be set as the root element
	public void updateStartNode() {
		// Chooses the lowest X among row-0 nodes. An empty list leaves no start node and flags it
		// missing. Nodes on other rows lose the start flag, and the first row-0 node met has its
		// previous link cleared.
		if (this.m_allNodesSize <= 0) {
			m_startNode = null;
			m_startNodeMissing = true;
			return;
		}
		
		// Sorting here also refreshes the sort indexes, which later findAnyNode calls rely on.
		sortElementsByY();

		// The leftmost node on row 0 becomes the start node, all other nodes lose the start node designation
		m_startNode = null;
		for(IElementLink currElement : this.m_allNodes) {
			if(currElement.getYPos() == 0) {
				if(m_startNode != null) {
					if(currElement.getXPos() < m_startNode.getXPos()) {
						m_startNode.getScriptElement().setIsStartNode(false);					
						m_startNode = currElement;
						currElement.getScriptElement().setIsStartNode(true);
					}
				} else {	
					currElement.getScriptElement().setIsStartNode(true);
					m_startNode = currElement;
					m_startNode.setPreviousLink(null);
				}
			} else
				currElement.getScriptElement().setIsStartNode(false);
		}
		
		if(m_startNode == null)
			m_startNodeMissing = true;
		else
			m_startNodeMissing = false;
	}
	
	protected void updateNodeExtents(){
		// Both values are one past the largest coordinate. For example, nodes at (0,0) and (3,2)
		// give an X extent of 4 and a Y extent of 3.
		m_maxXExtent = 0;
		m_maxYExtent = 0;
		
		for(IElementLink currElement : this.m_allNodes) {
			if(currElement.getXPos() >= m_maxXExtent)
				m_maxXExtent = currElement.getXPos() + 1;
			if(currElement.getYPos() >= m_maxYExtent)
				m_maxYExtent = currElement.getYPos() + 1;
		}
	}
	
	// This builds the two way links based on current X and Y positions.
	public void linkElementsFromXY() {
		// Rebuilds every link from the current positions alone; positions themselves are not
		// changed. The order is required: the sort gives linkPrevNext its row order and
		// findAnyNode its indexes, and the extents size the column table. Any exception is logged
		// and sets the success flag to false.
		m_linkedNodes.clear(); 
		m_linkedMacroNodes.clear();
		m_linkedScriptCallNodes.clear();
		m_linkedScriptLinkNodes.clear();
		m_linkedScriptToggleTransactionNodes.clear();
		m_linkedNodesBitset = 0;
		m_scriptLinkSuccess = true;
		
		try {
			sortElementsByY();
			
			updateNodeExtents();
			
			linkPrevNext();

			linkNested();
			
			createElementLists();
		} catch (Exception e) {
			Log.error(e);
			m_scriptLinkSuccess = false;
		}
	}
	
	// This builds the immediate links preceeding or following
	protected void linkPrevNext() {
		// Holds the last node seen in each column. Each node's six links are cleared first, then
		// it is linked under its column's last node only when exactly one row lower. For example,
		// column 1 with rows 0, 1 and 3 links 0 to 1, and row 3 gets no previous link. A negative
		// X throws, which linkElementsFromXY catches.
		IElementLink xNodes[] = new IElementLink[m_maxXExtent];
		for(int iX = 0; iX < m_maxXExtent; iX++)
			xNodes[iX] = null;
		
		// Assumes Sort is by YPosition first
		for(IElementLink currNode : this.m_allNodes) {
			currNode.setNextLink(null);  
			currNode.setPreviousLink(null);      
			currNode.setParentLink(null);
			currNode.setNestedLink(null);        
			currNode.setNextSiblingLink(null);   
			currNode.setPreviousSiblingLink(null);
			
			int currX = currNode.getXPos();
			int currY = currNode.getYPos();
			
			IElementLink prevNode = xNodes[currX];
			
			if(prevNode != null) {
				int prevY = prevNode.getYPos();
				
				if(currY == prevY + 1) {
					prevNode.setNextLink(currNode);
					currNode.setPreviousLink(prevNode);
				}
			}
			
			xNodes[currX] = currNode;
		}
	}
	
	// This builds the nested links;
	protected void linkNested() {
		// Nesting and return links are built first from the start node, so only those nodes land
		// in m_linkedNodes and are marked active. Untraversed nodes are then linked as their own
		// roots, without entering the linked set and without changing the saved valid extent.
		for(IElementLink currElement : this.m_allNodes) {
			currElement.setTraversed(false);
			currElement.setReturnLink(null);
		}

		m_maxValidXExtent = 0;
		m_startNodeMissing = false;
		
		if(m_startNode != null) {
			linkNestedRecurse(null, m_startNode);
			linkReturnRecurse(null, m_startNode, true);
		} else
			m_startNodeMissing = true;
		
		// Save off valid extent
		int validXExtentSave = m_maxValidXExtent;
		
		// This must run between the two passes, while traversed still means reachable from the
		// start node.
		updateActiveFlags();
		
		for(IElementLink elementLink : this.m_allNodes) {
			if(!elementLink.getTraversed()) {
				linkNestedRecurse(null, elementLink);
				linkReturnRecurse(null, elementLink, false);
			}
		}
		
		// Restore valid extent
		m_maxValidXExtent = validXExtentSave;
	}
	
	// This builds the nested links from the existing link structure
	protected void linkNestedNodes() {
		// Same two-pass scheme as linkNested, but the recursion keeps existing nested and sibling
		// links rather than making them from positions. It ends by filling the per-type sets.
		for(IElementLink currElement : this.m_allNodes) {
			currElement.setTraversed(false);
			currElement.setReturnLink(null);
		}

		m_maxValidXExtent = 0;
		m_startNodeMissing = false;
		if(m_startNode != null) {
			linkNestedRecurseNodes(null, m_startNode);
			linkReturnRecurseNodes(null, m_startNode, true);
		} else
			m_startNodeMissing = true;
		
		// Save off valid extent
		int validXExtentSave = m_maxValidXExtent;
		
		updateActiveFlags();

		for(IElementLink elementLink : this.m_allNodes) {
			if(!elementLink.getTraversed()) {
				linkNestedRecurseNodes(null, elementLink);
				linkReturnRecurseNodes(null, elementLink, false);
			}
		}

		// Restore valid extent
		m_maxValidXExtent = validXExtentSave;
		
		createElementLists();
	}
	
	protected void createElementLists() {
		// Reset Bitset
		m_linkedNodesBitset = 0;

		for(IElementLink elementLink : this.m_linkedNodes) {
			int slotIndex = elementLink.getSlotIndex();
			if(slotIndex >= 0 && slotIndex < 10)
				m_linkedNodesBitset |= SlotConfig.s_SLOTBITSET[elementLink.getSlotIndex()];

			if(elementLink.getScriptElement().getScriptCommandID().equals(s_LINKXY_MACRO))
				this.m_linkedMacroNodes.add(elementLink);
			
			else if(elementLink.getScriptElement().getScriptCommandID().equals(s_LINKXY_SCRIPTCALL))
				this.m_linkedScriptCallNodes.add(elementLink);
			
			else if(elementLink.getScriptElement().getScriptCommandID().equals(s_LINKXY_LINK))
				this.m_linkedScriptLinkNodes.add(elementLink);
			
			else if(elementLink.getScriptElement().getScriptCommandID().equals(s_LINKXY_TOGGLETRANSACTION))
				this.m_linkedScriptToggleTransactionNodes.add(elementLink);
		}
	}
	
	// Update active flag, Active set if traversed
	protected void updateActiveFlags() {
		// Active means reached in the most recent traversal.
		for(IElementLink elementLink : this.m_allNodes) {
			ScriptComponent element = elementLink.getScriptElement();
			element.setIsActive(elementLink.getTraversed());	
		}
	}
	
	/**
	 * Walks topNode's chain by next links, resetting each node's extents to its own X and Y. The
	 * loop ends after a node that supportsReturn, or after one whose branches are all
	 * non-conditional unless some nested branch returns true. The result is whether the chain
	 * ended with a valid return.
	 */
	protected boolean linkNestedRecurse(IElementLink parentNode, IElementLink topNode) {
		// Return indicates whether a Return element was found in linked list
		boolean validReturn = true;

		IElementLink currNode = topNode;
		// A loop in next links stops the walk before it can run forever.
		if(checkLinkedNodes(currNode)){
			return false;
		}

		while(currNode != null && validReturn) {
			currNode.setTraversed(true);
			currNode.setMaxXExtent(currNode.getXPos());
			currNode.setMaxYExtent(currNode.getYPos()); // Must default to initial position in case of nested branch returns
			IElementLink lastNestedNode = null;
			IBranchLink branches[] = currNode.getElementBranches();
			int branchesLength = branches.length;
			
			if(branchesLength > 0) {
				currNode.setValidReturn(true);
				
				if(currNode.getNestedLink() != null){
					if(checkNestedNodes(currNode.getNestedLink())){
						return false;
					}
				}
				// A single nested return in chain is all that is needed to state this node and parents have valid
				// returns
				for (int iBranch = 0; iBranch < branchesLength; iBranch++) {
					if(branches[iBranch] != null && !branches[iBranch].getIsConditional()){
						currNode.setValidReturn(false);
						validReturn = false;
					}
				}
			} else {
				currNode.setValidReturn(true);
			}
			
			for (int iBranchPosition = 0; iBranchPosition < branchesLength; iBranchPosition++) {
				if(branches[iBranchPosition] != null) {
					// Each branch head is searched one row below and one column past the current
					// max X. The recursion into the previous branch has already widened that
					// extent. For example, a node at (2,4) whose first branch is only column 3
					// searches the second branch at (4,5).
					IElementLink currNested = findAnyNode(currNode, currNode.getMaxXExtent() + 1, currNode.getYPos() + 1);
					
					// Move to top null branch of this head name should be same as null branch
					if(currNested != null && currNested.getPreviousLink() != null)
						currNested = currNested.getPreviousLink();
					
					if(currNested != null && currNested.getPreviousLink() == null) {
						// Link nested branch's top element to parent so it can be set active
						ScriptBranchComponent branch = branches[iBranchPosition].getScriptBranch();
						currNested.setBranchName(branch.getName());
						currNested.setBranch(branches[iBranchPosition].getScriptBranch());
						
						// The first branch head found becomes the nested link, and later ones are
						// appended as next siblings in branch order.
						if(lastNestedNode == null){
							currNode.setNestedLink(currNested);
							currNested.setParentLink(currNode);
							currNested.setNextSiblingLink(null);
							currNested.setPreviousSiblingLink(null);
							lastNestedNode = currNested;
						} else {
							currNested.setParentLink(currNode);
							currNested.setNextSiblingLink(null);
							currNested.setPreviousSiblingLink(lastNestedNode);
							lastNestedNode.setNextSiblingLink(currNested);
							lastNestedNode = currNested;
						}
	
						boolean thisReturn = linkNestedRecurse(currNode, currNested);
						if(thisReturn) {
							currNode.setValidReturn(true);
							validReturn = true;
						}
					} else {
						// Nested branch does not contain anything so increment extent
						// Pass extent to both parent and currNode if there are no siblings to be created
						if(!currNode.getAddInProgress())
							currNode.setMaxXExtent(currNode.getMaxXExtent() + 1);
					}
					
					// Every node below a branch head carries the same branch and branch name.
					if(currNested != null)
						for (IElementLink elementLink = currNested.getNextLink(); elementLink != null; elementLink = elementLink.getNextLink()) {
							elementLink.setBranch(currNested.getBranch());
							elementLink.setBranchName(currNested.getBranchName());
						}
				}
			}
			
			// Without a next link, link to the first node found in this column from this row down to one below
			// the node's max Y extent
			if(branchesLength > 0 && currNode.getNextLink() == null) {
				// Bridges the gap left by branches. For example, a node at (2,4) whose branches
				// reach row 7 scans column 2 from row 4 to row 8 and links the first node found.
				// findAnyNode only looks at later nodes in sort order.
				for(int iExtent = currNode.getYPos(); iExtent <= currNode.getMaxYExtent() + 1; iExtent++) {
					IElementLink nextElement = findAnyNode(currNode, currNode.getXPos(), iExtent);
					if(nextElement != null) {
						currNode.setNextLink(nextElement);
						nextElement.setPreviousLink(currNode);
						break;
					}
				}
			}
			
			// Pass child's extents through parent chain
			if(parentNode != null) {
				if(currNode.getMaxXExtent() > parentNode.getMaxXExtent())
					parentNode.setMaxXExtent(currNode.getMaxXExtent());
				if(currNode.getMaxYExtent() > parentNode.getMaxYExtent())
					parentNode.setMaxYExtent(currNode.getMaxYExtent());
			}
			
			if(currNode.getMaxXExtent() > m_maxValidXExtent)
				m_maxValidXExtent = currNode.getMaxXExtent();
			
			// If node supports a return type break
			if(currNode.supportsReturn())
				validReturn = false;

			currNode = currNode.getNextLink();
		}

		return(validReturn);
	}
	
	/**
	 * Walks the chain as linkNestedRecurse does, recomputing traversal, extents and valid returns,
	 * but creates no nested, sibling or next links. Branch heads found by position are only used
	 * to recurse.
	 */
	protected boolean linkNestedRecurseNodes(IElementLink parentNode, IElementLink topNode) {
		// Return indicates whether a Return element was found in linked list
		boolean validReturn = true;

		IElementLink currNode = topNode;
		if(checkLinkedNodes(currNode)){
			return false;
		}
		
		while(currNode != null && validReturn) {
			currNode.setTraversed(true);
			currNode.setMaxXExtent(currNode.getXPos());
			currNode.setMaxYExtent(currNode.getYPos()); // Must default to initial position in case of nested branch returns
			IBranchLink branches[] = currNode.getElementBranches();
			int branchesLength = branches.length;
			
			if(branchesLength > 0) {
				if(currNode.getNestedLink() != null){
					if(checkNestedNodes(currNode.getNestedLink())){
						return false;
					}
				}
				currNode.setValidReturn(true);
				// A single nested return in chain is all that is needed to state this node and parents have valid
				// returns
				for (int iBranch = 0; iBranch < branchesLength; iBranch++) {
					if(branches[iBranch] != null && !branches[iBranch].getIsConditional()){
						currNode.setValidReturn(false);
						validReturn = false;
					}
				}
			} else
				currNode.setValidReturn(true);
			
			for (int iBranchPosition = 0; iBranchPosition < branchesLength; iBranchPosition++) {
				// The branch head is found by position, and the search column moves right as
				// earlier branches widen max X.
				IElementLink currNested = findAnyNode(currNode, currNode.getMaxXExtent() + 1, currNode.getYPos() + 1);
				
				// Move to top null branch of this head name should be same as null branch
				if(currNested != null && currNested.getPreviousLink() != null){
					currNested = currNested.getPreviousLink();
				}
				if(currNested != null && currNested.getPreviousLink() == null) {
					boolean thisReturn = linkNestedRecurseNodes(currNode, currNested);
					if(thisReturn) {
						currNode.setValidReturn(true);
						validReturn = true;
					}
				} else {
					// Nested branch does not contain anything so increment extent
					// Pass extent to both parent and currNode if there are no siblings to be created
					if(!currNode.getAddInProgress())
						currNode.setMaxXExtent(currNode.getMaxXExtent() + 1);
				}
			}
			
			// Pass child's extents through parent chain
			if(parentNode != null) {
				if(currNode.getMaxXExtent() > parentNode.getMaxXExtent())
					parentNode.setMaxXExtent(currNode.getMaxXExtent());
				if(currNode.getMaxYExtent() > parentNode.getMaxYExtent())
					parentNode.setMaxYExtent(currNode.getMaxYExtent());
			}
			
			if(currNode.getMaxXExtent() > m_maxValidXExtent)
				m_maxValidXExtent = currNode.getMaxXExtent();
			
			// If node supports a return type break
			if(currNode.supportsReturn())
				validReturn = false;

			currNode = currNode.getNextLink();
			if(currNode != null){
				// A node linked to itself ends the walk.
				if(currNode == currNode.getNextLink()){
					currNode = null;
				}
			}
		}

		return(validReturn);
	}

	/**
	 * For every node down to the first return-supporting one, each nested branch is recursed with
	 * a return target: the node's next link, or the inherited parentReturn if it has none. For
	 * example, a branch A→B under P with P.next Q gives B a return link to Q. From the start node,
	 * each visited chain node is added to m_linkedNodes.
	 */
	protected void linkReturnRecurseNodes(IElementLink parentReturn, IElementLink topNode, boolean fromStartNode) {
		IElementLink currNode = topNode;
		if(checkLinkedNodes(topNode)){
			return;
		}
		while(currNode != null) {
			// Traverse and set returns for nested branches of this path
			IElementLink nestedNode = currNode.getNestedLink();
			if(nestedNode != null && checkNestedNodes(nestedNode)){
				return;
			}
			
			while(nestedNode != null) {
				if(currNode.getNextLink() != null){
					linkReturnRecurseNodes(currNode.getNextLink(), nestedNode, fromStartNode);
				} else
					linkReturnRecurseNodes(parentReturn, nestedNode, fromStartNode);
				
				nestedNode = nestedNode.getNextSiblingLink();
				
				if(nestedNode != null){
					// A sibling linked to itself ends the sibling walk.
					if(nestedNode == nestedNode.getNextSiblingLink()){
						break;
					}
				}
			}

			if(currNode.supportsReturn())
				break;
			
			currNode = currNode.getNextLink();
			if(currNode != null){
				if(currNode == currNode.getNextLink())
					break;
			}
		}

		// If no return branches simply use following link as return.
		IElementLink lastNode = topNode;

		if(fromStartNode)
			this.m_linkedNodes.add(topNode);
		
		// The last node before a return-supporting node, or the chain's tail, receives the return
		// link.
		while(lastNode.getNextLink() != null && !lastNode.supportsReturn()) {
			lastNode = lastNode.getNextLink();
			if(lastNode != null){
				if(lastNode.getNextLink() == lastNode)
					break;
			}
			
			if(fromStartNode)
				this.m_linkedNodes.add(lastNode);
		}
		
		lastNode.setReturnLink(parentReturn);
	}

	/**
	 * Same return assignment as linkReturnRecurseNodes. In addition, a chain node with no next
	 * link but with a parent return is linked to the first node in its column between the next row
	 * and the return's row. For example, a node at (3,5) with its return at row 9 scans rows 6 to
	 * 9.
	 */
	protected void linkReturnRecurse(IElementLink parentReturn, IElementLink topNode, boolean fromStartNode) {
		IElementLink currNode = topNode;
		if(checkLinkedNodes(topNode)){
			return;
		}

		while(currNode != null) {
			// Traverse and set returns for nested branches of this path
			IElementLink nestedNode = currNode.getNestedLink();
			
			while(nestedNode != null) {
				// A loop among the sibling branches aborts the return pass from here.
				if(checkNestedNodes(nestedNode)){
					return;
				}
				if(currNode.getNextLink() != null)
					linkReturnRecurse(currNode.getNextLink(), nestedNode, fromStartNode);
				else
					linkReturnRecurse(parentReturn, nestedNode, fromStartNode);
				
				nestedNode = nestedNode.getNextSiblingLink();
			}
			
			// Without a next link, link to the first node found in this column down to the parent return's row
			if(currNode.getNextLink() == null && parentReturn != null) {
				for(int iExtent = currNode.getYPos() + 1; iExtent <= parentReturn.getYPos(); iExtent++) {
					IElementLink nextElement = findAnyNode(currNode, currNode.getXPos(), iExtent);
					if(nextElement != null) {
						currNode.setNextLink(nextElement);
						nextElement.setPreviousLink(currNode);
						break;
					}
				}
			}

			if(currNode.supportsReturn())
				break;
			
			currNode = currNode.getNextLink();
		}

		// If no return branches simply use following link as return.
		IElementLink lastNode = topNode;

		if(fromStartNode)
			this.m_linkedNodes.add(topNode);
		
		while(lastNode.getNextLink() != null && !lastNode.supportsReturn()) {
			lastNode = lastNode.getNextLink();
			
			if(fromStartNode)
				this.m_linkedNodes.add(lastNode);
		}
		
		lastNode.setReturnLink(parentReturn);
	}
	
	public void updateXYPositions() {
		// Recomputes every position from the links, starting at the start node. Unreached nodes
		// are then walked in reverse list order, and each one moves down a row at a time, with its
		// subtree repositioned, while it shares a cell with another node, up to 1000 rows. For
		// example, a node at (0,3) on an occupied cell is tried at (0,4).
		for(IElementLink currElement : this.m_allNodes) {
			currElement.setTraversed(false);
		}
		if(m_startNode != null)
			updateXYRecurse(null, m_startNode);
		
		// Active flags are taken before the unreached pass marks more nodes traversed.
		updateActiveFlags();
		
		// Position the nodes not reached from the start node, moving each one down until it no longer
		// collides with another node
		int cntr = this.m_allNodesSize;
		while(--cntr >= 0) {
			IElementLink elementLink = this.m_allNodes.get(cntr);
			if(!elementLink.getTraversed()) {
				updateXYRecurse(null, elementLink);
				// Check current position
				int count = 0;
				while(!checkNodeCollision(elementLink) && count < 1000){
					count++;
					elementLink.setYPos(elementLink.getYPos() + 1);
					updateXYRecurse(null, elementLink);
				}
			}
		}
	}
	
	public void updateXYRecurse(IElementLink parentNode, IElementLink topNode) {
		// Places each branch head found by branch name at (current max X + 1, row + 1), in the
		// order of the node's branches. An empty branch reserves a column. The next node goes in
		// the same column just below the node's max Y. For example, a node at (1,2) whose branch
		// ends at row 5 puts its next node at (1,6).
		IElementLink currNode = topNode;
		if(checkLinkedNodes(topNode)){
			return;
		}
		
		while(currNode != null) {
			currNode.setTraversed(true);
			currNode.setMaxXExtent(currNode.getXPos());
			currNode.setMaxYExtent(currNode.getYPos());
			IBranchLink branches[] = currNode.getElementBranches();
			
			// update nested branch positions
			if(currNode.getNestedLink() != null){
				checkNestedNodes(currNode.getNestedLink());
			}
			for (int iBranch = 0; iBranch < branches.length; iBranch++) {
				IElementLink nestedNode = currNode.getNestedLink();
				IBranchLink branch = branches[iBranch];
				// The nested sibling for this branch is matched by name. A sibling that links to
				// itself ends the search.
				while(nestedNode != null && !branch.getScriptBranch().getName().equals(nestedNode.getBranchName())){
					nestedNode = nestedNode.getNextSiblingLink();
					if(nestedNode != null){
						if(nestedNode == nestedNode.getNextSiblingLink()){
							nestedNode = null;
						}
					}
				}
				
				if(nestedNode != null) {
					nestedNode.setXPos(currNode.getMaxXExtent() + 1);
					nestedNode.setYPos(currNode.getYPos() + 1);
					updateXYRecurse(currNode, nestedNode);
				} else {
					// Nested branch does not contain anything so increment extent
					// Pass extent to both parent and currNode if there are no siblings to be created
					if(!currNode.getAddInProgress())
						currNode.setMaxXExtent(currNode.getMaxXExtent() + 1);
				}
			}
			
			// Extents flow up to the parent only until a return-supporting node, after which
			// parentNode is null.
			if(parentNode != null) {
				if(currNode.getMaxXExtent() > parentNode.getMaxXExtent())
					parentNode.setMaxXExtent(currNode.getMaxXExtent());
				if(currNode.getMaxYExtent() > parentNode.getMaxYExtent())
					parentNode.setMaxYExtent(currNode.getMaxYExtent());
			}
			
			IElementLink nextNode = currNode.getNextLink();
			if(nextNode != null){
				if(nextNode == currNode)
					nextNode = null;
			}
			if(nextNode != null) {
				nextNode.setXPos(currNode.getXPos());
				nextNode.setYPos(currNode.getMaxYExtent() + 1);
			}
			
			// Nodes supporting a return stop passing extents to the parent
			if(currNode.supportsReturn())
				parentNode = null;

			currNode = nextNode;
		}
	}
	
	public IElementLink findNodeatXAndY(int x, int y){
		// Linear scan that returns the first node in current list order at exactly (x, y), or
		// null.
		for(IElementLink elementLink : this.m_allNodes){
			if(elementLink.getXPos() == x && elementLink.getYPos() == y){
				return elementLink;
			}
		}
		return null;
	}
	
	// Overall collision detect not a fast one; returns false if another node occupies the same position
	protected boolean checkNodeCollision(IElementLink currNode) {
		// Scans every node, so each call costs one pass over the list. It returns true when the
		// cell holds no other node, and also for a null node.
		if (currNode != null) {
			int currX = currNode.getXPos();
			int currY = currNode.getYPos();
			for(IElementLink currElement : this.m_allNodes){
				if (currElement.getYPos() == currY && currElement.getXPos() == currX && currNode != currElement) {
					return false;
				}
			}
		}
		return true;
	}
	
	// Returns the reference to the closest node to the desired X,Y within a distance of 5, or null if there
	// is no node map or no node nearby
	protected IElementLink findClosestNode(int xCoord, int yCoord) {
		// Checks the exact cell, then for distances 1 to 5 the edge columns and edge rows of a
		// square around it, clamped to the map bounds. It returns the first non-null cell in that
		// scan order.
		if(m_xyNodeMap != null){
			if(m_xyNodeMap[yCoord][xCoord] != null)
				return(m_xyNodeMap[yCoord][xCoord]);
			
			for(int dist = 1; dist < 6; dist++) {
				int iX1 = xCoord - dist;
				int iX2 = xCoord + dist + 1;
				int iY1 = yCoord - dist;
				int iY2 = yCoord + dist + 1; 
				
				if(iX1 < 0)
					iX1 = 0;
				if(iX2 > NODE_MAP_WIDTH)
					iX2 = NODE_MAP_WIDTH;
				if(iY1 < 0)
					iY1 = 0;
				if(iY2 > NODE_MAP_HEIGHT)
					iY2 = NODE_MAP_HEIGHT;
				
				for(int iY = iY1; iY < iY2; iY++) {
					if(m_xyNodeMap[iY][iX1] != null)
						return(m_xyNodeMap[iY][iX1]);
					if(m_xyNodeMap[iY][iX2] != null)
						return(m_xyNodeMap[iY][iX2]);
				}
				
				for(int iX = iX1; iX < iX2; iX++) {
					if(m_xyNodeMap[iY1][iX] != null)
						return(m_xyNodeMap[iY1][iX]);
					if(m_xyNodeMap[iY2][iX] != null)
						return(m_xyNodeMap[iY2][iX]);
				}
			}
		}
		return(null);
	}
	
	public IElementLink findAnyNode(IElementLink currElement, int expectedX, int expectedY) {	
		// Scans forward from the node after currElement in sort order and stops at the first node
		// on a lower row than expectedY. This needs a row-sorted list with current sort indexes,
		// and it only finds nodes later in that order. For example, when searching for (3,5), the
		// first row-6 node ends the scan with null.
		for(int iSearch = currElement.getSortIndex()+1; iSearch < m_allNodesSize; iSearch++) {
			IElementLink testElement = this.m_allNodes.get(iSearch);
			if(testElement != currElement) {
				if(testElement.getYPos() == expectedY && testElement.getXPos() == expectedX)
					return(testElement);
				else if(testElement.getYPos() > expectedY) 
					return(null);
			}
		}
		return(null);
	}
	
	public IElementLink findAnyNodeToLeft(IElementLink currElement, int expectedX, int expectedY) {	
		return null;
	}
	
	public void sortElementsByY() {
		// m_allNodesSize must match the list before this runs, so that every node gets its index.
		Collections.sort(this.m_allNodes, this.m_elementLinkYComparator);
		for(int iNode = 0; iNode < m_allNodesSize; iNode++) {
			m_allNodes.get(iNode).setSortIndex(iNode);
		}
	}
	
	public boolean checkLinkedNodes(IElementLink startLink){
		
		// Two-pointer loop check over next links: elementLink2 advances two links for each one of
		// elementLink1, and they meet only if the chain loops. For example, A→B→A has elementLink2
		// start at A, matching at once. A node whose next is itself is caught the same way.
		IElementLink elementLink1 = startLink;
		IElementLink elementLink2 = null;
		if(startLink.getNextLink() != null){
			elementLink2 = startLink.getNextLink().getNextLink();
		}
		
		while(elementLink1 != null){
			if(elementLink1 == elementLink2){
				Log.error("Circular references in script links");
				return true;
			}else
			if(elementLink2 != null && elementLink2.getNextLink()!= null){
				elementLink2 = elementLink2.getNextLink().getNextLink();
			}else{
				elementLink2 = null;
			}
			
			elementLink1 = elementLink1.getNextLink();
		}
		
		return false;
	}
	
	public boolean checkNestedNodes(IElementLink startLink){
		// Circular checker, helps us avoid endless loops.
		IElementLink elementLink1 = startLink.getNextSiblingLink();
		IElementLink elementLink2 = null;
		if(startLink.getNextSiblingLink() != null){
			elementLink2 = startLink.getNextSiblingLink().getNextSiblingLink();
		}
		
		while(elementLink1 != null){
			if(this.checkLinkedNodes(elementLink1))
				return true;
			if(elementLink1.getNestedLink() != null && this.checkNestedNodes(elementLink1.getNestedLink()))
				return true;
			
			if(elementLink1 == elementLink2){
				Log.error("Circular references in script branch links");
				return true;
			}else
			if(elementLink2 != null && elementLink2.getNextSiblingLink()!= null){
				elementLink2 = elementLink2.getNextSiblingLink().getNextSiblingLink();
			}else{
				elementLink2 = null;
			}
			
			elementLink1 = elementLink1.getNextSiblingLink();
		}
		
		return false;
	}
	
	public void clearTraversalIndex(IElementLink element){
		// Sets -1 on element and on every node in its branches, chain by chain and then head by
		// head. It stops without clearing if the branch siblings loop.
		element.setTraversalIndex(-1);
		if(element.getNestedLink() == null){
			return;
		}
		IElementLink element1 = element.getNestedLink();
		if(element1 != null){
			if(this.checkNestedNodes(element1)){
				return;
			}
		}
		
		IElementLink siblingLink = element1;
		while(element1 != null){
			if(element1.getNestedLink() != null){
				this.clearTraversalIndex(element1);
			}else{
				element1.setTraversalIndex(-1);
			}
			
			// At the end of a chain, the walk goes on to the next sibling of that chain's head.
			if(element1.getNextLink() == null && siblingLink != null){
				element1 = siblingLink.getNextSiblingLink();
				siblingLink = siblingLink.getNextSiblingLink();
			}else{
				element1 = element1.getNextLink();
			}
			
		}
	}

	public int setTraversalIndex(IElementLink element, int index){
		// Numbers element, then its descendants branch by branch in pre-order, and returns the
		// next free index. For example, P with one branch A→B and nothing nested gives P=5, A=6,
		// B=7 and returns 8. Nodes after element in its own chain are not numbered.
		element.setTraversalIndex(index++);
		if(element.getNestedLink() == null){
			return index;
		}
		IElementLink element1 = element.getNestedLink();
		if(element1 != null){
			if(this.checkNestedNodes(element1)){
				return index;
			}
		}
		
		IElementLink siblingLink = element1;
		while(element1 != null){
			if(element1.getNestedLink() != null){
				index = setTraversalIndex(element1,index);
			}else{
				element1.setTraversalIndex(index++);
			}
			
			if(element1.getNextLink() == null && siblingLink != null){
				element1 = siblingLink.getNextSiblingLink();
				siblingLink = siblingLink.getNextSiblingLink();
			}else{
				element1 = element1.getNextLink();
			}
			
		}
		
		return index;
	}
}
