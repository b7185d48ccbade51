/*
 * Base type for script command elements: each instance mirrors one persisted ScriptElement and
 * converts between that element's XML payload and the subclass's in-memory fields through
 * DataNode. Two static factories choose the concrete subclass from a command-type string. One
 * reads the type from a live ScriptElement; the other reads it from a detached DataNode, as used
 * for copies. Each instance also holds the links of a flow graph (previous/next, nested, return,
 * parent and siblings) and the position state used while dragging on a canvas. The usual order is:
 * construct (which registers a listener), fromScriptElement to load, toScriptElement to save, and
 * cleanup to unregister.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.obmodel.callback.IDataInterest;
import com.mc.script.IElementLink;
import com.mc.script.commands.branch.BranchObject;
import com.mc.test.script.ScriptBranchComponent;
import com.mc.test.script.ScriptComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for the script command elements.
 */
public abstract class ElementInstance implements IElementLink, IDataInterest, PropertyChangeListener {

	/**
	 * Static, so one flag is shared by every instance of every subclass rather than held per
	 * element. It starts false, so snapshots count as enabled until disableSnapshot is called.
	 */
	static boolean m_snapshotDisabled = false;

    /**
     * The calls do not nest or count: two calls to disableSnapshot followed by one call to
     * enableSnapshot leave the flag false, meaning enabled again.
     */
    public static void disableSnapshot(){
    	m_snapshotDisabled = true;
    }
    public static void enableSnapshot(){
    	m_snapshotDisabled = false;
    }
    public static boolean isSnapshotDisabled(){
    	return m_snapshotDisabled;
    }


    /**
     * Taken once from the script element in the constructor and used by setSlotIndex for its
     * transaction. It stays null for instances built without a script element, and
     * eventObjectDataChange does not refresh it.
     */
    protected DataAccess		m_dataAccess;
    /**
     * The persisted element this instance mirrors. It is null for instances built by the DataNode
     * factory, and eventObjectDataChange swaps it for the new object.
     */
    protected ScriptElement	m_scriptElement;
    protected String		m_desc		= "";
    protected int			m_xPos		= 0;
    protected int			m_yPos      = 0;
    protected int			m_id		= 0;
    /**
     * Has no initializer, so it reads 0 until setSortIndex is called; nothing in this class
     * derives it from position.
     */
    protected int			m_sortIndex;

    /**
     * The link setters cast their IElementLink arguments, so these fields only ever hold
     * ElementInstance objects or null.
     */
    protected ElementInstance m_previousElement = null;
    protected ElementInstance m_nextElement     = null;

    protected String				m_branchName;

    protected ElementInstance m_nestedElement       = null;

    protected ElementInstance m_parentElement       = null;
    protected ElementInstance m_previousSibling     = null;
    protected ElementInstance m_nextSibling         = null;

    /**
     * Set and read only through setReturnLink and getReturnLink; this class never follows the link
     * itself.
     */
    protected ElementInstance m_returnElement       = null;


    protected boolean               m_traversed     = false;
    protected boolean               m_validReturn   = false;
    protected boolean               m_addInProgress = false;

    protected int					m_maxXExtent    = 0;
    protected int					m_maxYExtent    = 0;

    /**
     * Position saved by saveStartXY so that restoreStartXY can put the element back exactly where
     * it was.
     */
    protected int                   m_startX        = 0;
    protected int                   m_startY        = 0;
    
    protected boolean               m_isSelected    = false;
    /**
     * Offset from the primary moved element, computed only when the element is selected;
     * restoreOffsetXY adds it back to the primary's current position.
     */
    protected int                   m_selOffsetX    = 0;
    protected int                   m_selOffsetY    = 0;

    /**
     * The element whose movement the others follow; saveStartXY stores whatever it is given,
     * including null.
     */
    protected ElementInstance 		m_primaryMovedElement = null;

    protected int					m_lastX			= 0;
    protected int					m_lastY         = 0;

    protected boolean				m_watchForMove  = false;

    /**
     * Written only by initDisplayInfo; no method in this class reads it.
     */
    protected boolean				m_checkedOut	= false;

    /**
     * Mirrors the script element's slot number. The constructor loads it, setSlotIndex writes it
     * through, and eventObjectDataChange reloads it.
     */
    private int                     m_slotIndex;

    boolean							m_dataSaved = false;
    /**
     * Package-private. Only setBranch fills it, and getBranch wraps whatever it holds, including
     * null.
     */
    ScriptBranch					m_scriptBranch;
    int								m_traversalIndex;



