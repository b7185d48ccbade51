/*
 * Models one named, typed branch of a script element, together with the chain of child elements
 * that sit inside it. It keeps that state mirrored into a ScriptBranchComponent. The final
 * fromDataNode and toDataNode methods handle name, type and position, then call the
 * fromDataNodeInternal and toDataNode(DataNode) hooks so subclasses can add their own fields. The
 * name, type and position setters write the non-recursive serialization back into the component as
 * XML, and fromScriptBranch reads it back.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.script.IBranchLink;
import com.mc.script.commands.element.ElementInstance;
import com.mc.test.script.ScriptBranchComponent;

import java.util.ArrayList;

public abstract class BranchObject implements IBranchLink
{
    protected static final String XML_BRANCH = "branch";
    /**
     * Receives the serialized XML, name, type and position; it stays null when the second
     * constructor is given a null ScriptBranch.
     */
    protected ScriptBranchComponent m_scriptBranch;
    protected String m_name;
    protected String m_type;
    protected int m_position;
    /**
     * Head of a singly linked list of children followed through getNextElement; null means the
     * branch has no children.
     */
    protected ElementInstance m_rootChild = null;
    protected ElementInstance m_elementInstance;

    /**
     * When the parent's script element wraps a ScriptElement, the new component is bound to that
     * element's data access and script; otherwise it is built from the parent's script element as
     * it is. Position stays 0 here.
     */
    public BranchObject(ElementInstance parent, String branchType, String branchName)
    {
        m_elementInstance = parent;
        m_name = branchName;
        m_type = branchType;
        if (parent.getScriptElement() != null)
        {
            ScriptElement element = parent.getScriptElement().getScriptElement();
            if (element != null)
            {
                m_scriptBranch = new ScriptBranchComponent(element.getDataAccess(), element.getScript(), true);
                m_scriptBranch.setScriptElement(element);
                m_scriptBranch.setScript(element.getScript());
            }
            else
            {
                m_scriptBranch = new ScriptBranchComponent(parent.getScriptElement());
            }
        }
        else
        {
            m_scriptBranch = new ScriptBranchComponent(parent.getScriptElement());
        }
        m_scriptBranch.setType(m_type);
        m_scriptBranch.setName(m_name);
    }

    /**
     * Copies name, type and position from the existing branch. With a null branch these keep their
     * defaults and there is no component. Branch-specific XML is not parsed here; subclasses call
     * fromScriptBranch for that.
     */
    public BranchObject(ElementInstance parent, ScriptBranch scriptBranch)
    {
        m_elementInstance = parent;
        if (scriptBranch != null)
        {
            m_scriptBranch = new ScriptBranchComponent(scriptBranch);
            m_name = m_scriptBranch.getName();
            m_type = m_scriptBranch.getType();
            m_position = m_scriptBranch.getBranchPosition();
        }
    }

    public ElementInstance getElementInstance()
    {
        return m_elementInstance;
    }

    @Override
    public ElementInstance getRootChild()
    {
        return m_rootChild;
    }

    public void setRootChild(ElementInstance rootChild)
    {
        m_rootChild = rootChild;
    }

    /**
     * Returns an empty array when m_rootChild is null.
     */
    public ElementInstance[] getChildElements()
    {
        ArrayList<ElementInstance> result = new ArrayList<ElementInstance>();
        ElementInstance currentChild = m_rootChild;
        while (currentChild != null)
        {
            result.add(currentChild);
            currentChild = currentChild.getNextElement();
        }
        return result.toArray(new ElementInstance[0]);
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * The new name reaches the component's XML at once, because toScriptBranch re-serializes the
     * whole branch.
     */
    public void setName(String name)
    {
        m_name = name;
        toScriptBranch();
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
        toScriptBranch();
    }

    @Override
    public boolean getIsConditional()
    {
        return true;
    }

    public int getPosition()
    {
        return m_position;
    }

    public void setPosition(int position)
    {
        m_position = position;
        toScriptBranch();
    }

    @Override
    public ScriptBranchComponent getScriptBranch()
    {
        return m_scriptBranch;
    }

    /**
     * Uses the non-recursive serialization, so child elements are never part of the stored XML.
     * Does nothing when there is no component.
     */
    public void toScriptBranch()
    {
        if (m_scriptBranch != null)
        {
            DataNode dataNode = toDataNode();
            String xmlData = new String(dataNode.toXML());
            m_scriptBranch.setXmlData(xmlData);
            m_scriptBranch.setName(m_name);
            m_scriptBranch.setType(m_type);
            m_scriptBranch.setBranchPosition(m_position);
        }
    }

    /**
     * A null XML string leaves the object unchanged; a parse failure is logged and printed rather
     * than thrown.
     */
    public void fromScriptBranch()
    {
        String xmlData = m_scriptBranch.getXmlData();
        if (xmlData != null)
        {
            try
            {
                DataNode dataNode = DataNode.fromXML(xmlData);
                fromDataNode(dataNode);
            }
            catch (Exception ex)
            {
                Log.error("BranchObject, Error: " + ex);
                ex.printStackTrace();
            }
        }
    }

    public final void fromDataNode(DataNode captureNode)
    {
        fromDataNode(captureNode, false);
    }

    /**
     * With recursive set, each "command" child is built by ElementInstance.elementFactory and
     * linked in document order, and the first one becomes m_rootChild. If there are no command
     * children, m_rootChild keeps its earlier value.
     */
    public final void fromDataNode(DataNode captureNode, boolean recursive)
    {
        m_name = captureNode.get("Name");
        m_type = captureNode.get("Type");
        m_position = captureNode.getInt("Position");
        fromDataNodeInternal(captureNode);
        if (recursive)
        {
            // parse the child commands
            DataNode[] childElements = captureNode.findChildren("command");
            ElementInstance lastChild = null;
            for (DataNode childNode : childElements)
            {
                ElementInstance childElement = ElementInstance.elementFactory(childNode, recursive);
                if (lastChild != null)
                {
                    lastChild.setNextElement(childElement);
                }
                else
                {
                    m_rootChild = childElement;
                }
                lastChild = childElement;
            }
        }
    }

    @Override
    public final DataNode toDataNode()
    {
        return toDataNode(false);
    }

    // recursive toDataNode will include child nodes in the DataNode
    public final DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode(XML_BRANCH);
        dataNode.put("Name", m_name);
        dataNode.put("Type", m_type);
        dataNode.putInt("Position", m_position);
        // The subclass hook may rename the node or add attributes. Children are appended only
        // after it runs, each serialized with the same recursive flag.
        dataNode = toDataNode(dataNode);
        if (recursive)
        {
            ElementInstance currentChild = m_rootChild;
            while (currentChild != null)
            {
                dataNode.addChild(currentChild.toDataNode(recursive));
                currentChild = currentChild.getNextElement();
            }
        }
        return dataNode;
    }
    
    /**
     * Called after name, type and position have been read, so subclasses can rely on them.
     */
    protected abstract void fromDataNodeInternal(DataNode captureNode);

    protected abstract DataNode toDataNode(DataNode captureNode);
    
    @Override
    public String toString()
    {
        return getName();
    }
}
