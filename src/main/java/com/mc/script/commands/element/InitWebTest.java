/*
 * Holds a web test start command: its URL, init method, checkpoint flag and comment, plus the id,
 * description and position kept in inherited fields. It can load itself from the ScriptElement at
 * construction. It copies its data to and from a DataNode tagged command rather than helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class InitWebTest extends ElementInstance
{
    /**
     * These names match the keys used below and the getter names, e.g. URL with getURL.
     */
    public static String[] s_visibleFields = new String[]{"URL","InitMethod","CheckPoint","Comment"};

    String m_url = "";
    int m_initMethod = 1;
    boolean m_isCheckPoint = false;
    String m_comment = "";

    public InitWebTest(ScriptElement scriptElement, boolean parseXMLData)
    {
        super(scriptElement);
        // Field initializers have already run by the time super returns, so values set by
        // fromScriptElement are not reset to the defaults above. Passing false leaves those
        // defaults in place.
        if(parseXMLData)
        {
            fromScriptElement();
        }
    }

    public boolean supportsChildren() { return false; }
    public boolean supportsReturn() { return false; }

    public String getURL()
    {
        return m_url;
    }
    public void setURL(String newValue) { m_url = newValue; }

    public int getInitMethod() {
        return m_initMethod;
    }
    public void setInitMethod(int newValue) { m_initMethod = newValue; }

    /**
     * Returns true only when snapshots are not disabled and the flag is set. toDataNode writes the
     * raw flag, so a stored true is kept in the node even while this getter returns false.
     */
    public boolean getCheckPoint() { return (!isSnapshotDisabled() && m_isCheckPoint); }
    public void setCheckPoint(boolean newValue) { m_isCheckPoint = newValue; }

    public String getComment() { return m_comment; }
    public void setComment(String newValue) { m_comment = newValue; }

    public boolean containsVariable(final String variable) { return false; }
    public void renameVariable(final String variable, final String replace) {}

    @Override
    public BranchObject[] getElementBranches()
    {
        return new BranchObject[0];
    }

    @Override
    public void fromDataNode(DataNode dataNode)
    {
        fromDataNode(dataNode, false);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_id = dataNode.getInt("ID");
        // The description uses plain get and put, not the typed string calls the other fields use.
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");
        m_url = dataNode.getString("URL");
        m_initMethod = dataNode.getInt("InitMethod");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_comment = dataNode.getString("Comment");
    }

    @Override
    public DataNode toDataNode(boolean recursive)
    {
        DataNode dataNode = new DataNode("command");
        dataNode.setName("InitWebTest");
        return toDataNode(dataNode, recursive);
    }

    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putString("URL", m_url);
        dataNode.putInt("InitMethod", m_initMethod);
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putString("Comment", m_comment);

        return dataNode;
    }

    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
