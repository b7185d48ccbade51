/*
 * Holds the settings of a wait-for-text step and moves them to and from a DataNode tree. The
 * scalar fields are plain properties. The one nested part is an optional HelperResource, which is
 * created on demand, written as a child node, and also searched and renamed by the variable
 * methods. fromDataNode and toDataNode use the same keys, so a node written by one reads back into
 * the other with the same values, including whether the resource is present.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitText extends ElementHelper
{
	/**
	 * Empty, so getVisisbleFields reports no fields for this helper. The field is public, static
	 * and not final, so reassigning it changes what every instance reports.
	 */
	public static String[] s_visibleFields = new String[] {
	};

	/**
	 * These defaults only hold for a helper that has never been loaded, because fromDataNode
	 * overwrites every scalar field below.
	 */
	int m_uploadID = 0;
	boolean m_imageValid = false;
	boolean m_includeSelection = false;
	int m_selectX = 0;
	int m_selectY = 0;
	int m_selectW = 0;
	int m_selectH = 0;
	String m_textToWait = "";				// match this text
	String m_textToWaitLanguage = "English";				                        // found text could be in this language
	int m_colorForeground = 0x404040;
	int m_colorBackground = 0;
	int m_selectedColor = 0;
	int m_imageWidth = 0;
	int m_imageHeight = 0;
	String m_rawImageData = "";
	String m_imageHeaderId = null;
	String m_imageFormat = "";
	int m_imageVersion = 0;
	boolean m_isSecondaryDisplay = false;
    int m_failThreshold = 0;

	/**
	 * Optional: null means no resource child is written. The getters hand out this same object, so
	 * changes made through it show up in this helper's serialized form.
	 */
	HelperResource m_helperResource = null;

	public boolean supportsChildren() { return false; }
	public boolean supportsReturn() { return false; }

	public int getUploadID() { return m_uploadID; }
	public void setUploadID(int newValue) { m_uploadID = newValue; }

	public boolean getImageValid() { return m_imageValid; }
	public void setImageValid(boolean newValue) { m_imageValid = newValue; }

	public boolean getIncludeSelection() { return m_includeSelection; }
	public void setIncludeSelection(boolean newValue) { m_includeSelection = newValue; }

	public int getSelectX() { return m_selectX; }
	public void setSelectX(int newValue) { m_selectX = newValue; }

	public int getSelectY() { return m_selectY; }
	public void setSelectY(int newValue) { m_selectY = newValue; }

	public int getSelectW() { return m_selectW; }
	public void setSelectW(int newValue) { m_selectW = newValue; }

	public int getSelectH() { return m_selectH; }
	public void setSelectH(int newValue) { m_selectH = newValue; }

	public String getTextToWait() { return m_textToWait; }
	public void setTextToWait(String newValue) { m_textToWait = newValue; }

	public String getTextToWaitLanguage() { return m_textToWaitLanguage; }
	public void setTextToWaitLanguage(String newValue) { m_textToWaitLanguage = newValue; }

	public int getTextForeground() { return m_colorForeground; }
	public void setTextForeground(int newValue) { m_colorForeground = newValue; }

	public int getTextBackground() { return m_colorBackground; }
	public void setTextBackground(int newValue) { m_colorBackground = newValue; }

	public int getSelectedColor() { return m_selectedColor; }
	public void setSelectedColor(int newValue) { m_selectedColor = newValue; }

	public int getImageWidth() { return m_imageWidth; }
	public void setImageWidth(int newValue) { m_imageWidth = newValue; }

	public int getImageHeight() { return m_imageHeight; }
	public void setImageHeight(int newValue) { m_imageHeight = newValue; }

	public String getRawImageData() { return m_rawImageData; }
	public void setRawImageData(String newValue) { m_rawImageData = newValue; }

	public String getImageHeaderId() { return m_imageHeaderId; }
	public void setImageHeaderId(String newValue) { m_imageHeaderId = newValue; }

	public String getImageFormat() { return m_imageFormat; }
	public void setImageFormat(String newValue) { m_imageFormat = newValue; }

	public int getImageVersion() { return m_imageVersion; }
	public void setImageVersion(int newValue) { m_imageVersion = newValue; }

	public boolean getSecondaryDisplay() { return m_isSecondaryDisplay; }
	public void setSecondaryDisplay(boolean newValue) { m_isSecondaryDisplay = newValue; }

	public int getFailThreshold() { return m_failThreshold; }
	public void setFailThreshold(int newValue) { m_failThreshold = newValue; }

	public HelperResource getHelperResource() { return m_helperResource; }
	/**
	 * Creates the resource on first use and then keeps returning that same instance, unlike
	 * getHelperResource, which may return null.
	 */
	public HelperResource getAlwaysHelperResource()
	{
		if (m_helperResource == null)
			m_helperResource = new HelperResource();

		return m_helperResource;
	}
	public void setHelperResource(HelperResource helper) { m_helperResource = helper; }

    /**
     * Checks the wait text first, and a match there skips the resource. Otherwise the attached
     * resource is asked, if there is one. Without a resource, only the text counts.
     */
    public boolean containsVariable(final String variable) {
        final VariableUtil varUtil = new VariableUtil(m_textToWait);
        if(varUtil.contains(variable)) {
            return true;
        }

        if(m_helperResource != null && m_helperResource.containsVariable(variable)) {
            return true;
        }

        return false;
    }

    public void renameVariable(final String variable, final String replace) {
        // The text is replaced by the renamed copy VariableUtil returns. The same rename is then
        // passed to the resource when one exists, so both places containsVariable searches stay in
        // step.
        final VariableUtil varUtil = new VariableUtil(m_textToWait);
        m_textToWait = varUtil.rename(variable, replace);

        if(m_helperResource != null) {
            m_helperResource.renameVariable(variable, replace);
        }
    }

	public BranchObject[] getElementBranches() { return new BranchObject[0]; }
	@Override
	public void fromDataNode(DataNode dataNode) { fromDataNode(dataNode, false); }
	@Override
	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		// Not all key names match field names: TextForeground and TextBackground fill the two
		// color fields, and SecondaryDisplay fills m_isSecondaryDisplay. toDataNode must keep
		// writing these same keys.
		m_uploadID = dataNode.getInt("UploadID");
		m_imageValid = dataNode.getBool("ImageValid");
		m_includeSelection = dataNode.getBool("IncludeSelection");
		m_selectX = dataNode.getInt("SelectX");
		m_selectY = dataNode.getInt("SelectY");
		m_selectW = dataNode.getInt("SelectW");
		m_selectH = dataNode.getInt("SelectH");
		m_textToWait = dataNode.getString("TextToWait");
		m_textToWaitLanguage = dataNode.getString("TextToWaitLanguage");
		m_colorForeground = dataNode.getInt("TextForeground");
		m_colorBackground = dataNode.getInt("TextBackground");
		m_selectedColor = dataNode.getInt("SelectedColor");
		m_imageWidth = dataNode.getInt("ImageWidth");
		m_imageHeight = dataNode.getInt("ImageHeight");
		m_rawImageData = dataNode.getString("RawImageData");
		m_imageHeaderId = dataNode.getString("ImageHeaderId");
		m_imageFormat = dataNode.getString("ImageFormat");
		m_imageVersion = dataNode.getInt("ImageVersion");
		m_isSecondaryDisplay = dataNode.getBool("SecondaryDisplay");
        m_failThreshold = dataNode.getInt("FailThreshold");

		// The resource is looked up as a child tagged helper and named HelperResource, which is
		// how its own toDataNode output is added below.
		DataNode helpHelperResource = dataNode.findChild("helper", "HelperResource");
		// A node with no resource child clears any resource loaded earlier, so after a read the
		// presence of the resource matches the node.
		if (helpHelperResource != null)
		{
			// Reuses an existing resource object instead of making a new one, so the child data is
			// read into the instance callers may already hold. The recursive flag is passed
			// through unchanged.
			getAlwaysHelperResource();
			m_helperResource.fromDataNode(helpHelperResource, recursive);
		}
		else
			m_helperResource = null;
	}

	@Override
	public DataNode toDataNode(boolean recursive)
	{
		// Makes a fresh node tagged helper and named HelperWaitText. The two-argument overload
		// fills it, and callers can also use that overload to write these fields into a node they
		// supply.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperWaitText");
		return toDataNode(dataNode, recursive);
	}

	@Override
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("UploadID", m_uploadID);
		dataNode.putBool("ImageValid", m_imageValid);
		dataNode.putBool("IncludeSelection", m_includeSelection);
		dataNode.putInt("SelectX", m_selectX);
		dataNode.putInt("SelectY", m_selectY);
		dataNode.putInt("SelectW", m_selectW);
		dataNode.putInt("SelectH", m_selectH);
		dataNode.putString("TextToWait", m_textToWait);
		dataNode.putString("TextToWaitLanguage", m_textToWaitLanguage);
		dataNode.putInt("TextForeground", m_colorForeground);
		dataNode.putInt("TextBackground", m_colorBackground);
		dataNode.putInt("SelectedColor", m_selectedColor);
		dataNode.putInt("ImageWidth", m_imageWidth);
		dataNode.putInt("ImageHeight", m_imageHeight);
		dataNode.putString("RawImageData", m_rawImageData);
		dataNode.putString("ImageHeaderId", m_imageHeaderId);
		dataNode.putString("ImageFormat", m_imageFormat);
		dataNode.putInt("ImageVersion", m_imageVersion);
		dataNode.putBool("SecondaryDisplay", m_isSecondaryDisplay);
		dataNode.putInt("FailThreshold", m_failThreshold);

		// The child is added only when a resource exists. Leaving it out is what makes
		// fromDataNode set the resource to null when the node is read back.
		if (m_helperResource != null)
			dataNode.addChild(m_helperResource.toDataNode(recursive));

		return dataNode;
	}

	@Override
	public String[] getVisisbleFields() { return s_visibleFields ; }
}
