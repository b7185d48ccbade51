package com.mc.test.script;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.util.IDGenerator;
import com.mc.image.ImageHeaderUtils;
import com.mc.obmodel.AudioHeader;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.ImageHeader;
import com.mc.obmodel.Script;
import com.mc.obmodel.ScriptBranch;
import com.mc.obmodel.ScriptElement;
import com.mc.obmodel.callback.IDataInterest;

/**
 * The Class ScriptBranchComponent.
 */
public class ScriptBranchComponent
{

	protected int m_id;
	/** The m_script branch. */
	protected ScriptBranch m_scriptBranch;
	protected String       m_uiDisplay = null;
	/**
	 * These fields stand in for the backing ScriptBranch: getters prefer the branch when there is
	 * one and otherwise fall back to these values.
	 */
	private	  int       m_branchPosition = 0;
	private   String    m_imageHeaderSid = null;
	private   int       m_audioHeaderId  = 0;
	private	  ImageHeader   m_imageHeader;
	private	  AudioHeader	m_AudioHeader;
	private   String	m_name=null;
	private   int		m_scriptElementId = 0;
	private   ScriptElement	m_scriptElement = null;
	private   int		m_scriptId = 0;
	private   Script	m_script=null;
	private   String	m_type=null;
	private	  String	m_xmlData=null;
	
	private   DataAccess	m_dataAccess;
	private	  ScriptComponent   []m_scriptComponents;
	private	  ScriptComponent    m_scriptComponent;


	/**
	 * Instantiates a new script branch component backed by a new ScriptBranch.
	 */
	public ScriptBranchComponent(DataAccess dataAccess, DataCollection parentCollection, boolean newClientObject)
	{
		m_scriptBranch = new ScriptBranch(dataAccess, parentCollection, newClientObject);
		m_dataAccess   = dataAccess;
	}

	// wraps a script component, without an underlying ScriptBranch
	public ScriptBranchComponent(ScriptComponent scriptComponent)
	{
		// There is no ScriptBranch here, so every getter answers from the local fields;
		// scriptComponent must not be null.
		m_scriptComponent = scriptComponent;
		m_dataAccess = scriptComponent.getDataAccess();
		
	}

	// wraps an existing ScriptBranch
	public ScriptBranchComponent(ScriptBranch scriptBranch)
	{
		m_scriptBranch = scriptBranch;
		// A null branch leaves m_dataAccess null, so the header loaders must not be reached with
		// an id set.
		if (m_scriptBranch != null)
		{
			m_dataAccess   = m_scriptBranch.getDataAccess();
		}
	}

	/**
	 * Gets the branch position.
	 * 
	 * @return the branch position
	 */
	public int getBranchPosition()
	{
		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getBranchPosition();
		}
		
