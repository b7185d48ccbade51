/*
 * Holds the settings of a web wait step. These are the chosen page and its captured DOM, how the
 * target element is selected, optional extra conditions for the XPath, and an action with its
 * input. Each optional condition is a boolean flag paired with a string value. fromDataNode and
 * toDataNode copy every field under the same keys, so a written node reads back unchanged. No
 * children are involved, so the recursive flag has no effect.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperWebWait extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};


    /**
     * Several fields are stored under keys that differ from their names: m_pageDomXML as Dom,
     * m_captureFullWebPage as CaptureProof, m_elementBy as SelectElementBy, m_isTagSelected as
     * IsAttributeSelected and m_selectedAction as ActionToPerform. The public accessors follow the
     * key names.
     */
    String m_selectedPage = "";
    String m_pageDomXML = "";
    /**
     * Starts as null, unlike the other strings, which start empty, so code reading it before a
     * load must allow for null.
     */
    String m_domID = null;
    String m_extractedData= "";
    boolean m_captureFullWebPage = false;

    String m_elementBy = "";
    boolean m_isTypeCustom = false;
    String m_typeValue = "";

    String m_xpathReceived = "";

    boolean m_isTagSelected = false;
    String m_selectedAttr = "";
    boolean m_isAttribValueCustom = false;
    String m_AttrValue = "";

    /**
     * Each flag here says whether its paired string is in use. The two are stored and read
     * independently, so a value is kept even while its flag is off.
     */
    boolean m_isIndexSelected = false;
    String m_indexValue = "";

    boolean m_isContainsSelected = false;
    String m_containsValue = "";

    String m_selectedAction= "";
    String m_DataForSetValueAction= "";


    public HelperWebWait()
    {
    }

    public boolean supportsChildren() { return false; }
    public boolean supportsReturn() { return false; }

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
    public void fromDataNode(DataNode dataNode, boolean recursive) {
        m_selectedPage = dataNode.getString("SelectedPage");
        m_pageDomXML = dataNode.getString("Dom");
        m_domID = dataNode.getString("DomID");
        m_extractedData = dataNode.getString("ExtractedData");
        m_captureFullWebPage = dataNode.getBool("CaptureProof");

        m_elementBy = dataNode.getString("SelectElementBy");
        m_isTypeCustom = dataNode.getBool("IsTypeCustom");
        m_typeValue = dataNode.getString("TypeValue");

        m_xpathReceived = dataNode.getString("XPathReceived");

        //Getting Extra parameters for xPath

        m_isTagSelected = dataNode.getBool("IsAttributeSelected");
        // The attribute flag comes from IsAttributeSelected into m_isTagSelected. From here on,
        // the attribute name, attribute value, index and contains settings each arrive as a flag
        // followed by its value.
        m_selectedAttr = dataNode.getString("SelectedAttribute");

        m_isAttribValueCustom = dataNode.getBool("IsAttributeValueCustom");
        m_AttrValue = dataNode.getString("AttributeValue");

        m_isIndexSelected = dataNode.getBool("IsIndexSelected");
        m_indexValue = dataNode.getString("IndexValue");

        m_isContainsSelected = dataNode.getBool("IsContainsSelected");
        m_containsValue = dataNode.getString("ContainsValue");

        //get action to perform and data for it
        m_selectedAction = dataNode.getString("ActionToPerform");
        // The set-value data is read whatever action is chosen; nothing here ties it to a
        // particular action string.
        m_DataForSetValueAction = dataNode.getString("DataForSetValueAction");


    }

    @Override
    public DataNode toDataNode(boolean recursive) {
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperWebWait");
        return toDataNode(dataNode,recursive);
    }

    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        dataNode.putString("SelectedPage", m_selectedPage);
        dataNode.putString("Dom", m_pageDomXML);
        // A null m_domID is passed straight to putString, and how that is stored is up to
        // DataNode.
        dataNode.putString("DomID", m_domID);
        dataNode.putString("ExtractedData",m_extractedData);
        // The capture flag goes out as CaptureProof, the key fromDataNode reads and the name its
        // accessors use.
        dataNode.putBool("CaptureProof",m_captureFullWebPage);

        dataNode.putString("SelectElementBy",m_elementBy);
        dataNode.putBool("IsTypeCustom",m_isTypeCustom);
        dataNode.putString("TypeValue",m_typeValue);

        dataNode.putString("XPathReceived",m_xpathReceived);

        //Add node for xPath extra params

        dataNode.putBool("IsAttributeSelected",m_isTagSelected);
        dataNode.putString("SelectedAttribute",m_selectedAttr);

        dataNode.putBool("IsAttributeValueCustom",m_isAttribValueCustom);
        dataNode.putString("AttributeValue",m_AttrValue);

        dataNode.putBool("IsIndexSelected",m_isIndexSelected);
        dataNode.putString("IndexValue",m_indexValue);

        dataNode.putBool("IsContainsSelected",m_isContainsSelected);
        dataNode.putString("ContainsValue",m_containsValue);

        //store action to perform and data for it
        dataNode.putString("ActionToPerform",m_selectedAction);
        // Any new field needs a matching put here and get in fromDataNode under the same key, or
        // its value is lost when the node is read back.
        dataNode.putString("DataForSetValueAction",m_DataForSetValueAction);


        return dataNode;
    }

    public String getSelectedPage() {
        return m_selectedPage;
    }
    public void setSelectedPage(String newValue) { m_selectedPage = newValue; }

    public String getDom() {
        return m_pageDomXML;
    }
    public void setDom(String newValue) { m_pageDomXML = newValue; }

    public String getDomID() {
        return m_domID;
    }
    public void setDomID(String newValue) { m_domID = newValue; }

    public String getExtractedData() { return m_extractedData; }
    public void setExtractedData(String newValue) { m_extractedData = newValue; }

    /**
     * Reads and writes m_captureFullWebPage under the name used for its key.
     */
    public boolean getCaptureProof() { return m_captureFullWebPage; }
    public void setCaptureProof(boolean newValue) { m_captureFullWebPage = newValue; }

    public String getSelectElementBy() {
        return m_elementBy;
    }
    public void setSelectElementBy(String newValue) { m_elementBy = newValue; }

    public boolean getIsTypeCustom() { return m_isTypeCustom; }
    public void setIsTypeCustom(boolean newValue) { m_isTypeCustom  = newValue; }

    public String getTypeValue() {
        return m_typeValue;
    }
    public void setTypeValue(String newValue) { m_typeValue = newValue; }

    public String getXPathReceived() {
        return m_xpathReceived;
    }
    public void setXPathReceived(String newValue) { m_xpathReceived = newValue; }

    /**
     * Backed by m_isTagSelected. The accessor name follows the stored key, not the field.
     */
    public boolean getIsAttributeSelected() { return m_isTagSelected; }
    public void setIsAttributeSelected(boolean newValue) { m_isTagSelected  = newValue; }

    public String getSelectedAttribute() {
        return m_selectedAttr;
    }
    public void setSelectedAttribute(String newValue) { m_selectedAttr = newValue; }

    public boolean getIsAttributeValueCustom() { return m_isAttribValueCustom; }
    public void setIsAttributeValueCustom(boolean newValue) { m_isAttribValueCustom  = newValue; }

    public String getAttributeValue() {
        return m_AttrValue;
    }
    public void setAttributeValue(String newValue) { m_AttrValue = newValue; }

    public boolean getIsIndexSelected() { return m_isIndexSelected; }
    public void setIsIndexSelected(boolean newValue) { m_isIndexSelected  = newValue; }

    public String getIndexValue() {
        return m_indexValue;
    }
    public void setIndexValue(String newValue) { m_indexValue = newValue; }

    public boolean getIsContainsSelected() { return m_isContainsSelected; }
    public void setIsContainsSelected(boolean newValue) { m_isContainsSelected  = newValue; }

    public String getContainsValue() {
        return m_containsValue;
    }
    public void setContainsValue(String newValue) { m_containsValue = newValue; }

    public String getActionToPerform() {
        return m_selectedAction;
    }
    public void setActionToPerform(String newValue) { m_selectedAction = newValue; }

    public String getDataForSetValueAction() {
        return m_DataForSetValueAction;
    }
    public void setDataForSetValueAction(String newValue) { m_DataForSetValueAction = newValue; }

    /**
     * No field is searched for variables, so renaming leaves every string unchanged, including the
     * type, attribute and set-value data.
     */
    public boolean containsVariable(final String variable) { return false; }
    public void renameVariable(final String variable, final String replace) {}

    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
}
