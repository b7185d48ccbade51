/*
 * A branch that keeps one ElementHelper per helper class and marks one of them as active.
 * Serialization writes the active helper's simple class name, plus a "helpers" child with one node
 * per helper, each named after its helper's simple class name. Loading resolves those names to
 * classes in com.mc.script.commands.element, creates them reflectively and restores their data. If
 * no loaded helper matches the active name and none was active before, a HelperWaitImage helper
 * becomes active.
 */
package com.mc.script.commands.branch;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.util.xml.DataNodeUtils;
import com.mc.obmodel.ScriptBranch;
import com.mc.script.commands.element.ElementHelper;
import com.mc.script.commands.element.ElementInstance;
import com.mc.script.commands.element.HelperWaitImage;

import java.util.HashMap;
import java.util.Map;

public class BranchWaitEvent extends BranchObject
{
    protected static final String XML_BRANCH = "branch";
    protected static final String XML_TYPE = "BranchWaitEvent";

    /**
     * Keyed by concrete class, so there is at most one helper of each class.
     */
    private final Map<Class<?>, ElementHelper> m_helpers = new HashMap<Class<?>, ElementHelper>();

    private ElementHelper m_activeHelper;

    /**
     * No helper is cached or active until retrieveHelper, setActiveHelper or a load runs;
     * toDataNode then omits ActiveHelper.
     */
    public BranchWaitEvent(ElementInstance parent, String branchType, String branchName)
    {
        super(parent, branchType, branchName);
    }

    public BranchWaitEvent(ElementInstance parent, ScriptBranch scriptBranch, boolean parseXMLData)
    {
        super(parent, scriptBranch);
        if (parseXMLData)
        {
            fromScriptBranch();
        }
    }

    public ElementHelper getActiveHelper()
    {
        return m_activeHelper;
    }

    /**
     * Returns the cached helper for the class, or creates one through its no-argument constructor
     * and caches it. Repeated calls with the same class return the same instance.
     */
    public <T extends ElementHelper> T retrieveHelper(Class<T> helperClass)
    {
        if (helperClass == null) throw new IllegalArgumentException("No helper class specified");

        T result = helperClass.cast(m_helpers.get(helperClass));
        if (result == null)
        {
            result = createHelper(helperClass);
            m_helpers.put(helperClass, result);
        }

        return result;
    }

    /**
     * Also caches the helper under its runtime class, replacing any earlier helper of that class.
     */
    public void setActiveHelper(ElementHelper helper)
    {
        if (helper == null) throw new IllegalArgumentException("No active helper specified");
        m_activeHelper = helper;
        m_helpers.put(helper.getClass(), m_activeHelper);
    }

    @Override
    protected void fromDataNodeInternal(DataNode node)
    {
        final DataNode helpersNode = new DataNode("helpers");
        for (ElementHelper helper : m_helpers.values())
        {
            DataNode helperNode = new DataNode("helper");
            helper.toDataNode(helperNode);
            helpersNode.addChild(helperNode);
        }
        // Each node's name is used as a simple class name. Names that cannot be resolved are
        // logged and skipped, and a loaded helper replaces any cached helper of the same class.
        for (DataNode helperNode : DataNodeUtils.getChildren(node, "helpers.helper"))
        {
            String helperClassName = helperNode.getName();
            ElementHelper helper = createHelper(helperClassName);
            if (helper != null)
            {
                helper.fromDataNode(helperNode);
                m_helpers.put(helper.getClass(), helper);
            }
        }

        String activeHelperClass = node.get("ActiveHelper");
        // Matches by simple class name; with no match, m_activeHelper keeps the value it had
        // before this load.
        for (ElementHelper helper : m_helpers.values())
        {
            if (helper.getClass().getSimpleName().equals(activeHelperClass))
            {
                m_activeHelper = helper;
                break;
            }
        }

        if (m_activeHelper == null)
            m_activeHelper = retrieveHelper(HelperWaitImage.class);
    }

    @Override
    protected DataNode toDataNode(DataNode node)
    {
        if (m_activeHelper != null)
        {
            node.put("ActiveHelper", m_activeHelper.getClass().getSimpleName());
        }

        final DataNode helpersNode = new DataNode("helpers");
        // HashMap order is unspecified, so helper nodes may come out in any order; loading keys by
        // class and does not depend on it.
        for (ElementHelper helper : m_helpers.values())
        {
            DataNode helperNode = new DataNode("helper");
            helper.toDataNode(helperNode);
            helperNode.setName(helper.getClass().getSimpleName());
            helpersNode.addChild(helperNode);
        }

        node.setCategory(XML_BRANCH);
        node.setName(XML_TYPE);
        node.addChild(helpersNode);
        return node;
    }

    /**
     * Returns null instead of throwing, so one bad helper entry does not stop the rest of the
     * load.
     */
    private ElementHelper createHelper(String helperClassName)
    {
        try
        {
            Class<? extends ElementHelper> helperClass =
                (Class<? extends ElementHelper>)Class.forName("com.mc.script.commands.element." + helperClassName);
            return createHelper(helperClass);
        }
        catch (ClassNotFoundException e)
        {
            Log.error("Unknown helper class: " + helperClassName, e);
        }
        catch (ClassCastException e)
        {
            Log.error("Class \"" + helperClassName + "\" is not a helper", e);
        }
        return null;
    }

    /**
     * Needs an accessible no-argument constructor; an instantiation failure is wrapped in a
     * RuntimeException.
     */
    private static <T extends ElementHelper> T createHelper(Class<T> helperClass)
    {
        try
        {
            return helperClass.newInstance();
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException("Programming error: unable to create a helper", e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException("Programming error: unable to create a helper", e);
        }
    }
}
