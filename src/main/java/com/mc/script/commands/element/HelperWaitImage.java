/*
 * Stores the settings of an image-wait element helper: an upload ID and validity flag, an optional
 * selection rectangle, image size, raw and formatted image strings, header id, format and version,
 * a colour mask and three thresholds. It can also own an optional HelperResource and an ordered
 * array of WaitImageLibraryItem children. Plain getters and setters expose each value, while grow,
 * remove and reset manage the item array by swapping in a new array instead of resizing it.
 * fromDataNode and toDataNode mirror each other key by key, and nested helpers travel as child
 * nodes typed "helper" and named after their class. Variable lookups and renames go only to the
 * resource and the items.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperWaitImage extends ElementHelper
{
	/**
	 * Static and empty, so every instance hands the same zero-length array back from
	 * getVisisbleFields.
	 */
	public static String[] s_visibleFields = {};

	/**
	 * Each initializer here holds only until fromDataNode runs, because that method overwrites
	 * every scalar field below from the node; defaults such as the thresholds do not survive a
	 * load.
	 */
	int m_uploadID = 0;
	boolean m_imageValid = false;
	boolean m_includeSelection = false;
	int m_selectX = 0;
	int m_selectY = 0;
	int m_selectW = 0;
	int m_selectH = 0;
	boolean m_fixedImage = false;
	boolean m_isSecondaryDisplay = false;
	int m_colorMask = 0xffffff;

	int m_imageWidth = 0;
	int m_imageHeight = 0;
	String m_rawImageData = "";

	String m_formattedImage = "";
	/**
	 * Starts as null rather than "" like the other strings, so getImageHeaderId can return null on
	 * an instance that was never loaded or set.
	 */
	String m_imageHeaderId = null;
	String m_imageFormat = "";
	int m_imageVersion = 0;

	//threshold values
	int m_pixelThreshold = 95;
	int m_colorThreshold = 70;
	int m_areaThreshold = 100;

	/**
	 * Optional; while null, toDataNode writes no resource child and containsVariable and
	 * renameVariable skip it.
	 */
	HelperResource m_helperResource = null;

	//WaitImageLibraryItem array
	WaitImageLibraryItem[] m_waitImageLibraryItems = new WaitImageLibraryItem[0];

	//functions
	public HelperWaitImage()
	{
	}

	public boolean supportsChildren()
	{
		return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}

	public int getUploadID()
	{
		return m_uploadID;
	}

	public void setUploadID(int newValue)
	{
		m_uploadID = newValue;
	}

	public boolean getImageValid()
	{
		return m_imageValid;
	}

	public void setImageValid(boolean newValue)
	{
		m_imageValid = newValue;
	}

	public boolean getIncludeSelection()
	{
		return m_includeSelection;
	}

	public void setIncludeSelection(boolean newValue)
	{
		m_includeSelection = newValue;
	}

	public int getSelectX()
	{
		return m_selectX;
	}

	public void setSelectX(int newValue)
	{
		m_selectX = newValue;
	}

	public int getSelectY()
	{
		return m_selectY;
	}

	public void setSelectY(int newValue)
	{
		m_selectY = newValue;
	}

	public int getSelectW()
	{
		return m_selectW;
	}

	public void setSelectW(int newValue)
	{
		m_selectW = newValue;
	}

	public int getSelectH()
	{
		return m_selectH;
	}

	public void setSelectH(int newValue)
	{
		m_selectH = newValue;
	}

	public boolean getFixedImage()
	{
		return m_fixedImage;
	}

	public void setFixedImage(boolean newValue)
	{
		m_fixedImage = newValue;
	}

	public boolean getSecondaryDisplay()
	{
		return m_isSecondaryDisplay;
	}

	public void setSecondaryDisplay(boolean newValue)
	{
		m_isSecondaryDisplay = newValue;
	}

	public int getColorMask()
	{
		return m_colorMask;
	}

	public void setColorMask(int newValue)
	{
		m_colorMask = newValue;
	}

	public int getImageWidth()
	{
		return m_imageWidth;
	}

	public void setImageWidth(int newValue)
	{
		m_imageWidth = newValue;
	}

	public int getImageHeight()
	{
		return m_imageHeight;
	}

	public void setImageHeight(int newValue)
	{
		m_imageHeight = newValue;
	}

	public String getRawImageData()
	{
		return m_rawImageData;
	}

	public void setRawImageData(String newValue)
	{
		m_rawImageData = newValue;
	}

	public String getFormattedImage()
	{
		return m_formattedImage;
	}

	public void setFormattedImage(String newValue)
	{
		m_formattedImage = newValue;
	}

	public String getImageHeaderId()
	{
		return m_imageHeaderId;
	}

	public void setImageHeaderId(String newValue)
	{
		m_imageHeaderId = newValue;
	}

	public String getImageFormat()
	{
		return m_imageFormat;
	}

	public void setImageFormat(String newValue)
	{
		m_imageFormat = newValue;
	}

	public int getImageVersion()
	{
		return m_imageVersion;
	}

	public void setImageVersion(int newValue)
	{
		m_imageVersion = newValue;
	}

	public int getPixelThreshold()
	{
		return m_pixelThreshold;
	}

	public void setPixelThreshold(int newValue)
	{
		m_pixelThreshold = newValue;
	}

	public int getColorThreshold()
	{
		return m_colorThreshold;
	}

	public void setColorThreshold(int newValue)
	{
		m_colorThreshold = newValue;
	}

	public int getAreaThreshold()
	{
		return m_areaThreshold;
	}

	public void setAreaThreshold(int newValue)
	{
		m_areaThreshold = newValue;
	}

	public HelperResource getHelperResource()
	{
		return m_helperResource;
	}

	public HelperResource getAlwaysHelperResource()
	{
		// Creates the resource only on first need and otherwise returns the existing one, so
		// fromDataNode fills an existing resource in place and any outside reference to it sees
		// the loaded values.
		if(m_helperResource == null)
			m_helperResource = new HelperResource();

		return m_helperResource;
	}

	public void setHelperResource(HelperResource helper)
	{
		m_helperResource = helper;
	}

	public WaitImageLibraryItem growWaitImageLibraryItem()
	{
		WaitImageLibraryItem newObj = new WaitImageLibraryItem();
		WaitImageLibraryItem[] oldArray = m_waitImageLibraryItems;
		// Copies into an array one longer and appends the new item. For example, with 2 items the
		// new array has length 3, slots 0 and 1 get the old items and slot 2 gets the new item,
		// which is returned for the caller to fill. An array fetched earlier from
		// getWaitImageLibraryItem stays unchanged.
		m_waitImageLibraryItems = new WaitImageLibraryItem[m_waitImageLibraryItems.length + 1];
		for(int i = 0; i < oldArray.length; i++)
			m_waitImageLibraryItems[i] = oldArray[i];
		m_waitImageLibraryItems[oldArray.length] = newObj;
		return newObj;
	}

	public void removeWaitImageLibraryItem(WaitImageLibraryItem oldVar)
	{
		WaitImageLibraryItem[] oldArray = m_waitImageLibraryItems;
		// The item must be in the array, matched by reference with ==, because the new array is
		// sized one shorter before the scan. For example, removing b from [a, b, c] copies a to
		// slot 0, sets foundVar at b, then shifts c down to slot 1.
		m_waitImageLibraryItems = new WaitImageLibraryItem[oldArray.length - 1];
		boolean foundVar = false;
		for(int i = 0; i < oldArray.length; i++)
		{
			if(oldArray[i] == oldVar)
				foundVar = true;
			else if(foundVar)
				m_waitImageLibraryItems[i - 1] = oldArray[i];
			else
				m_waitImageLibraryItems[i] = oldArray[i];
		}
	}

	/**
	 * Returns the live array, not a copy, so writing into its slots changes this helper. grow and
	 * remove replace the field with a new array, though.
	 */
	public WaitImageLibraryItem[] getWaitImageLibraryItem()
	{
		return m_waitImageLibraryItems;
	}

	public void resetWaitImageLibraryItem()
	{
		m_waitImageLibraryItems = new WaitImageLibraryItem[0];
	}

	public boolean containsVariable(String variable)
	{
		// The resource is checked first and the first match returns true at once, so later items
		// are not consulted.
		if(m_helperResource != null && m_helperResource.containsVariable(variable) == true)
			return true;
		for(int i = 0; i < m_waitImageLibraryItems.length; i++)
			if(m_waitImageLibraryItems[i].containsVariable(variable) == true)
				return true;
		return false;
	}

	public void renameVariable(String variable, String replace)
	{
		if(m_helperResource != null)
			m_helperResource.renameVariable(variable, replace);
		// Unlike containsVariable, this visits every item, so a rename reaches all of them.
		for(int i = 0; i < m_waitImageLibraryItems.length; i++)
			m_waitImageLibraryItems[i].renameVariable(variable, replace);
	}

	public BranchObject[] getElementBranches()
	{
		// Has no branches; each call returns a new empty array.
		return new BranchObject[0];
	}

	//dataNode functions
	public void fromDataNode(DataNode dataNode)
	{
		// The one-argument form always loads with recursive false, and that flag is passed down to
		// the nested resource and items.
		fromDataNode(dataNode, false);
	}

	public void fromDataNode(DataNode dataNode, boolean recursive)
	{
		m_uploadID = dataNode.getInt("UploadID");
		m_imageValid = dataNode.getBool("ImageValid");
		m_includeSelection = dataNode.getBool("IncludeSelection");
		m_selectX = dataNode.getInt("SelectX");
		m_selectY = dataNode.getInt("SelectY");
		m_selectW = dataNode.getInt("SelectW");
		m_selectH = dataNode.getInt("SelectH");
		m_fixedImage = dataNode.getBool("FixedImage");
		m_isSecondaryDisplay = dataNode.getBool("SecondaryDisplay");
		m_colorMask = dataNode.getInt("ColorMask");
		m_imageWidth = dataNode.getInt("ImageWidth");
		m_imageHeight = dataNode.getInt("ImageHeight");
		m_rawImageData = dataNode.getString("RawImageData");
		m_formattedImage = dataNode.getString("FormattedImage");
		m_imageHeaderId = dataNode.getString("ImageHeaderId");
		m_imageFormat = dataNode.getString("ImageFormat");
		m_imageVersion = dataNode.getInt("ImageVersion");
		m_pixelThreshold = dataNode.getInt("PixelThreshold");
		m_colorThreshold = dataNode.getInt("ColorThreshold");
		m_areaThreshold = dataNode.getInt("AreaThreshold");

		// Finds the resource child by type "helper" and name "HelperResource". When it is absent
		// the field is cleared, so a resource from an earlier state does not remain after the
		// load.
		DataNode helperResourceNode = dataNode.findChild("helper", "HelperResource");
		if(helperResourceNode != null)
		{
			getAlwaysHelperResource();
			m_helperResource.fromDataNode(helperResourceNode, recursive);
		}
		else
			m_helperResource = null;
		// Clearing first discards items from any earlier state. Then one item is grown and filled
		// per matching child node, in the order findChildren returns them.
		resetWaitImageLibraryItem();
		DataNode[] waitImageLibraryItemNodes = dataNode.findChildren("helper", "WaitImageLibraryItem");
		for(int i = 0; i < waitImageLibraryItemNodes.length; i++)
		{
			WaitImageLibraryItem newObj = growWaitImageLibraryItem();
			newObj.fromDataNode(waitImageLibraryItemNodes[i], recursive);
		}
	}

	public DataNode toDataNode(boolean recursive)
	{
		// The node type "helper" plus the class name is the pair that a parent's findChild call
		// matches on, as HelperWaitObjectBase does for its children.
		DataNode dataNode = new DataNode("helper");
		dataNode.setName("HelperWaitImage");
		return toDataNode(dataNode, recursive);
	}

	/**
	 * Fills a node the caller supplies, so the caller picks its type and name. The keys must stay
	 * identical to those read in fromDataNode for a save and load to round-trip.
	 */
	public DataNode toDataNode(DataNode dataNode, boolean recursive)
	{
		dataNode.putInt("UploadID", m_uploadID);
		dataNode.putBool("ImageValid", m_imageValid);
		dataNode.putBool("IncludeSelection", m_includeSelection);
		dataNode.putInt("SelectX", m_selectX);
		dataNode.putInt("SelectY", m_selectY);
		dataNode.putInt("SelectW", m_selectW);
		dataNode.putInt("SelectH", m_selectH);
		dataNode.putBool("FixedImage", m_fixedImage);
		dataNode.putBool("SecondaryDisplay", m_isSecondaryDisplay);
		dataNode.putInt("ColorMask", m_colorMask);
		dataNode.putInt("ImageWidth", m_imageWidth);
		dataNode.putInt("ImageHeight", m_imageHeight);
		dataNode.putString("RawImageData", m_rawImageData);
		dataNode.putString("FormattedImage", m_formattedImage);
		dataNode.putString("ImageHeaderId", m_imageHeaderId);
		dataNode.putString("ImageFormat", m_imageFormat);
		dataNode.putInt("ImageVersion", m_imageVersion);
		dataNode.putInt("PixelThreshold", m_pixelThreshold);
		dataNode.putInt("ColorThreshold", m_colorThreshold);
		dataNode.putInt("AreaThreshold", m_areaThreshold);

		// The resource child is written before the library items. A null resource writes nothing,
		// which fromDataNode reads back as null.
		if(m_helperResource != null)
			dataNode.addChild(m_helperResource.toDataNode(recursive));
		for(int i = 0; i < m_waitImageLibraryItems.length; i++)
			dataNode.addChild(m_waitImageLibraryItems[i].toDataNode(recursive));
		return dataNode;
	}

	public String[] getVisisbleFields()
	{
		return s_visibleFields;
	}
}
