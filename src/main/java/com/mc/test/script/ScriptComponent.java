package com.mc.test.script;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.util.IDGenerator;
import com.mc.obmodel.AudioHeader;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataTable;
import com.mc.obmodel.ImageHeader;
import com.mc.obmodel.Project;
import com.mc.obmodel.ResourceBundle;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptCommand;
import com.mc.obmodel.ScriptDepend;
import com.mc.obmodel.ScriptElement;
import com.mc.obmodel.ScriptElementOverride;
import com.mc.obmodel.ScriptElementThumbnails;
import com.mc.obmodel.ScriptVariable;
import com.mc.obmodel.callback.IDataInterest;
import com.mc.script.IElementWithImage;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class ScriptComponent implements IElementWithImage
{
	public static DataNode[] getAllNodes(String content)
	{ 			
		DataNode[] allNodesArray = new DataNode[0];
		
		if(content != null)
		{
			try
			{
				
				DataNode rootNode = DataNode.fromXML(content);

				DataNode[] commandNodes = rootNode.findChildren("command");
				
				Vector<DataNode> allNodes = new Vector<DataNode>();
				
				for(DataNode dNode : commandNodes)
				{
					getChildNodes(dNode, allNodes);
					allNodes.add(dNode);
				}			
				
				DataNode[] outofScriptNodes = rootNode.findChildren("outofscript");
				
				if(outofScriptNodes != null && outofScriptNodes.length > 0){
										
					DataNode node = outofScriptNodes[0];
					
					if(node != null){
						
						commandNodes = node.findChildren("command");
						
						for(DataNode dNode : commandNodes)
						{
							getChildNodes(dNode, allNodes);
							allNodes.add(dNode);
						}
					}
				}
				
				
				allNodesArray = new DataNode[allNodes.size()];
				allNodes.toArray(allNodesArray);
			}
			catch(Exception e)
			{
				Log.error(e);
			}
		}
		
		return allNodesArray;
	  }
	
	private static void getChildNodes(DataNode dataNode, Vector<DataNode> allNodes){
		
		if(allNodes.contains(dataNode))
			return;
		
        DataNode[] dataNodes = dataNode.findChildren("branch");
        
        if(dataNodes != null && dataNodes.length > 0){
        	
        	for(int i = 0; i < dataNodes.length; i++){
        		DataNode[] childNodes = dataNodes[i].findChildren("command");
        		if(childNodes != null && childNodes.length > 0){
        			for(DataNode childNode : childNodes)
        			{
        				getChildNodes(childNode, allNodes);
    					allNodes.add(childNode);
        			}
        		}
        	}
        }
	}
	/**
	 * Class constructor
	 */
	public ScriptComponent(DataAccess dataAccess, Script parentScript)
	{
		super();
		m_dataAccess = dataAccess;
		m_script = parentScript;
	}
	
	/**
	 * Class constructor.
	 * @param dataAccess
	 * @param dataNode
	 */
	public ScriptComponent(DataAccess dataAccess, DataNode dataNode)
	{
		super();
		m_dataAccess = dataAccess;
		if ( dataNode != null )
			fromDataNode(dataNode);
	}
	
	public void setProject( Project project )
	{
		m_project = project;
	}

	/**
	 * Class constructor.
	 * @param scriptElement
	 */
	public ScriptComponent(ScriptElement scriptElement)
	{
		super();
		m_scriptElement = scriptElement;
		if(m_scriptElement instanceof IElementWithImage)
			m_elementVisualWithImage = (IElementWithImage) scriptElement;
		
		if ( m_scriptElement != null )
		{
			m_dataAccess = scriptElement.getDataAccess();
			m_script = m_scriptElement.getScript();
			if ( m_script != null)
				m_project = m_script.getScriptset().getProject();
			
			fromScriptElement( scriptElement );
			
			m_scriptCommand = scriptElement.getScriptCommand();		
			if(scriptElement.getScriptCommand() != null)
				m_scriptCommandId = scriptElement.getScriptCommand().getID();
		}
	}

	/**
	 * Class constructor.
	 * @param dataAccess
	 * @param dataNode
	 * @param commandType
	 */
	public ScriptComponent(DataAccess dataAccess, DataNode dataNode, String commandType)
	{
		super();
		m_dataAccess = dataAccess;
		fromDataNode( dataNode );
	}

	/**
	 * Gets the audio header sid value for this ScriptElement.
	 * @return int 
	 */
	public int getAudioHeaderSID()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getAudioHeaderSID();
		if(m_audioHeader != null)
			return m_audioHeader.getID();
		return m_audioHeaderSid;
	}

	/**
	 * Sets the audio header sid value for this ScriptElement.
	 * @param newValue
	 */
	public void setAudioHeaderSID(int newValue)
	{
		m_audioHeaderSid = newValue;
		if(m_scriptElement != null)
		{
			m_scriptElement.setAudioHeaderSID(newValue);
		}
	}

	/**
	 * Gets the audioheader value for this ScriptElement.
	 * @return AudioHeader 
	 */
	public AudioHeader getAudioHeader()
	{
		if(m_scriptElement != null)
		{
			return m_scriptElement.getAudioHeader();
		}
		
		if(m_audioHeaderSid != 0) {
			if(m_audioHeader == null) {
				m_audioHeader = (AudioHeader) m_dataAccess.findObject(AudioHeader.class, m_audioHeaderSid);
				
				if(m_audioHeader == null) {					
					if(m_dataAccess.loadCollection(AudioHeader.class, m_audioHeaderSid)) {
						m_audioHeader = (AudioHeader)m_dataAccess.findObjectWait(AudioHeader.class, m_audioHeaderSid, 30); 
					}
				}
			}
		}
		
		return m_audioHeader;
	}

	/**
	 * Sets the audioheader value for this ScriptElement.
	 * @param newValue
	 */
	public void setAudioHeader(AudioHeader newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setAudioHeader(newValue);
		else
		{
			m_audioHeader = newValue;
			m_audioHeader = newValue;
		}
	}

	/**
	 * Gets the dataTable sid value for this ScriptElement.
	 * @return int 
	 */
	public int getDataTableSID()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getDataTableSID();
		if(m_dataTable != null)
			return m_dataTable.getID();
		return m_dataTableSid;
	}

	/**
	 * Sets the dataTable sid value for this ScriptElement.
	 * @param newValue
	 */
	public void setDataTableSID(int newValue)
	{
		m_dataTableSid = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setDataTableSID(newValue);
		if(m_dataTableSid > 0)
			m_dataTable = (DataTable)m_dataAccess.findObject(DataTable.class, m_dataTableSid);
	}

	/**
	 * Gets the dataTable value for this ScriptElement.
	 * @return DataTable 
	 */
	public DataTable getDataTable()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getDataTable();
		return m_dataTable;
	}

	/**
	 * Sets the dataTable value for this ScriptElement.
	 * @param newValue
	 */
	public void setDataTable(DataTable newValue)
	{
		if(m_scriptElement != null)
		{
			m_scriptElement.setDataTable(newValue);
		}
		else
			m_dataTable = newValue;
	}
	/**
	 * Gets the description value for this ScriptElement.
	 * @return String 
	 */
	public String getDescription()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getDescription();
		return m_description;
	}

	/**
	 * Sets the description value for this ScriptElement.
	 * @param newValue
	 */
	public void setDescription(String newValue)
	{
		m_description = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setDescription(newValue);
	}

	/**
	 * Gets the imageHeaderSID value for this ScriptElement.
	 * @return String 
	 */
	public String getImageHeaderSID()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getImageHeaderSID();
		if(m_imageHeader != null)
			return m_imageHeader.getID();
		return m_imageHeaderSid;
	}

	/**
	 * Sets the imageHeaderSID value for this ScriptElement.
	 * @param newValue
	 */
	public void setImageHeaderSID(String newValue)
	{
		m_imageHeaderSid = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setImageHeaderSID(newValue);
	}

	/**
	 * Gets the ImageHeader value for this ScriptElement.
	 * @return ImageHeader 
	 */
	public ImageHeader getImageHeader()
	{
		if(m_scriptElement != null)
		{
			return m_scriptElement.getImageHeader();
		}
		{
			loadImageHeader();
			return m_imageHeader;
		}
	}

	/**
	 * Looks up the ImageHeader by its SID, loading its collection if needed.
	 * @return ImageHeader
	 */
	public ImageHeader loadImageHeader()
	{	
		if(m_imageHeaderSid != null) {
			if(m_imageHeader == null) { 
				m_imageHeader = (ImageHeader) m_dataAccess.findObject(ImageHeader.class, m_imageHeaderSid);
				
				if(m_imageHeader == null) {
					if(m_dataAccess.loadCollection(ImageHeader.class, m_imageHeaderSid)) {
						m_imageHeader = (ImageHeader)m_dataAccess.findObject(ImageHeader.class, m_imageHeaderSid);
					}
				}
			}
		}
		
		return m_imageHeader;
	}
	
	public String getImageHeaderIDFromXML()
	{
		try{
		DataNode dataNode = DataNode.fromXML( m_scriptElement.getXmlData() );
		if ( dataNode == null) return null;
		
	    DataNode[] childNode = dataNode.findChildren("helper", "HelperWaitImage");
	    if(childNode != null && childNode.length > 0){
		    String value = childNode[0].get("ImageValid");
		    
		    if(value != null && value.length() > 0){
			    boolean imageValid = childNode[0].getBool("ImageValid");
			    if ( imageValid == false)
			    	return null;
			    else{
			    	 value = childNode[0].get("ImageHeaderId");
			    	if(value != null && value.length() >0){
			    		String imageHeaderId = childNode[0].get("ImageHeaderId");
			    		return imageHeaderId;
			    	}
			    	else
			    		return null;
			    	}
	    	}
		    else
		    	return null;
	    }
	    else
	    	return null;
		}

		
		catch(Exception e ){
		Log.error("Parsing XML in script component" + e);
		
		return null;
		}
	}
		
	
	/**
	 * Sets the ImageHeader value for this ScriptElement.
	 * @param newValue
	 */
	public void setImageHeader(ImageHeader newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setImageHeader(newValue);
		else
			m_imageHeader = newValue;
	}

	/**
	 * Gets the isActive value for this ScriptElement.
	 * @return boolean 
	 */
	public boolean getIsActive()
	{
		return m_isActive;
	}

	/**
	 * Sets the isActive value for this ScriptElement.
	 * @param newValue
	 */
	public void setIsActive(boolean newValue)
	{
		m_isActive = newValue;
	}

	/**
	 * Gets the isExpanded value for this ScriptElement.
	 * @return boolean 
	 */
	public boolean getIsExpanded()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getIsExpanded();
		return m_isExpanded;
	}

	/**
	 * Sets the isExpanded value for this ScriptElement.
	 * @param newValue
	 */
	public void setIsExpanded(boolean newValue)
	{
		m_isExpanded = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setIsExpanded(newValue);
	}

	/**
	 * Gets the isMacroCall value for this ScriptElement.
	 * @return boolean 
	 */
	public boolean getIsMacroCall()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getIsMacroCall();
		return m_isMacroCall;
	}

	/**
	 * Sets the isMacroCall value for this ScriptElement.
	 * @param newValue
	 */
	public void setIsMacroCall(boolean newValue)
	{
		m_isMacroCall = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setIsMacroCall(newValue);
	}

	/**
	 * Gets the isStartNode value for this ScriptElement.
	 * @return boolean 
	 */
	public boolean getIsStartNode()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getIsStartNode();
		return m_isStartNode;
	}

	/**
	 * Sets the isStartNode value for this ScriptElement.
	 * @param newValue
	 */
	public void setIsStartNode(boolean newValue)
	{
		m_isStartNode = newValue;
	}

	/**
	 * Gets the name value for this ScriptElement.
	 * @return String 
	 */
	public String getName()
	{
		if(m_scriptElement != null)
		{
			m_name = m_scriptElement.getName();			
		}
		if(m_name == null)
			return getScriptCommandID();
		
		return m_name;
	}

	/**
	 * Sets the name value for this ScriptElement.
	 * @param newValue
	 */
	public void setName(String newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setName(newValue);
		m_name = newValue;
	}

	/**
	 * Gets the resourceBundleWID value for this ScriptElement.
	 * @return int 
	 */
	public int getResourceBundleWID()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getResourceBundleWID();
		return m_resourceBundleWid;
	}

	/**
	 * Sets the resourceBundleWID value for this ScriptElement.
	 * @param newValue
	 */
	public void setResourceBundleWID(int newValue)
	{
		m_resourceBundleWid = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setResourceBundleWID(newValue);
	}

	/**
	 * Gets the resourceBundle value for this ScriptElement.
	 * @return ResourceBundle 
	 */
	public ResourceBundle getResourceBundle()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getResourceBundle();
		return null;
	}

	/**
	 * Sets the resourceBundle value for this ScriptElement.
	 * @param newValue
	 */
	public void setResourceBundle(ResourceBundle newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setResourceBundle(newValue);
	}

	/**
	 * Gets the scriptCommandID value for this ScriptElement.
	 * @return String 
	 */
	public String getScriptCommandID()
	{
		return m_scriptCommandId;
	}

	/**
	 * Sets the scriptCommandID value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptCommandID(String newValue)
	{
		m_scriptCommandId = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setScriptCommandID(newValue);
	}

	/**
	 * Gets the scriptCommand value for this ScriptElement.
	 * @return ScriptCommand 
	 */
	public ScriptCommand getScriptCommand()
	{
		if(m_scriptElement != null)
		{
			return m_scriptElement.getScriptCommand();
		}
		else
		{
			if(m_scriptCommand == null)
				m_scriptCommand = (ScriptCommand)m_dataAccess.findObject(ScriptCommand.class, m_scriptCommandId);
		}
		return m_scriptCommand;
	}

	/**
	 * Sets the scriptCommand value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptCommand(ScriptCommand newValue)
	{
		if(m_scriptElement != null)
		{
			m_scriptElement.setScriptCommand(newValue);
		}
		m_scriptCommand = newValue;
	}

	/**
	 * Gets the scriptElementOverrideID value for this ScriptElement.
	 * @return int 
	 */
	public int getScriptElementOverrideID()
	{
		return m_scriptElementOverrideId;
	}

	/**
	 * Sets the scriptElementOverrideID value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptElementOverrideID(int newValue)
	{
		m_scriptElementOverrideId = newValue;
	}

	/**
	 * Gets the scriptElementOverride value for this ScriptElement.
	 * @return ScriptElementOverride 
	 */
	public ScriptElementOverride getScriptElementOverride()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getScriptElementOverride();
		return null;
	}

	/**
	 * Sets the scriptElementOverride value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptElementOverride(ScriptElementOverride newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setScriptElementOverride(newValue);
	}

	/**
	 * Gets the scriptElementThumbnailsSID value for this ScriptElement.
	 * @return int 
	 */
	public int getScriptElementThumbnailsSID()
	{
		return m_scriptElementThumbnailsSid;
	}

	/**
	 * Sets the scriptElementThumbnailsSID value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptElementThumbnailsSID(int newValue)
	{
		m_scriptElementThumbnailsSid = newValue;
		if(m_scriptElement != null)
			m_scriptElement.setScriptElementThumbnailsSID(newValue);
	}

	/**
	 * Gets the scriptElementThumbnails value for this ScriptElement.
	 * @return ScriptElementThumbnails 
	 */
	public ScriptElementThumbnails getScriptElementThumbnails()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getScriptElementThumbnails();
		return null;
	}

	/**
	 * Sets the scriptElementThumbnails value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptElementThumbnails(ScriptElementThumbnails newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setScriptElementThumbnails(newValue);
	}

	/**
	 * Gets the scriptElementTimestamp value for this ScriptElement.
	 * @return int 
	 */
	public int getScriptElementTimestamp()
	{
		if(m_scriptElement != null )
			return m_scriptElement.getScriptElementTimestamp();
		return m_scriptElementTimestamp;
	}

	/**
	 * Sets the scriptElementTimestamp value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptElementTimestamp(int newValue)
	{
		m_scriptElementTimestamp = newValue;
		if(m_scriptElement != null )
			m_scriptElement.setScriptElementTimestamp(newValue);
	}

	/**
	 * Gets the scriptId value for this ScriptElement.
	 * @return int 
	 */
	public int getScriptID()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getScriptID();
		return m_scriptId;
	}

	/**
	 * Sets the scriptId value for this ScriptElement.
	 * @param newValue
	 */
	public void setScriptID(int newValue)
	{
		m_scriptId = newValue;
		if(m_scriptElement != null )
			m_scriptElement.setScriptID(newValue);
	}

	/**
	 * Gets the script value for this ScriptElement.
	 * @return Script 
	 */
	public Script getScript()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getScript();
		return m_script;
	}

	/**
	 * Sets the script value for this ScriptElement.
	 * @param newValue
	 */
	public void setScript(Script newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setScript(newValue);
		m_script = newValue;
	}

	/**
	 * Gets the slotNum value for this ScriptElement.
	 * @return int 
	 */
	public int getSlotNum()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getSlotNum();
		return m_slotNum;
	}

	/**
	 * Sets the slotNum value for this ScriptElement.
	 * @param newValue
	 */
	public void setSlotNum(int newValue)
	{
		if(m_scriptElement != null )
			m_scriptElement.setSlotNum(newValue);
		m_slotNum = newValue;
	}

	/**
	 * Gets the startPhoneNum value for this ScriptElement.
	 * @return int 
	 */
	public int getStartPhoneNum()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getStartPhoneNum();
		return m_startPhoneNum;
	}

	/**
	 * Sets the startPhoneNum value for this ScriptElement.
	 * @param newValue
	 */
	public void setStartPhoneNum(int newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setStartPhoneNum(newValue);
		m_startPhoneNum = newValue;
	}

	/**
	 * Gets the x value for this ScriptElement.
	 * @return int 
	 */
	public int getXPos()
	{
		return m_xPos;
	}

	/**
	 * Sets the x value for this ScriptElement.
	 * @param newValue
	 */
	public void setXPos(int newValue)
	{
		m_xPos = newValue;
	}
	
	/**
	 * Gets the xmlData value for this ScriptElement.
	 * @return String 
	 */
	public String getXmlData()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getXmlData();
		return m_xmlData;
	}

	/**
	 * Sets the xmlData value for this ScriptElement.
	 * @param newValue
	 */
	public void setXmlData(String newValue)
	{
		if(m_scriptElement != null)
			m_scriptElement.setXmlData(newValue);
		m_xmlData = newValue;
	}


	/**
	 * Gets the y value for this ScriptElement.
	 * @return int 
	 */
	public int getYPos()
	{
		return m_yPos;
	}

	/**
	 * Sets the y value for this ScriptElement.
	 * @param newValue
	 */
	public void setYPos(int newValue)
	{
		m_yPos = newValue;
	}

	/**
	 * Gets list of ScriptBranchComponent objects which depend on this ScriptElement.
	 * @return ScriptBranchComponent[]
	 */
	public ScriptBranchComponent[] getScriptBranchs()
	{
		if(m_scriptElement != null && m_branchCmps == null)
		{
			m_branchCmps = new ScriptBranchComponent[m_scriptElement.getScriptBranchs().length];
			for(int i = 0; i < m_branchCmps.length; i++)
			{
				m_branchCmps[i] = new ScriptBranchComponent(m_scriptElement.getScriptBranchs()[i]);
			}
			return m_branchCmps;
		}
		
		if(m_branchCmps == null)
			return new ScriptBranchComponent[0];
		
		return m_branchCmps;
	}

	/**
	 * Gets list of ScriptDepend objects which depend on this ScriptElement.
	 * @return ScriptDepend[]
	 */
	public ScriptDepend[] getScriptDepends()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getScriptDepends();
		return null;
	}

	/**
	 * Gets list of ScriptVariable objects which depend on this ScriptElement.
	 * @return ScriptVariable[]
	 */
	public ScriptVariable[] getScriptVariables()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getScriptVariables();
		return null;
	}
	
	public void setUIDisplay(String uiDisplay)
	{
		m_uiDisplay = uiDisplay;
	}

	/**
	 * Update this ScriptElement with the specified values.
	 * @param name
	 */
	public void fromString(String name)
	{
		if(m_scriptElement != null)
			m_scriptElement.fromString(name);
		setName(name);
	}
	@Override
	public String toString()
	{
		return m_name;	
	}	
	/**
	 * Converts this object to a ScriptElement.
	 */
	public void toScriptElement(Script parentScript)
	{
		Script script = (parentScript != null) ? parentScript : m_script;
		if(m_dataAccess != null && script != null )
		{
			m_scriptElement = new ScriptElement(m_dataAccess, script, true);
			m_scriptElement.setAudioHeaderSID(getAudioHeaderSID());
			m_scriptElement.setDataTableSID(getDataTableSID());
			m_scriptElement.setDescription(getDescription());
			m_scriptElement.setImageHeaderSID(getImageHeaderSID());
			m_scriptElement.setIsActive(getIsActive());
			m_scriptElement.setIsExpanded(getIsExpanded());
			m_scriptElement.setIsMacroCall(getIsMacroCall());
			m_scriptElement.setIsStartNode(getIsStartNode());
			m_scriptElement.setName(getName());
			m_scriptElement.setResourceBundleWID(getResourceBundleWID());
			m_scriptElement.setScriptCommandID(getScriptCommandID());
			m_scriptElement.setScriptElementOverrideID(getScriptElementOverrideID());
			m_scriptElement.setScriptElementThumbnailsSID(getScriptElementThumbnailsSID());
			m_scriptElement.setScriptElementTimestamp(getScriptElementTimestamp());
			m_scriptElement.setScriptID(getScriptID());
			m_scriptElement.setSlotNum(getSlotNum());
			m_scriptElement.setStartPhoneNum(getStartPhoneNum());
			m_scriptElement.setXPos(getXPos());
			m_scriptElement.setXmlData(getXmlData());
			m_scriptElement.setYPos(getYPos());
		}
	}

	/**
	 * Update this ScriptElement with the specified values.
	 * @param importObj
	 */
	public void fromDataNode(DataNode importObj)
	{
		if(importObj.getInt("AudioHeaderID") != 0)
			setAudioHeaderSID(importObj.getInt("AudioHeaderID"));
		setDataTableSID(importObj.getInt("DataTableID"));
		if(importObj.get("Description") != null)
			setDescription(importObj.get("Description"));
		else
			setDescription(importObj.getIgnoreCase("desc"));
		m_id = importObj.getInt("ID");
		if(importObj.getInt("ImageHeaderId") != 0)
			setImageHeaderSID(importObj.get("ImageHeaderId"));
		else if(importObj.getInt("ImageHeaderID") != 0)
			setImageHeaderSID(importObj.get("ImageHeaderID"));
		setIsActive(importObj.getBool("IsActive"));
		setIsExpanded(importObj.getBool("IsExpanded"));
		setIsMacroCall(importObj.getBool("IsMacroCall"));
		setIsStartNode(importObj.getBool("IsStartNode"));
		setName(importObj.get("desc"));
		setResourceBundleWID(importObj.getInt("ResourceBundleWID"));
		setScriptCommandID(importObj.getName());
		setScriptElementOverrideID(importObj.getInt("ScriptElementOverrideID"));
		setScriptElementThumbnailsSID(importObj.getInt("ScriptElementThumbnailsSID"));
		setScriptElementTimestamp(importObj.getInt("ScriptElementTimestamp"));
		setScriptID(importObj.getInt("ScriptID"));

		setSlotNum(importObj.getInt("SlotNum"));
		setStartPhoneNum(importObj.getInt("StartPhoneNum"));
		setXPos(importObj.getInt("X"));
		setXmlData(importObj.toXML());
		setYPos(importObj.getInt("Y"));

		ScriptCommand scriptCommand = (ScriptCommand)m_dataAccess.findObject(ScriptCommand.class, importObj.getName());
		setScriptCommand(scriptCommand);
		if(scriptCommand != null)
			setScriptCommandID(scriptCommand.getID());
		
		// ExecuteAction nodes fall back to the Macro command
		if(scriptCommand == null && importObj.getName().equals("ExecuteAction")) {
			scriptCommand = (ScriptCommand)m_dataAccess.findObject(ScriptCommand.class, "Macro");
			setScriptCommand(scriptCommand);
			if(scriptCommand != null)
				setScriptCommandID(scriptCommand.getID());
		}
		
		DataNode[] dataNode = importObj.findChildren("branch");
		if(dataNode != null && dataNode.length > 0) {
			m_branchCmps = new ScriptBranchComponent[dataNode.length];
			for(int i = 0; i < m_branchCmps.length; i++)
			{
				m_branchCmps[i] = new ScriptBranchComponent(this);
				m_branchCmps[i].fromDataNode(dataNode[i]);
			}
		}
		else
			m_branchCmps = new ScriptBranchComponent[0];
		
		// Discover Image Header SID
		int waitType = importObj.getInt( "WaitType" );
		DataNode helperImage = importObj.findChild( "helper", "HelperWaitImage" );
		if(helperImage != null && waitType == 0) {
			String id = helperImage.get( "ImageHeaderId" );
			if(id != null)
				setImageHeaderSID(id);
		}
			
		DataNode helperText = importObj.findChild( "helper", "HelperWaitText" );
		if(helperText != null && waitType == 1) {
			String id = helperText.get( "ImageHeaderId" );
			if(id != null)
				setImageHeaderSID(id);
		}

		DataNode helperWeb = importObj.findChild( "helper", "HelperWebWait" );
		if(helperWeb != null) {
			String id = helperWeb.get( "DomID" );
			if(id != null)
				setImageHeaderSID(id);
		}
	}

	/**
	 * Converts this object into a DataNode.
	 * @return DataNode
	 */
	public DataNode toDataNode()
	{
		DataNode dataNode = new DataNode("command", getScriptCommandID() );
		dataNode.putInt("AudioHeaderID", getAudioHeaderSID());
		dataNode.putInt("DataTableID", getDataTableSID());
		dataNode.putString("Description", getDescription());
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", getName());
		dataNode.put("ImageHeaderId", getImageHeaderSID());
		dataNode.putBool("IsActive", getIsActive());
		dataNode.putBool("IsExpanded", getIsExpanded());
		dataNode.putBool("IsMacroCall", getIsMacroCall());
		dataNode.putBool("IsStartNode", getIsStartNode());
		dataNode.putInt("ResourceBundleWID", getResourceBundleWID());
		dataNode.putString("ScriptCommandID", getScriptCommandID());
		dataNode.putInt("ScriptElementOverrideID", getScriptElementOverrideID());
		dataNode.putInt("ScriptElementThumbnailsSID", getScriptElementThumbnailsSID());
		dataNode.putInt("ScriptElementTimestamp", getScriptElementTimestamp());
		dataNode.putInt("ScriptID", getScriptID());
		dataNode.putInt("SlotNum", getSlotNum());
		dataNode.putInt("StartPhoneNum", getStartPhoneNum());
		dataNode.putInt("X", getXPos());
		dataNode.putInt("Y", getYPos());
		return dataNode;
	}

	/**
	 * Write this object into a DataNode.
	 * @param dataNode
	 */
	public DataNode toDataNode(DataNode dataNode)
	{
		dataNode.putInt("AudioHeaderID", getAudioHeaderSID());
		dataNode.putInt("DataTableID", getDataTableSID());
		dataNode.putString("Description", getDescription());
		dataNode.putInt("ID", m_id);
		dataNode.put("desc", getName());
		dataNode.put("ImageHeaderId", getImageHeaderSID());
		dataNode.putBool("IsActive", getIsActive());
		dataNode.putBool("IsExpanded", getIsExpanded());
		dataNode.putBool("IsMacroCall", getIsMacroCall());
		dataNode.putBool("IsStartNode", getIsStartNode());
		dataNode.putInt("ResourceBundleWID", getResourceBundleWID());
		dataNode.putString("ScriptCommandID", getScriptCommandID());
		dataNode.putInt("ScriptElementOverrideID", getScriptElementOverrideID());
		dataNode.putInt("ScriptElementThumbnailsSID", getScriptElementThumbnailsSID());
		dataNode.putInt("ScriptElementTimestamp", getScriptElementTimestamp());
		dataNode.putInt("ScriptID", getScriptID());
		dataNode.putInt("SlotNum", getSlotNum());
		dataNode.putInt("StartPhoneNum", getStartPhoneNum());
		dataNode.putInt("X", getXPos());
		dataNode.putInt("Y", getYPos());

		return dataNode;
	}

	/**
	 * Update this ScriptElement with the specified values.
	 * @param importObj
	 */
	public void fromScriptElement(ScriptElement importObj)
	{
		m_audioHeaderSid = importObj.getAudioHeaderSID();
		m_dataTableSid = importObj.getDataTableSID();
		m_description = importObj.getDescription();
		m_imageHeaderSid = importObj.getImageHeaderSID();
		m_isActive = importObj.getIsActive();
		m_isExpanded = importObj.getIsExpanded();
		m_isMacroCall = importObj.getIsMacroCall();
		m_isStartNode = importObj.getIsStartNode();
		m_name = importObj.getName();
		m_resourceBundleWid = importObj.getResourceBundleWID();
		m_scriptCommandId = importObj.getScriptCommandID();
		m_scriptElementOverrideId = importObj.getScriptElementOverrideID();
		m_scriptElementThumbnailsSid = importObj.getScriptElementThumbnailsSID();
		m_scriptElementTimestamp = importObj.getScriptElementTimestamp();
		m_scriptId = importObj.getScriptID();
		m_slotNum = importObj.getSlotNum();
		m_startPhoneNum = importObj.getStartPhoneNum();
		m_xPos = importObj.getXPos();
		m_yPos = importObj.getYPos();
		m_xmlData = importObj.getXmlData();
		setScriptBranches(importObj.getScriptBranchs());
	}

	/**
	 * Set this list of ScriptBranch objects.
	 * @param scriptBranches
	 */
	public void setScriptBranches(ScriptBranch[] scriptBranches)
	{
		m_branchCmps = new ScriptBranchComponent[scriptBranches.length];
		for(int i = 0; i < m_branchCmps.length; i++)
		{
			m_branchCmps[i] = new ScriptBranchComponent(scriptBranches[i]);
		}
	}
	
	/**
	 * Set this list of ScriptBranchComponent objects.
	 * @param scriptBranches
	 */
	public void setScriptBranches(ScriptBranchComponent[] scriptBranches)
	{
		m_branchCmps = scriptBranches;
	}

	

	/**
	 * Add a listener for all updates and deletes.
	 * @param callback
	 */
	public void addListener(IDataInterest callback)
	{	
		if(m_scriptElement != null)
		{
			m_scriptElement.addListener(callback);
		}
	}

	/**
	 * Remove a listener for all updates and deletes.
	 * @param callback
	 */
	public void removeListener(IDataInterest callback)
	{
		if(m_scriptElement != null)
		{
			m_scriptElement.removeListener(callback);
		}
	}

	
	/**
	 * Return the associated data access object which owns this object.
	 * @return DataAccess
	 * 
	 */
	public DataAccess getDataAccess()
	{
		return m_dataAccess;
	}

	public ScriptElement getScriptElement()
	{
		return m_scriptElement;
	}
	
	public void delete()
	{
		if(m_scriptElement != null)
			m_scriptElement.delete();
	}
	
	public int getID()
	{
		if(m_scriptElement != null)
			return m_scriptElement.getID();
		else
			return m_id;
	}
	
	public ImageHeader newImageHeader()
	{	
		if ( m_scriptElement != null )
		{
			// Attach the new ImageHeader to the script element
			ImageHeader imageHeader = new ImageHeader(m_dataAccess, true);
			imageHeader.setID(IDGenerator.generateID());
			m_scriptElement.setImageHeader(imageHeader);
			m_imageHeader = imageHeader;
			return imageHeader;
		}
		else if ( m_dataAccess != null)
		{
			m_imageHeader = new ImageHeader(m_dataAccess, true);
			m_imageHeader.setID(IDGenerator.generateID());
			return m_imageHeader;
		}
		
		return null;
	}

	public AudioHeader newAudioHeader()
	{	
		if(m_scriptElement != null)
		{
			// Attach the new AudioHeader to the script element
			AudioHeader audioHeader = new AudioHeader(m_dataAccess, true);
			m_scriptElement.setAudioHeader(audioHeader);
			return audioHeader;
		}
		else if(m_dataAccess != null)
		{
			return new AudioHeader(m_dataAccess, true);
		}
		
		return null;
	}
	
	public DataTable newDataTable()
	{
		if ( m_scriptElement != null )
		{
			// Let the owning script create the DataTable
			return m_scriptElement.getScript().newDataTable();
		}
		else if ( m_project != null && m_dataAccess != null )
		{
			return new DataTable( m_dataAccess, true );
		}
		return null;
	}

	public Project getProject()
	{
		return m_project;
	}

	private String m_name = null;
	protected ScriptElement m_scriptElement;
	protected DataAccess m_dataAccess;
	protected Script m_script;
	protected int m_id;	
	private int m_audioHeaderSid = 0;
	private int m_dataTableSid = 0;
	private String m_description = null;
	private String m_imageHeaderSid = null;
	private String m_scriptCommandId = null;
	private int m_scriptElementOverrideId = 0;
	private int m_scriptElementThumbnailsSid = 0;
	private int m_scriptElementTimestamp = 0;
	private int m_scriptId = 0;
	private int m_resourceBundleWid = 0;
	private int m_startPhoneNum = 0;
	private int m_slotNum = 0;
	private int m_xPos = 0;
	private int m_yPos = 0;
	private boolean m_isMacroCall = false;
	private boolean m_isExpanded = false;
	private boolean m_isActive = false;
	private String m_xmlData = null;
	private boolean m_isStartNode = false;
	private AudioHeader m_audioHeader;
	private DataTable m_dataTable;
	private ImageHeader m_imageHeader;
	protected ScriptCommand m_scriptCommand;
	protected ScriptBranchComponent[] m_branchCmps = new ScriptBranchComponent[0];
	protected Project m_project;
	protected String m_uiDisplay = null;
	protected IElementWithImage m_elementVisualWithImage = null;

	@Override
	public BufferedImage getPhoneImage() {
		if( m_elementVisualWithImage != null )
		{
			return m_elementVisualWithImage.getPhoneImage();
		}
		
		return null;
	}

	@Override
	public Image getElementImage() {
		if(	m_elementVisualWithImage != null )
			return m_elementVisualWithImage.getElementImage();
		
		return null;
	}
	
	@Override
	public void setTimeEdit(Object timeEdit) {
		if(	m_elementVisualWithImage != null )
			m_elementVisualWithImage.setTimeEdit(timeEdit);
	}

	@Override
	public Object getTimeEdit() {
		if( m_elementVisualWithImage != null )
			return m_elementVisualWithImage.getTimeEdit();
		
		return null;
	}

	@Override
	public void setTextEdit(Object textEdit) {
		if(	m_elementVisualWithImage != null )
			m_elementVisualWithImage.setTextEdit(textEdit);			
		
	}

	@Override
	public Object getTextEdit() {
		if( m_elementVisualWithImage != null )
			return m_elementVisualWithImage.getTextEdit();
		
		return null;
	}

	@Override
	public Rectangle getTextEditCords() {
		if( m_elementVisualWithImage != null )
			return m_elementVisualWithImage.getTextEditCords();
		
		return null;
	}

	@Override
	public Rectangle getTimeDiffCordinates(){
		if ( m_elementVisualWithImage != null)
			return m_elementVisualWithImage.getTimeDiffCordinates();
		return null;
	}

	@Override
	public float getTimeDifference(){
		if(m_elementVisualWithImage != null)
			return m_elementVisualWithImage.getTimeDifference();
		return 0;
	}
	
	@Override
	public void updateDisplayInfo() {
		// do nothing
	}

	@Override
	public void updateText(Object edit) {
		if( m_elementVisualWithImage != null )
			m_elementVisualWithImage.updateText(edit);
	}
	
	@Override
	public String getData(){
		
		if(m_elementVisualWithImage != null)
			return m_elementVisualWithImage.getData();
		
		return null;
	}

	@Override
	public void updateToolbar(boolean active) {
		if( m_elementVisualWithImage != null )
		{
			m_elementVisualWithImage.updateToolbar(active);
		}
		
	}
	
	public void setSelected( boolean selected)
	{
		if( m_elementVisualWithImage != null )
		{
			if ( selected )
				m_elementVisualWithImage.updateToolbar( true );
			else 
				m_elementVisualWithImage.updateToolbar(false);
		}
	}
		

	
	@Override
	public void setAddIndex(int index){
		if(m_elementVisualWithImage != null)
			m_elementVisualWithImage.setAddIndex(index);
	}
	
	@Override
	public int getAddIndex(){
		if(m_elementVisualWithImage != null)
			return m_elementVisualWithImage.getAddIndex();
		return 0;
	}
	
	@Override
	public int getOriginalTimeStamp()
	{
		if(m_elementVisualWithImage != null)
			return m_elementVisualWithImage.getOriginalTimeStamp();
		return 0;
	}
	
	@Override
	public void saveOriginalTimeStamp() {
		if(m_elementVisualWithImage != null)
			m_elementVisualWithImage.saveOriginalTimeStamp();		
	}	
	
	@Override
	public void restoreOriginalTimeStamp() {
		if(m_elementVisualWithImage != null)
			m_elementVisualWithImage.restoreOriginalTimeStamp();				
	}	
	
	@Override
	public int getCurrentTimeStamp()
	{
		if(m_elementVisualWithImage != null)
			return m_scriptElement.getScriptElementTimestamp();
		return 0;
	}

	@Override
	public boolean isEditable() {
		return true;
	}
	
	public void saveToScriptElement()
	{
		if(m_scriptElement != null)
		{
			m_scriptElement.setXPos(m_xPos);
			m_scriptElement.setYPos(m_yPos);
			m_scriptElement.setIsActive(m_isActive);
			m_scriptElement.setIsStartNode(m_isStartNode);
		}
	}
}