		return m_branchPosition;
	}
	
	/**
	 * Set the branch position.
	 * 
	 * @param newValue the branch position
	 */
	public void setBranchPosition(int newValue)
	{
		// The value is written to both places; with a branch present, getBranchPosition reads the
		// branch's value.
		m_branchPosition = newValue;
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setBranchPosition(newValue);
		}
	}
	
	public String getName()
	{
		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getName();
		}
		
		return m_name;
	}

	public String getType()
	{
		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getType();
		}
		
		return m_type;
	}

	public void setName(String newValue)
	{
		m_name = newValue;
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setName(newValue);
		}
	}

	/**
	 * Gets the script branch xml data
	 * 
	 * @return the xml data
	 */

	public String getXmlData()
	{
		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getXmlData();
		}
		return m_xmlData;
	}

	/**
	 * Sets the image header sid.
	 * 
	 * @param newValue
	 *        the new value
	 */
	public void setImageHeaderSID(String newValue)
	{
		m_imageHeaderSid = newValue;
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setImageHeaderSID(newValue);
		}
	}
   
    /**
     * Sets the audio header id.
     * 
     * @param newValue
     *        the new value
     */
    public void setAudioHeaderId(int newValue)
    {
    	// The value is stored only locally and is never passed to the branch. It also does not
    	// clear a header that is already loaded, so loadAudioHeader keeps the old one.
    	m_audioHeaderId = newValue;
    }
    
    public ImageHeader loadImageHeader()
    {
    	// if we do not have an imageHeader loaded, and we have a stored sid, try and load it
    	if ( (m_imageHeaderSid != null) && (m_imageHeader == null)  )
    	{
    		// A header that is found is cached, and later calls return it without another lookup.
    		// A header that is not found stays null, so the next call tries again.
    		m_imageHeader = (ImageHeader) m_dataAccess.findObject(ImageHeader.class, m_imageHeaderSid);
    		// if it is not found, issue a load of the collection
    		if (m_imageHeader == null)
    		{
    			// If the first lookup fails, the collection is loaded and the lookup repeated; the
    			// result is still null if both fail.
    			if (m_dataAccess.loadCollection(ImageHeader.class, m_imageHeaderSid))
    			{
    				// then load to satisfy the data request
    				m_imageHeader = (ImageHeader) m_dataAccess.findObject(ImageHeader.class, m_imageHeaderSid);
    			}
    		}
    		// Every header found is passed through unloadImageHeaderData, and the returned object
    		// replaces the cached one.
    		if  (m_imageHeader != null)
    		{
    			// we may have loaded the header from the cache, we do not know if the data is loaded yet or not
    			m_imageHeader = ImageHeaderUtils.unloadImageHeaderData(m_imageHeader, m_dataAccess);
    		}	
    	}
    	return m_imageHeader;
    }
    
    public AudioHeader loadAudioHeader()
    {
    	// An id of zero or below means there is no audio header, and nothing is looked up.
    	if ( (m_audioHeaderId > 0)  && (m_AudioHeader==null)  )
    	{
    		m_AudioHeader = (AudioHeader) m_dataAccess.findObject(AudioHeader.class, m_audioHeaderId);
    		// if it is not found, issue a load of the collection
    		if (m_AudioHeader == null)
    		{
    			// Unlike the image path, this waits for the object after a successful load
    			// request, with 30 passed as the wait limit.
    			if (m_dataAccess.loadCollection(AudioHeader.class, m_audioHeaderId))
    			{
    				// wait for the loaded audio header to become available
    				m_AudioHeader = (AudioHeader) m_dataAccess.findObjectWait(AudioHeader.class, m_audioHeaderId, 30);
    			}
    		}	
    	}
    	return m_AudioHeader;
    }
    
    
    public void setImageHeader(ImageHeader newValue)
    {
        // With a branch present, the header goes only to the branch and m_imageHeader stays as it
        // was.
        if (m_scriptBranch != null)
        {
            m_scriptBranch.setImageHeader(newValue);
        }
        else
        	// no underlying branch, so cache in memory
        {
        	m_imageHeader = newValue;
        }
    }

	public void setScriptElementID(int newValue)
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setScriptElementID(newValue);
		}
		m_scriptElementId = newValue;
	}

	public int getScriptElementID()
	{
		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getScriptElementID();
		} 
		
		return(m_scriptElementId);
	}

	public int getScriptID()
	{
		// An explicitly set script takes precedence, then the branch's script, then the stored id.
		// getScript reverses the first two.
		if ((m_script != null) )
		{
			return m_script.getID();
		}

		if ((m_scriptBranch != null) && (m_scriptBranch.getScript() != null))
		{
			return m_scriptBranch.getScript().getID();
		}

		return(m_scriptId);
	}

	public void setScriptID(int newValue)
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setScriptID(newValue);
		}
		m_scriptId = newValue;
	}

	public Script  getScript()
	{

		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getScript();
		}
		return(m_script);
	}

	public void setScript(Script newValue)
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setScript(newValue);
		}
		m_script = newValue;
	}

    /**
     * Sets the script branch type
     */
	public void setType(String newValue)
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setType(newValue);
		}
		else
		{
			// clip the type to 32 characters
	        if ( (newValue != null) && (newValue.length() > 32) )
	        {
	            // Only the path without a branch clips the value. For example, a 40-character type
	            // keeps its first 32 characters.
	            newValue = newValue.substring(0,32);
	        }
			m_type = newValue;
		}
	}

	public void setScriptElement(ScriptElement scriptElement)
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setScriptElement(scriptElement);
		}
		m_scriptElement = scriptElement;
	}
	
	public void setXmlData(String newValue)
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.setXmlData(newValue);
		}
		m_xmlData = newValue;
	}


	/**
	 * Gets the image header sid.
	 * 
	 * @return the image header sid
	 */
	public String getImageHeaderSID()
	{
		if (m_scriptBranch != null)
		{
			return m_scriptBranch.getImageHeaderSID();
		}
		return m_imageHeaderSid;
	}


	/**
	 * Get a new Image header with a generated id. Place into the scriptBranch object when it has a script element.
	 */
	public ImageHeader newImageHeader()
	{
	    // do we have a script element 
	    if ((m_scriptBranch != null) && (m_scriptBranch.getScriptElement() != null))
	    {
	    	// The header gets a generated id and is attached to both the script element and the
	    	// branch, so they refer to the same object.
	    	ImageHeader imageHeader = new ImageHeader(m_dataAccess, true);
	        imageHeader.setID(IDGenerator.generateID());
	    	m_scriptBranch.getScriptElement().setImageHeader(imageHeader);
	        m_scriptBranch.setImageHeader(imageHeader);
	        
	        m_imageHeader = imageHeader;
	        return imageHeader;
	    }
	    else if (m_dataAccess != null)
	    {
	    	// Without a script element, the new header is only cached locally.
	    	m_imageHeader = new ImageHeader(m_dataAccess, true);
	    	m_imageHeader.setID(IDGenerator.generateID());
	    	return m_imageHeader;
	    }
	    // Returns null when there is no data access to create a header with.
	    return null;
	}
	
    /**
     * Get a new Audio header.
     * 
     */
    public AudioHeader newAudioHeader()
    {
        if ((m_scriptBranch != null) && (m_scriptBranch.getScriptElement() != null))
        {
            // Unlike newImageHeader, no id is generated and nothing is cached here.
            AudioHeader audioHeader = new AudioHeader(m_dataAccess, true);
            m_scriptBranch.getScriptElement().setAudioHeader(audioHeader);
            return audioHeader;
        }
        else if (m_dataAccess != null)
        {
            return new AudioHeader(m_dataAccess, true);
        }
        return null;
    }


	/**
	 * Gets the image header.
	 * 
	 * @return the ImageHeader
	 */
	public ImageHeader getImageHeader()
	{
		ImageHeader imageheader = null;
		
    
		// A header held by the branch is returned directly; otherwise the branch's XML may name
		// one.
		if (m_scriptBranch != null)
		{
			 imageheader = m_scriptBranch.getImageHeader();
			 
			 if (imageheader!=null)
			 {
			   return imageheader;
		 	 }
	    
		   try
		   {  // now check if we need to parse the data from a xml
		      DataNode scriptNode = DataNode.fromXML(m_scriptBranch.getXmlData());
		
		      if (scriptNode != null)
		      {
		         // ImageHeaderId is taken only when ImageValid is present, non-empty and true.
		         String valid = scriptNode.get("ImageValid");
		      
		         if ( (valid != null) && (valid.length() > 0) )
		         {
		        	boolean isValid = scriptNode.getBool("ImageValid");
		
		            if (isValid == true)
		            {
		                valid = scriptNode.get("ImageHeaderId");
		                // This sets the field directly rather than through setImageHeaderSID, so
		                // the branch's sid is not updated.
		                m_imageHeaderSid = valid;
		            }
		         }
		      }
		   }
		   catch( Exception e)
		   {
		   
		   	// A parse failure is only logged, and the method carries on with the sid it already
		   	// had.
		   	Log.error("Parsing XML in script component" + e);
		   }
		}
	
		// we have an id, and no object
		if ( (m_imageHeaderSid != null) && (m_imageHeader==null)  )
		{
			// open the lookup
			loadImageHeader();
			// then acquire locally
			m_imageHeader = (ImageHeader) m_dataAccess.findObject(ImageHeader.class, m_imageHeaderSid);
		}
	
		return(m_imageHeader);
	}
	
	public AudioHeader getAudioHeader()
    {
	    loadAudioHeader();
	    return(m_AudioHeader);
    }

	/** Import the component from a data node */
	public void fromDataNode(DataNode importObj)
	{
		// Later sources overwrite the image sid in this order: ImageHeaderId, then DomID, then the
		// active helper's value.
		setBranchPosition(importObj.getInt("Position"));
		m_id = importObj.getInt("ID");
			
		
	    // extract out useful fields
		setImageHeaderSID(importObj.get("ImageHeaderId"));

		
		String value = importObj.get("DomID");
		if (value != null )
		{
			setImageHeaderSID(value);
		}
		 int tValue = importObj.getInt("AudioHeaderId");
		 // Zero or negative ids are ignored, which leaves any earlier audio id in place.
		 if (tValue > 0)
         {
         	setAudioHeaderId(tValue);
         }
		 
		// take the image or audio header from the active helper
        String activehelper = importObj.get("ActiveHelper");
		if (activehelper != null)
		{
			// Only the first helpers group is searched, and only the child whose name equals
			// ActiveHelper is used.
			DataNode helperNodes[] = importObj.findChildren("helpers");
			if (helperNodes!= null)
			{
				if (helperNodes.length > 0)
				{
					DataNode    children[];
	
					children = helperNodes[0].findChildren("helper");

					for (DataNode nodes:children)
					{
						// see which helper, and then issue 
						if (nodes.getName().equals(activehelper) && ( (nodes.getName().equals("HelperWaitImage")) || (nodes.getName().equals("HelperWaitText")) ))
						{
					        String valid = nodes.get("ImageValid");
					      
					         if ( (valid != null) && (valid.length() > 0) )
					         {
					        	boolean isValid = nodes.getBool("ImageValid");
					        	if (isValid == true)
					        	{
					        		valid = nodes.get("ImageHeaderId");
					        		if (valid != null && valid.length() > 0)
						         {
					                setImageHeaderSID(valid);
						         }
					           }
					        }
						}
						else if (nodes.getName().equals(activehelper) && (nodes.getName().equals("HelperWebWait")))
						{
							String domid = nodes.get("DomID");
							if (domid != null && domid.length() > 0)
							{
								setImageHeaderSID(domid);
							}
						}
						else if (nodes.getName().equals(activehelper) && (nodes.getName().equals("HelperWaitAudio")))
                        {
                            int tValue1 = 0;
                            String audioHeaderid = nodes.get("AudioHeaderId");
                            
                            if (audioHeaderid !=null && audioHeaderid.length() >0)
                            {
	                            try 
	                            	{
	                            		// A value that is not a base-10 integer, or is not above
	                            		// zero, is ignored without an error.
	                            		tValue1 = Integer.parseInt(audioHeaderid, 10);
	                            		if (tValue1 > 0)
	                            		{
			                            	setAudioHeaderId(tValue1);
	                            		}
	                            	}
	                            catch (Exception e)
	                            	{
	                            	}
                            }
                        }
					}
				}
			}
		}
		
		
		/** set the script component elements */
		setName(importObj.get("Name"));
		m_id = importObj.getInt("ID");
		setScriptID(importObj.getInt("ScriptID"));
		// The node's own name becomes the type, clipped to 32 characters when there is no branch.
		setType(importObj.getName());
		// The whole node is stored as XML, including its children, and getImageHeader may parse it
		// later.
		setXmlData(importObj.toXML());
	  
	  
	    // all data is set, init from the subcomponents
	    DataNode dataNodes[] = importObj.findChildren("command");
	
	    if (dataNodes != null)
	    {
	      // Components are rebuilt on each import. When the node has no command children, the
	      // earlier array is kept.
	      m_scriptComponents = new ScriptComponent[dataNodes.length];
	    
	      int      i = 0;
	      ScriptComponent	cmp;
	
	      for(DataNode  dataNode:dataNodes)
	      {
	        cmp = new ScriptComponent(m_dataAccess, dataNode);
	        m_scriptComponents[i++] = cmp;
	      }
	    }
	}

	/** export the component to a new data node */
	public DataNode toDataNode()
	{
		// Only flat fields are written. Commands, helpers and AudioHeaderId are not exported, so
		// importing this node yields no components.
		DataNode dataNode = new DataNode("branch", getType());
		dataNode.putInt("Position", getBranchPosition());
		dataNode.putInt("ID", m_id);
		dataNode.put("ImageHeaderId", getImageHeaderSID());
		dataNode.putString("Name", getName());
		dataNode.putInt("ScriptElementID", getScriptElementID());
		dataNode.putInt("ScriptID", getScriptID());
		dataNode.putString("Type", getType());

		return dataNode;
	}

	/** export the component into the given data node */
	public DataNode toDataNode(DataNode dataNode)
	{
		// Writes the same fields as toDataNode() into the caller's node and returns that node.
		dataNode.putInt("Position", getBranchPosition());
		dataNode.putInt("ID", m_id);
		dataNode.put("ImageHeaderId", getImageHeaderSID());
		dataNode.putString("Name", getName());
		dataNode.putInt("ScriptElementID", getScriptElementID());
		dataNode.putInt("ScriptID", getScriptID());
		dataNode.putString("Type", getType());

		return dataNode;
	}
	
	
	public ScriptComponent[] getScriptComponents()
	{
		if (m_scriptComponents == null)
		{
			// This never returns null. The cached array itself is returned, so callers share it.
			return (new ScriptComponent[0]);
		}
		else
		{
			// we have cached local copies
			return m_scriptComponents;
		}
	}

	
	 /**
     * Register a callback for events in this context, using scheme specified.
     * @param callback the interface to the client implementation
     */
	public void addListener(IDataInterest callback)
	{
		// Without a backing branch, the listener is ignored and no events arrive.
		if (m_scriptBranch != null)
		{
			m_scriptBranch.addListener(callback);
		}
	}
	
	  /**
     * De-register a callback given for events in this context, using scheme specified.
     * @param callback the interface to the client implementation
     */
	public void removeListener(IDataInterest callback )
	{
		if (m_scriptBranch != null)
		{
			m_scriptBranch.removeListener(callback);
		}
	}

	public DataAccess getDataAccess()
	{
		return(m_dataAccess);
	}
	
   public ScriptComponent getScriptComponent()
   {
    return(m_scriptComponent);
   }
   
   public void delete()
   {
    // Without a backing branch, the call does nothing.
    if (m_scriptBranch != null)
    {
      m_scriptBranch.delete();
    }
   }

   /** Get Object ID of our context */
   public int getID()
   {
	   // if we are pointing to the objectfactory layer, then get the object info from there
	   if  (m_scriptBranch != null)
	   {
		   return m_scriptBranch.getID();
	   }
	   else
	   {
		   // return our cached data
		   return m_id;
	   }
   }

   /**
    * Get underlying ScriptBranch object that we are supposed to mimic
    * @return the ScriptBranch object, if available
    */
   public ScriptBranch getScriptBranch()
   {
       return (m_scriptBranch);
   }
}