    /**
     * With a null element, the data access and listener stay unset and the slot index keeps its
     * default of 0. Both factories depend on this: the DataNode factory passes null and fills the
     * state afterwards.
     */
    public ElementInstance(ScriptElement scriptElement) {
        m_scriptElement = scriptElement;

        if(m_scriptElement != null) {
            m_dataAccess = m_scriptElement.getDataAccess();

            m_slotIndex = m_scriptElement.getSlotNum();
            // Registration means this instance receives data events until cleanup or
            // eventObjectDeleted removes it. Each instance constructed with an element must
            // therefore be cleaned up when discarded.
            m_scriptElement.addListener(this);
        }
        
    }

    /** Stops listening to the underlying script element. */
    public void cleanup() {
        // Guarded so that cleanup is harmless on instances that never registered, such as those
        // from the DataNode factory.
        if(m_scriptElement != null) {
            m_scriptElement.removeListener(this);
        }
    }

    public void fromScriptElement(){
        // Requires a non-null m_scriptElement. A null XML payload leaves every field unchanged,
        // including the description and position.
        String xmlData = m_scriptElement.getXmlData();
        if(xmlData != null) {
            try {
                // The subclass reads its own fields from the parsed node first; the name and
                // coordinates columns of the element are applied afterwards.
                DataNode dataNode = DataNode.fromXML(xmlData);
                fromDataNode(dataNode);
                // These values come from the element's own columns, not the XML, and they are
                // applied after fromDataNode. Whatever the subclass read for description or
                // position is therefore overwritten.
                setDesc(m_scriptElement.getName());
                setXPos(m_scriptElement.getXPos());
                setYPos(m_scriptElement.getYPos());
            }
            catch (Exception ex) {
                // Parsing or subclass errors are logged and swallowed, so callers get no signal.
                // Fields already set by fromDataNode before the failure stay set, and the
                // description and position are not updated.
                Log.error("ElementInstance, Error: " + ex);
                ex.printStackTrace();
            }
        }

    }

    public DataAccess getDataAccess(){
        // Reads through the current script element on each call rather than returning the field
        // cached in the constructor. It therefore follows a replacement made by
        // eventObjectDataChange, and it requires m_scriptElement to be non-null.
        return m_scriptElement.getDataAccess();
    }

    public int getSlotIndex(){
        return m_slotIndex;
    }

    public void setSlotIndex(int slotIndex){
        // The field is assigned before, and again inside, the transaction, so it holds the new
        // value whatever the transaction's outcome. Without data access or an element, only the
        // field changes.
        m_slotIndex = slotIndex;
        if(m_dataAccess != null && m_scriptElement != null) {
            try {
                // The slot write is wrapped in its own transaction, so each call commits
                // separately.
                m_dataAccess.beginTransaction("Set Slot");
                m_scriptElement.setSlotNum(slotIndex);
                m_slotIndex = slotIndex;
                m_dataAccess.commit();
            }
            catch (Exception ex) {
                // Any failure in the slot write or commit rolls back the transaction and is
                // logged. The exception does not reach the caller.
                m_dataAccess.rollback();
                Log.error("ElementInstance, Error: " + ex);
                ex.printStackTrace();
            }
        }

    }


    public int getID() {
        return m_id;
    }

    public String getDesc(){
        return m_desc;
    }

    public void setDesc(String desc){
        m_desc = desc;
    }

    public void initDisplayInfo(boolean m_checkedOut) {
        // The parameter shares the field's name, so the explicit this is what makes the assignment
        // reach the field instead of the parameter.
        this.m_checkedOut = m_checkedOut;
    }
    
    public abstract String getComment();
    
    public abstract void setComment(String comment);
	
	public abstract boolean getCheckPoint();
	
	public abstract void setCheckPoint(boolean flag);
	

    /**
     * Writes the instance back to its element: subclass state as XML plus the position and
     * description columns. The data node is built even when there is no element, and no
     * transaction is opened here.
     */
    public void toScriptElement() {
        DataNode dataNode = toDataNode();
        String xmlData = new String(dataNode.toXML());

        // Without an element, the serialized XML is discarded and nothing is persisted.
        if(m_scriptElement != null) {
            m_scriptElement.setXmlData(xmlData);
            m_scriptElement.setXPos(m_xPos);
            m_scriptElement.setYPos(m_yPos);
            m_scriptElement.setName(m_desc);
        }
    }

    /**
     * The default is an empty array, never null, so callers can iterate it without checking;
     * subclasses that have branches override it.
     */
    public BranchObject[] getElementBranches(){
        return new BranchObject[0];
    }

    /**
     * Both convenience overloads pass copy as false, which is the form used for loading and
     * saving, as opposed to duplicating.
     */
    public void fromDataNode(DataNode dataNode){
        fromDataNode(dataNode, false);
    }


    public DataNode toDataNode(){
        return toDataNode(false);
    }


    /**
     * Subclasses implement the actual conversion. The copy flag is forwarded unchanged from
     * elementFactory(DataNode, boolean), and in the no-argument forms it is false.
     */
    public abstract DataNode toDataNode(boolean copy);
    public abstract void fromDataNode(DataNode dataNode, boolean copy);
    public abstract boolean supportsChildren();
    public abstract boolean supportsReturn();

    /**
     * Maps the element's command ID to a subclass and passes the element and parseXMLData through
     * to its constructor unchanged. An unknown or null ID returns null, and scriptElement must be
     * non-null. Every branch is tested, but the strings are distinct, so at most one constructor
     * runs and the order does not matter.
     */
    public static ElementInstance elementFactory(ScriptElement scriptElement, boolean parseXMLData) {
        ElementInstance newCommand = null;

        // The type string is matched exactly and case-sensitively; for example "trace" matches
        // nothing and yields null. A new command type needs a matching branch in this factory and
        // in the DataNode factory.
        String commandType = scriptElement.getScriptCommandID();
        if(commandType != null) {
            if(commandType.equals("Trace")) {
                newCommand = new com.mc.script.commands.element.Trace(scriptElement, parseXMLData);
            }
            if(commandType.equals("GetQID")) {
                newCommand = new com.mc.script.commands.element.GetQID(scriptElement, parseXMLData);
            }
            if(commandType.equals("SetQID")) {
                newCommand = new com.mc.script.commands.element.SetQID(scriptElement, parseXMLData);
            }
            if(commandType.equals("Reset")) {
                newCommand = new com.mc.script.commands.element.Reset(scriptElement, parseXMLData);
            }
            if(commandType.equals("SendKeys")) {
                newCommand = new com.mc.script.commands.element.SendKeys(scriptElement, parseXMLData);
            }
            if(commandType.equals("FindAndTouch")) {
                newCommand = new com.mc.script.commands.element.FindAndTouch(scriptElement, parseXMLData);
            }
            if(commandType.equals("FindTextAndTouch")) {
                newCommand = new com.mc.script.commands.element.FindTextAndTouch(scriptElement, parseXMLData);
            }
            if(commandType.equals("FindStateAndTouch")) {
                newCommand = new com.mc.script.commands.element.FindStateAndTouch(scriptElement, parseXMLData);
            }
            if(commandType.equals("Wait")) {
                newCommand = new com.mc.script.commands.element.Wait(scriptElement, parseXMLData);
            }
            if(commandType.equals("Continue")) {
                newCommand = new com.mc.script.commands.element.Continue(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitText")) {
                newCommand = new com.mc.script.commands.element.WaitText(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitTextObject")) {
                newCommand = new com.mc.script.commands.element.WaitTextObject(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitObject")) {
                newCommand = new com.mc.script.commands.element.WaitObject(scriptElement, parseXMLData);
            }
            if(commandType.equals("ExtractText")) {
                newCommand = new com.mc.script.commands.element.ExtractText(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitImage")) {
                newCommand = new com.mc.script.commands.element.WaitImage(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitEvent")) {
                newCommand = new com.mc.script.commands.element.WaitEvent(scriptElement, parseXMLData);
            }
            if(commandType.equals("SetVariable")) {
                newCommand = new com.mc.script.commands.element.SetVariable(scriptElement, parseXMLData);
            }
            if(commandType.equals("Branch")) {
                newCommand = new com.mc.script.commands.element.Branch(scriptElement, parseXMLData);
            }
            if(commandType.equals("Loop")) {
                newCommand = new com.mc.script.commands.element.Loop(scriptElement, parseXMLData);
            }
            if(commandType.equals("LoopDataset")) {
                newCommand = new com.mc.script.commands.element.LoopDataset(scriptElement, parseXMLData);
            }
            if(commandType.equals("Success")) {
                newCommand = new com.mc.script.commands.element.Success(scriptElement, parseXMLData);
            }
            if(commandType.equals("Fail")) {
                newCommand = new com.mc.script.commands.element.Fail(scriptElement, parseXMLData);
            }
            if(commandType.equals("Macro")) {
                newCommand = new com.mc.script.commands.element.Macro(scriptElement, parseXMLData);
            }
            if(commandType.equals("Hardware")) {
                newCommand = new com.mc.script.commands.element.Hardware(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitWeb")) {
                newCommand = new com.mc.script.commands.element.WaitWeb(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitAgent")) {
                newCommand = new com.mc.script.commands.element.WaitAgent(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitState")) {
                newCommand = new com.mc.script.commands.element.WaitState(scriptElement, parseXMLData);
            }
            if(commandType.equals("ExecuteAction")) {
                newCommand = new com.mc.script.commands.element.ExecuteAction(scriptElement, parseXMLData);
            }
            if(commandType.equals("JavaCommand")) {
                newCommand = new com.mc.script.commands.element.JavaCommand(scriptElement, parseXMLData);
            }
            if(commandType.equals("ExtCommand")) {
                newCommand = new com.mc.script.commands.element.ExtCommand(scriptElement, parseXMLData);
            }
            if(commandType.equals("ToggleTimer")) {
                newCommand = new com.mc.script.commands.element.ToggleTimer(scriptElement, parseXMLData);
            }
            if(commandType.equals("TieTogether")) {
                newCommand = new com.mc.script.commands.element.TieTogether(scriptElement, parseXMLData);
            }
            if(commandType.equals("JumpTerminal")) {
                newCommand = new com.mc.script.commands.element.JumpTerminal(scriptElement, parseXMLData);
            }
            if(commandType.equals("NavTo")) {
                newCommand = new com.mc.script.commands.element.NavTo(scriptElement, parseXMLData);
            }
            if(commandType.equals("VQMCommand")) {
                newCommand = new com.mc.script.commands.element.VQMCommand(scriptElement, parseXMLData);
            }
            if(commandType.equals("ToggleTransaction")) {
                newCommand = new com.mc.script.commands.element.ToggleTransaction(scriptElement, parseXMLData);
            }
            if(commandType.equals("PlayAudio")) {
                newCommand = new com.mc.script.commands.element.PlayAudio(scriptElement, parseXMLData);
            }
            if(commandType.equals("WaitAudio")) {
                newCommand = new com.mc.script.commands.element.WaitAudio(scriptElement, parseXMLData);
            }
            if(commandType.equals("TakeSnapshot")) {
                newCommand = new com.mc.script.commands.element.TakeSnapshot(scriptElement, parseXMLData);
            }
            if(commandType.equals("StartRecording")) {
                newCommand = new com.mc.script.commands.element.StartRecording(scriptElement, parseXMLData);
            }
            if(commandType.equals("StopRecording")) {
                newCommand = new com.mc.script.commands.element.StopRecording(scriptElement, parseXMLData);
            }
            if(commandType.equals("SendSMS")) {
                newCommand = new com.mc.script.commands.element.SendSMS(scriptElement, parseXMLData);
            }
            if(commandType.equals("UploadApplication")) {
                newCommand = new com.mc.script.commands.element.UploadApplication(scriptElement, parseXMLData);
            }
            if(commandType.equals("InitWebTest")) {
                newCommand = new com.mc.script.commands.element.InitWebTest(scriptElement, parseXMLData);
            }
            if(commandType.equals("ExecuteTestcase")) {
                newCommand = new com.mc.script.commands.element.ExecuteTestcase(scriptElement, parseXMLData);
            }
            if(commandType.equals("ExecuteCleanupAction")) {
                newCommand = new com.mc.script.commands.element.ExecuteCleanupAction(scriptElement, parseXMLData);
            }
            if(commandType.equals("WebFindAndClick")) {
                newCommand = new com.mc.script.commands.element.WebFindAndClick(scriptElement, parseXMLData);
            }
            if(commandType.equals("WebClick")) {
                newCommand = new com.mc.script.commands.element.WebClick(scriptElement, parseXMLData);
            }
            if(commandType.equals("WebElement")) {
                newCommand = new com.mc.script.commands.element.WebElement(scriptElement, parseXMLData);
            }
            if(commandType.equals("WebWaitText")) {
                newCommand = new com.mc.script.commands.element.WebWaitText(scriptElement, parseXMLData);
            }
            if(commandType.equals("WebWait")) {
                newCommand = new com.mc.script.commands.element.WebWait(scriptElement, parseXMLData);
            }
            if(commandType.equals("BrowserOpen")) {
                newCommand = new com.mc.script.commands.element.BrowserOpen(scriptElement, parseXMLData);
            }
            if(commandType.equals("BrowserClose")) {
                newCommand = new com.mc.script.commands.element.BrowserClose(scriptElement, parseXMLData);
            }
            if(commandType.equals("WebForm")) {
                newCommand = new com.mc.script.commands.element.WebForm(scriptElement, parseXMLData);
            }
            if(commandType.equals("AdbCommand")) {
                newCommand = new com.mc.script.commands.element.AdbCommand(scriptElement, parseXMLData);
            }
            if(commandType.equals("AdvancedFindAndTouch")) {
                newCommand = new com.mc.script.commands.element.AdvancedFindAndTouch(scriptElement, parseXMLData);
            }
            if(commandType.equals("AdvancedWaitEvent")) {
                newCommand = new com.mc.script.commands.element.AdvancedWaitEvent(scriptElement, parseXMLData);
            }
            if(commandType.equals("SimpleWaitEvent")) {
                newCommand = new com.mc.script.commands.element.SimpleWaitEvent(scriptElement, parseXMLData);
            }
            if(commandType.equals("AdvancedUploadApp")) {
                newCommand = new com.mc.script.commands.element.AdvancedUploadApp(scriptElement, parseXMLData);
            }
            if(commandType.equals("AdvancedLoop")) {
                newCommand = new com.mc.script.commands.element.AdvancedLoop(scriptElement, parseXMLData);
            }
            if(commandType.equals("AdvancedSetVariable")) {
                newCommand = new com.mc.script.commands.element.AdvancedSetVariable(scriptElement, parseXMLData);
            }
            if(commandType.equals("ToggleRecording")) {
                newCommand = new com.mc.script.commands.element.ToggleRecording(scriptElement, parseXMLData);
            }
            if(commandType.equals("ToggleExtractLog")) {
                newCommand = new com.mc.script.commands.element.ToggleExtractLog(scriptElement, parseXMLData);
            }
            if(commandType.equals("FailTransaction")) {
                newCommand = new com.mc.script.commands.element.FailTransaction(scriptElement, parseXMLData);
            }
            if(commandType.equals("CaptureFromDevice")) {
                newCommand = new com.mc.script.commands.element.CaptureFromDevice(scriptElement, parseXMLData);
            }
            if(commandType.equals("LaunchApp")) {
                newCommand = new com.mc.script.commands.element.LaunchApp(scriptElement, parseXMLData);
            }
            if(commandType.equals("CloseApp")) {
                newCommand = new com.mc.script.commands.element.CloseApp(scriptElement, parseXMLData);
            }
            if(commandType.equals("ClickText")) {
                newCommand = new com.mc.script.commands.element.ClickText(scriptElement, parseXMLData);
            }
            if(commandType.equals("EnterText")) {
                newCommand = new com.mc.script.commands.element.EnterText(scriptElement, parseXMLData);
            }
            if(commandType.equals("ExtractTextObject")) {
                newCommand = new com.mc.script.commands.element.ExtractTextObject(scriptElement, parseXMLData);
            }
            if(commandType.equals("PickData")) {
                newCommand = new com.mc.script.commands.element.PickData(scriptElement, parseXMLData);
            }
       }

        // Null here means the type was missing or unrecognised; callers must check before use.
        return newCommand;
    }


    /**
     * Delegates with copy set to false, the same default the fromDataNode overload uses.
     */
    public static ElementInstance elementFactory(DataNode dataNode){
        return elementFactory(dataNode, false);
    }

    /**
     * Builds a detached instance from a serialized node: the subclass is constructed with no
     * script element, then filled from the node. The result has no data access or listener, so its
     * later slot or data changes are not persisted until it is tied to an element elsewhere.
     */
    public static ElementInstance elementFactory(DataNode dataNode, boolean copy) {
        ElementInstance newCommand
        = null;

        // This factory reads the type from the node's "name" key, whereas the other factory reads
        // the element's command ID. A node must carry the same type strings under that key.
        String commandType = dataNode.get("name");
        // The slot is read before the type check, but it is only applied after an instance has
        // been created.
        int slotNum = dataNode.getInt("SlotNum");
        if(commandType != null) {
            if(commandType.equals("Trace")) {
                // Passing null and false produces an instance with empty state, and fromDataNode
                // then supplies every field.
                newCommand = new com.mc.script.commands.element.Trace(null, false);
                // The copy flag is forwarded so the subclass can tell a duplicate apart from a
                // plain load.
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("GetQID")) {
                newCommand = new com.mc.script.commands.element.GetQID(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("SetQID")) {
                newCommand = new com.mc.script.commands.element.SetQID(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Reset")) {
                newCommand = new com.mc.script.commands.element.Reset(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("SendKeys")) {
                newCommand = new com.mc.script.commands.element.SendKeys(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("FindAndTouch")) {
                newCommand = new com.mc.script.commands.element.FindAndTouch(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("FindTextAndTouch")) {
                newCommand = new com.mc.script.commands.element.FindTextAndTouch(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("FindStateAndTouch")) {
                newCommand = new com.mc.script.commands.element.FindStateAndTouch(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Wait")) {
                newCommand = new com.mc.script.commands.element.Wait(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Continue")) {
                newCommand = new com.mc.script.commands.element.Continue(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitText")) {
                newCommand = new com.mc.script.commands.element.WaitText(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitTextObject")) {
                newCommand = new com.mc.script.commands.element.WaitTextObject(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitObject")) {
                newCommand = new com.mc.script.commands.element.WaitObject(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ExtractText")) {
                newCommand = new com.mc.script.commands.element.ExtractText(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitImage")) {
                newCommand = new com.mc.script.commands.element.WaitImage(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitEvent")) {
                newCommand = new com.mc.script.commands.element.WaitEvent(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("SetVariable")) {
                newCommand = new com.mc.script.commands.element.SetVariable(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Branch")) {
                newCommand = new com.mc.script.commands.element.Branch(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Loop")) {
                newCommand = new com.mc.script.commands.element.Loop(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("LoopDataset")) {
                newCommand = new com.mc.script.commands.element.LoopDataset(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Success")) {
                newCommand = new com.mc.script.commands.element.Success(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Fail")) {
                newCommand = new com.mc.script.commands.element.Fail(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Macro")) {
                newCommand = new com.mc.script.commands.element.Macro(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("Hardware")) {
                newCommand = new com.mc.script.commands.element.Hardware(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitWeb")) {
                newCommand = new com.mc.script.commands.element.WaitWeb(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitAgent")) {
                newCommand = new com.mc.script.commands.element.WaitAgent(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitState")) {
                newCommand = new com.mc.script.commands.element.WaitState(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ExecuteAction")) {
                newCommand = new com.mc.script.commands.element.ExecuteAction(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("JavaCommand")) {
                newCommand = new com.mc.script.commands.element.JavaCommand(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ExtCommand")) {
                newCommand = new com.mc.script.commands.element.ExtCommand(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ToggleTimer")) {
                newCommand = new com.mc.script.commands.element.ToggleTimer(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("TieTogether")) {
                newCommand = new com.mc.script.commands.element.TieTogether(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("JumpTerminal")) {
                newCommand = new com.mc.script.commands.element.JumpTerminal(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("NavTo")) {
                newCommand = new com.mc.script.commands.element.NavTo(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("VQMCommand")) {
                newCommand = new com.mc.script.commands.element.VQMCommand(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ToggleTransaction")) {
                newCommand = new com.mc.script.commands.element.ToggleTransaction(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("PlayAudio")) {
                newCommand = new com.mc.script.commands.element.PlayAudio(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WaitAudio")) {
                newCommand = new com.mc.script.commands.element.WaitAudio(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("TakeSnapshot")) {
                newCommand = new com.mc.script.commands.element.TakeSnapshot(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("StartRecording")) {
                newCommand = new com.mc.script.commands.element.StartRecording(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("StopRecording")) {
                newCommand = new com.mc.script.commands.element.StopRecording(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("SendSMS")) {
                newCommand = new com.mc.script.commands.element.SendSMS(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("UploadApplication")) {
                newCommand = new com.mc.script.commands.element.UploadApplication(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("InitWebTest")) {
                newCommand = new com.mc.script.commands.element.InitWebTest(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ExecuteTestcase")) {
                newCommand = new com.mc.script.commands.element.ExecuteTestcase(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ExecuteCleanupAction")) {
                newCommand = new com.mc.script.commands.element.ExecuteCleanupAction(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WebFindAndClick")) {
                newCommand = new com.mc.script.commands.element.WebFindAndClick(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WebClick")) {
                newCommand = new com.mc.script.commands.element.WebClick(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WebElement")) {
                newCommand = new com.mc.script.commands.element.WebElement(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WebWaitText")) {
                newCommand = new com.mc.script.commands.element.WebWaitText(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WebWait")) {
                newCommand = new com.mc.script.commands.element.WebWait(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("BrowserOpen")) {
                newCommand = new com.mc.script.commands.element.BrowserOpen(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("BrowserClose")) {
                newCommand = new com.mc.script.commands.element.BrowserClose(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("WebForm")) {
                newCommand = new com.mc.script.commands.element.WebForm(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("AdbCommand")) {
                newCommand = new com.mc.script.commands.element.AdbCommand(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("AdvancedFindAndTouch")) {
                newCommand = new com.mc.script.commands.element.AdvancedFindAndTouch(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("AdvancedWaitEvent")) {
                newCommand = new com.mc.script.commands.element.AdvancedWaitEvent(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("SimpleWaitEvent")) {
                newCommand = new com.mc.script.commands.element.SimpleWaitEvent(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("AdvancedUploadApp")) {
                newCommand = new com.mc.script.commands.element.AdvancedUploadApp(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("AdvancedLoop")) {
                newCommand = new com.mc.script.commands.element.AdvancedLoop(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("AdvancedSetVariable")) {
                newCommand = new com.mc.script.commands.element.AdvancedSetVariable(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ToggleRecording")) {
                newCommand = new com.mc.script.commands.element.ToggleRecording(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ToggleExtractLog")) {
                newCommand = new com.mc.script.commands.element.ToggleExtractLog(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("FailTransaction")) {
                newCommand = new com.mc.script.commands.element.FailTransaction(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("CaptureFromDevice")) {
                newCommand = new com.mc.script.commands.element.CaptureFromDevice(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("LaunchApp")) {
                newCommand = new com.mc.script.commands.element.LaunchApp(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("CloseApp")) {
                newCommand = new com.mc.script.commands.element.CloseApp(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ClickText")) {
                newCommand = new com.mc.script.commands.element.ClickText(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("EnterText")) {
                newCommand = new com.mc.script.commands.element.EnterText(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("ExtractTextObject")) {
                newCommand = new com.mc.script.commands.element.ExtractTextObject(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
            if(commandType.equals("PickData")) {
                newCommand = new com.mc.script.commands.element.PickData(null, false);
                newCommand.fromDataNode(dataNode, copy);
            }
         }
        // A slot number of 0 is skipped, which leaves the instance's slot as it already stands.
        // Because the instance has no script element, setSlotIndex here only stores the value
        // locally, with no transaction.
        if(newCommand != null && slotNum != 0) {
            newCommand.setSlotIndex(slotNum);
        }
        return newCommand;
    }

    public ScriptComponent getScriptElement(){
        // Returns a new wrapper on every call, so two calls give distinct objects around the same
        // element; the wrapped element may be null.
        return new ScriptComponent(m_scriptElement);
    }


    public int getSortIndex() {
        return m_sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        m_sortIndex = sortIndex;
    }

    public int getStartDevice() {
        // Reads straight from the script element and fails if there is none.
        return m_scriptElement.getStartPhoneNum();
    }

    public int getXPos(){
        return m_xPos;
    }


    public void setXPos(int xPos){
        m_xPos = xPos;
    }


    public int getYPos(){
        return m_yPos;
    }

    public void setYPos(int yPos){
        m_yPos = yPos;
    }

    /**
     * Called at the start of a drag. It records the element's own start position and, when the
     * element is selected, its offset from the primary element. A selected element needs a
     * non-null primaryObject, because the offset dereferences it.
     */
    public void saveStartXY(boolean isSelected, ElementInstance primaryObject){
       	m_primaryMovedElement = primaryObject;
        m_isSelected = isSelected;
        m_startX = getXPos();
        m_startY = getYPos();
        if(m_isSelected){
          	// Example: this element is at (150, 80) and the primary is at (100, 50), giving an
          	// offset of (50, 30).
          	m_selOffsetX = getXPos() - m_primaryMovedElement.getXPos();
           	m_selOffsetY = getYPos() -  m_primaryMovedElement.getYPos();
        }
    }


    /**
     * Restores the saved start position whether or not the element was selected, for example to
     * undo a drag.
     */
    public void restoreStartXY(){
        setXPos(m_startX);
        setYPos(m_startY);
    }

    /**
     * Unselected elements are left where they are. Continuing the example above, after the primary
     * moves to (200, 120) this element is placed at (250, 150), keeping the group's shape.
     */
    public void restoreOffsetXY(){
       if(m_isSelected){
        	setXPos(m_primaryMovedElement.getXPos() + m_selOffsetX);
        	setYPos(m_primaryMovedElement.getYPos() + m_selOffsetY);
       }
    }

    public void setTraversed(boolean traversed) {
        m_traversed = traversed;
    }

    public boolean getTraversed() {
        return m_traversed;
    }

    public void setValidReturn(boolean validReturn) {
        m_validReturn = validReturn;
    }

    public boolean getValidReturn() {
        return m_validReturn;
    }

    public void setPreviousLink(IElementLink prevNode) {
        // The cast accepts null, but any IElementLink that is not an ElementInstance throws
        // ClassCastException. The same rule holds for every link setter below.
        m_previousElement = (ElementInstance) prevNode;
    }

    public IElementLink getPreviousLink(){
        return m_previousElement;
    }

    public void setNextLink(IElementLink nextNode) {
        m_nextElement = (ElementInstance) nextNode;
    }

    public IElementLink getNextLink(){
        return m_nextElement;
    }


    public void setReturnLink(IElementLink returnNode) {
        m_returnElement = (ElementInstance) returnNode;
    }

    public IElementLink getReturnLink(){
        return m_returnElement;
    }


    public void setNestedLink(IElementLink nestedNode) {
        m_nestedElement = (ElementInstance) nestedNode;
    }

    public IElementLink getNestedLink(){
        return m_nestedElement;
    }

    public void setBranchName(String branchName) {
        m_branchName = branchName;
    }

    public void setBranch(ScriptBranchComponent branchObject){
        // The component must be non-null; only the underlying ScriptBranch is kept, not the
        // wrapper passed in.
        m_scriptBranch = branchObject.getScriptBranch();
    }

    public ScriptBranchComponent getBranch(){
        // Wraps the stored branch in a new component on each call, even when no branch has been
        // set.
        return new ScriptBranchComponent(m_scriptBranch);
    }

    public String getBranchName(){
        return m_branchName;
    }

    public void setAddInProgress(boolean addInProgress){
          m_addInProgress = addInProgress;
    }

    public boolean getAddInProgress(){
           return m_addInProgress;
    }

    public void setParentLink(IElementLink parentNode){
          m_parentElement = (ElementInstance) parentNode;
    }
    public IElementLink getParentLink(){
    	
    	  return m_parentElement;
    }

    public void setPreviousSiblingLink(IElementLink siblingNode){
        m_previousSibling = (ElementInstance) siblingNode;
    }
    public IElementLink getPreviousSiblingLink(){

          return m_previousSibling;
    }

    public void setNextSiblingLink(IElementLink siblingNode){
        m_nextSibling = (ElementInstance) siblingNode;
    }
    public IElementLink getNextSiblingLink(){

          return m_nextSibling;
    }

    public void setMaxXExtent(int maxXExtent){
        m_maxXExtent = maxXExtent;
    }
    public int getMaxXExtent(){
        return m_maxXExtent;
    }

    /**
     * The default reports that no variable is used; subclasses that hold variable references
     * override it.
     */
    public boolean containsVariable(String string){
        return false;
    }


    /**
     * The default does nothing. Subclasses that report variables in containsVariable are expected
     * to rename them here.
     */
    public void renameVariable(String find, String replace){
        return;
    }


    public void setMaxYExtent(int maxYExtent){
        m_maxYExtent = maxYExtent;
    }
    public int getMaxYExtent(){
        return m_maxYExtent;
    }
    
    public abstract String[] getVisisbleFields();

    /**
     * Reacts only when the replacement is a ScriptElement and this instance already mirrors one.
     * Other objects, and instances without an element, are ignored.
     */
    public void eventObjectDataChange(DataObject dataOldObject, DataObject dataNewObject){
        if((dataNewObject instanceof ScriptElement) && (m_scriptElement != null)) {
            // The listener moves from the old element to the new one before reloading, so the old
            // element stops notifying this instance and later events come from the replacement.
            m_scriptElement.removeListener(this);
            m_scriptElement = (ScriptElement) dataNewObject;
            m_scriptElement.addListener(this);
            // Reloads subclass state, description and position from the new element's data, with
            // the same swallow-and-log handling on errors.
            fromScriptElement();
            // The slot is re-read here because fromScriptElement does not touch it.
            m_slotIndex = m_scriptElement.getSlotNum();
        }
    }

    public void eventObjectDeleted(DataObject dataObject){
        // Only the deletion of this instance's own element unregisters it; m_scriptElement still
        // points at the deleted object afterwards.
        if(dataObject == m_scriptElement) {
            dataObject.removeListener(this);
        }
    }

    public void setTraversalIndex(int traversalIndex)
    {
    	m_traversalIndex = traversalIndex;
    }

    public int getTraversalIndex()
    {
    	return m_traversalIndex;
    }

    /**
     * Equivalent to setNextLink, with the same cast rule.
     */
    public void setNextElement(ElementInstance nextElement){
    	
    	setNextLink(nextElement);
    }
    
    public ElementInstance getNextElement(){
    	
    	// Casts back the stored link, which only ever holds an ElementInstance or null, so the
    	// cast cannot fail here.
    	return (ElementInstance) getNextLink();
    }
    
    /** Orders elements by row, then by column. */
    public int compareTo(Object obj) {
		
		// The argument must implement IElementLink, otherwise ClassCastException is thrown.
		IElementLink element = (IElementLink)obj;
		
		// Example: (10, 20) against (5, 30) gives 20 - 30 = -10, so this element sorts first
		// despite its larger X. Against (5, 20), the rows match and 10 - 5 = 5 sorts it after.
		if ( getYPos() == element.getYPos() ) {
    		
    		return getXPos() - element.getXPos();
    	
    	} else {
    		
    		return getYPos() - element.getYPos();
    	}
	}
	
	/**
	 * Property events are ignored by default; subclasses that need them override this.
	 */
	public void propertyChange(PropertyChangeEvent event) {}

	
}
