/*
 * Holds the settings of one script command element (timeout, failure reporting, touch offsets,
 * hold and delay times, key string, error categories, checkpoint flag) and moves them to and from
 * a DataNode tree. The constructor can load saved data through fromScriptElement. toDataNode
 * writes each field under a fixed key and adds each non-null helper as a child, and fromDataNode
 * reads the same keys back and rebuilds the helpers. Up to three optional helper objects carry
 * further settings and are created lazily. containsVariable and renameVariable walk the fail
 * message, the vkey string and each present helper, so variable edits also reach nested settings.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class FindStateAndTouch extends ElementInstance
{ 
	/**
	 * Field names listed for this command. getVisisbleFields hands out this same static array, so
	 * a change to any entry is seen by every instance of the class.
	 */
	public static String[] s_visibleFields = { "Timeout", "FailOnTimeout", "FailMessage", "TouchXOffset", "TouchYOffset", "ScriptReturnCode", "IsReturnCodeGlobal", "HoldTime", "DelayTime", "VkeyString", "KeyMode", "ErrorType", "MainCategory", "ErrorCodeValue", "SubCategory", "CheckPoint", "Comment" };

        /**
         * These initial values stand only until data is loaded: fromDataNode assigns every one of
         * them from the node, whatever the node holds for each key.
         */
        double  m_timeout           = 30.0;
        boolean m_failOnTimeout     = true;
        String  m_failMessage       = "FindStateAndTouch failed to match state";
        int     m_touchXOffset      = 0;
        int     m_touchYOffset      = 0;
        String  m_scriptReturnCode  = "Failure";
        boolean m_isReturnCodeGlobal = true;
        int     m_holdTime          = 200;
        int     m_delayTime         = 1;
        String  m_vkeyString        = "[Touch(-1,-1)]";
        String  m_keyMode           = "Alpha";
        String  m_errorType         = "";
        String  m_mainCategory      = "";
        int     m_errorCodeValue    = 0;
        String  m_subCategory       = "";
        /**
         * Stored checkpoint flag. getCheckPoint can report false while this is true, but
         * toDataNode always saves this raw value.
         */
        boolean m_isCheckPoint      = true;
        String  m_comment           = "";

        // Helpers
	HelperWaitImage m_helperWaitImage	= null;
	/**
	 * Each helper is null until a getAlways method, fromDataNode or a setter supplies one. A null
	 * helper is skipped when scanning, renaming and saving, so it leaves no child in the saved
	 * node.
	 */
	HelperWaitState m_helperWaitState	= null;
	HelperResource  m_helperResource	= null;


	public FindStateAndTouch(ScriptElement scriptElement, boolean parseXMLData)
	{
		super(scriptElement);
		// Field initializers run after super returns and before this line, so loading here puts
		// saved values over the defaults. With parseXMLData false, the defaults above are kept.
		if ( parseXMLData ) fromScriptElement();
	}

	/**
	 * This command holds no child elements.
	 */
	public boolean supportsChildren()
	{
	  return false;
	}

	public boolean supportsReturn()
	{
		return false;
	}



    public double getTimeout()
    {
      return m_timeout;
    }
    public void setTimeout(double newValue)
    {
      m_timeout = newValue;
    }

    public boolean getFailOnTimeout()
    {
      return m_failOnTimeout;
    }
    public void setFailOnTimeout(boolean newValue)
    {
      m_failOnTimeout = newValue;
    }

    public String getFailMessage()
    {
      return m_failMessage;
    }
    public void setFailMessage(String newValue)
    {
      m_failMessage = newValue;
    }

    public int getTouchXOffset()
    {
      return m_touchXOffset;
    }
    public void setTouchXOffset(int newValue)
    {
      m_touchXOffset = newValue;
    }

    public int getTouchYOffset()
    {
      return m_touchYOffset;
    }
    public void setTouchYOffset(int newValue)
    {
      m_touchYOffset = newValue;
    }

    public String getScriptReturnCode()
    {
      return m_scriptReturnCode;
    }
    public void setScriptReturnCode(String newValue)
    {
      m_scriptReturnCode = newValue;
    }

    public boolean getIsReturnCodeGlobal()
    {
      return m_isReturnCodeGlobal;
    }
    public void setIsReturnCodeGlobal(boolean newValue)
    {
      m_isReturnCodeGlobal = newValue;
    }

    public int getHoldTime()
    {
      return m_holdTime;
    }
    public void setHoldTime(int newValue)
    {
      m_holdTime = newValue;
    }

    public int getDelayTime()
    {
      return m_delayTime;
    }
    public void setDelayTime(int newValue)
    {
      m_delayTime = newValue;
    }

    public String getVkeyString()
    {
      return m_vkeyString;
    }
    public void setVkeyString(String newValue)
    {
      m_vkeyString = newValue;
    }

    public String getKeyMode()
    {
      return m_keyMode;
    }
    public void setKeyMode(String newValue)
    {
      m_keyMode = newValue;
    }

    public String getErrorType()
    {
      return m_errorType;
    }
    public void setErrorType(String newValue)
    {
      m_errorType = newValue;
    }

    public String getMainCategory()
    {
      return m_mainCategory;
    }
    public void setMainCategory(String newValue)
    {
      m_mainCategory = newValue;
    }

    public int getErrorCodeValue()
    {
      return m_errorCodeValue;
    }
    public void setErrorCodeValue(int newValue)
    {
      m_errorCodeValue = newValue;
    }

    public String getSubCategory()
    {
      return m_subCategory;
    }
    public void setSubCategory(String newValue)
    {
      m_subCategory = newValue;
    }



    /**
     * FailOnTimeout decides whether the snapshot setting matters. With FailOnTimeout false and
     * snapshots disabled, a stored true still yields false. With FailOnTimeout false and snapshots
     * enabled, or with FailOnTimeout true, the stored flag is returned unchanged.
     */
    public boolean getCheckPoint()
    {
      if (!getFailOnTimeout()){
        return (isSnapshotDisabled()) ? false : m_isCheckPoint;
      }

      return m_isCheckPoint;
    }
    public void setCheckPoint(boolean newValue)
    {
      m_isCheckPoint = newValue;
    }

    public String getComment()
    {
      return m_comment;
    }
    public void setComment(String newValue)
    {
      m_comment = newValue;
    }



	public HelperWaitImage getHelperWaitImage()
	{
		return m_helperWaitImage;
	}
	/**
	 * Creates an empty HelperWaitImage on the first call and returns that same object afterwards,
	 * whereas getHelperWaitImage may return null. fromDataNode calls this only to be sure the
	 * field is set before filling it.
	 */
	public HelperWaitImage getAlwaysHelperWaitImage()
	{
	        if ( m_helperWaitImage == null ) m_helperWaitImage = new HelperWaitImage();
		return m_helperWaitImage;
	}
	/**
	 * Passing null removes the helper, so it is no longer scanned, renamed or written by
	 * toDataNode.
	 */
	public void setHelperWaitImage(HelperWaitImage helper)
	{
		m_helperWaitImage = helper;
	}


	public HelperWaitState getHelperWaitState()
	{
		return m_helperWaitState;
	}
	public HelperWaitState getAlwaysHelperWaitState()
	{
	        if ( m_helperWaitState == null ) m_helperWaitState = new HelperWaitState();
		return m_helperWaitState;
	}
	public void setHelperWaitState(HelperWaitState helper)
	{
		m_helperWaitState = helper;
	}


	public HelperResource getHelperResource()
	{
		return m_helperResource;
	}
	public HelperResource getAlwaysHelperResource()
	{
	        if ( m_helperResource == null ) m_helperResource = new HelperResource();
		return m_helperResource;
	}
	public void setHelperResource(HelperResource helper)
	{
		m_helperResource = helper;
	}


        /**
         * Stops at the first match, checking the fail message, then the vkey string, then each
         * non-null helper in turn. Of this class's own fields only those two strings are scanned;
         * the return code, key mode, categories and comment are not.
         */
        public boolean containsVariable(String variable)
        {
                // The following is a list of variables on the command to check
                VariableUtil varUtil = new VariableUtil( m_failMessage );
                if ( varUtil.contains(variable) ) return true;

                varUtil = new VariableUtil( m_vkeyString );
                if ( varUtil.contains(variable) ) return true;


                if ( m_helperWaitImage != null )
                {
                        if ( m_helperWaitImage.containsVariable(variable) ) return true;
                }

                if ( m_helperWaitState != null )
                {
                        if ( m_helperWaitState.containsVariable(variable) ) return true;
                }

                if ( m_helperResource != null )
                {
                        if ( m_helperResource.containsVariable(variable) ) return true;
                }

                return false;
        }

        /**
         * Covers the same places as containsVariable. Both strings are replaced by the result of
         * VariableUtil.rename, then the same rename call is passed on to each non-null helper.
         */
        public void renameVariable(String variable, String replace)
        {
                // The following is a list of variables on the command to change
                VariableUtil varUtil = new VariableUtil( m_failMessage );
                m_failMessage = varUtil.rename(variable, replace);

                varUtil = new VariableUtil( m_vkeyString );
                m_vkeyString = varUtil.rename(variable, replace);


                if ( m_helperWaitImage != null )
                {
                        m_helperWaitImage.renameVariable(variable, replace);
                }

                if ( m_helperWaitState != null )
                {
                        m_helperWaitState.renameVariable(variable, replace);
                }

                if ( m_helperResource != null )
                {
                        m_helperResource.renameVariable(variable, replace);
                }
        }

	/**
	 * Returns a new empty array on each call; this command has no branches to offer.
	 */
	public BranchObject[] getElementBranches()
	{
	  return new BranchObject[0];
	}

  public void fromDataNode(DataNode dataNode)
  {
    // The one-argument form loads without recursion, handing false down to each helper.
    this.fromDataNode(dataNode, false);
  }
  /**
   * Overwrites every field, including the inherited id, description and position, from the node,
   * then rebuilds the three helpers. A helper found in the node is filled in place, reusing any
   * object already held. A helper missing from the node is set to null, so reloading discards one
   * held before.
   */
  public void fromDataNode(DataNode dataNode, boolean recursive)
  {
         m_id                  = dataNode.getInt("ID");
         m_desc                = dataNode.get("desc");
         m_xPos                = dataNode.getInt("X");
         m_yPos                = dataNode.getInt("Y");
         m_timeout             = dataNode.getDouble("Timeout");
         m_failOnTimeout       = dataNode.getBool("FailOnTimeout");
         m_failMessage         = dataNode.getString("FailMessage");
         m_touchXOffset        = dataNode.getInt("TouchXOffset");
         m_touchYOffset        = dataNode.getInt("TouchYOffset");
         m_scriptReturnCode    = dataNode.getString("ScriptReturnCode");
         m_isReturnCodeGlobal  = dataNode.getBool("IsReturnCodeGlobal");
         m_holdTime            = dataNode.getInt("HoldTime");
         m_delayTime           = dataNode.getInt("DelayTime");
         m_vkeyString          = dataNode.getString("VkeyString");
         m_keyMode             = dataNode.getString("KeyMode");
         m_errorType           = dataNode.getString("ErrorType");
         m_mainCategory        = dataNode.getString("MainCategory");
         m_errorCodeValue      = dataNode.getInt("ErrorCodeValue");
         m_subCategory         = dataNode.getString("SubCategory");
         m_isCheckPoint        = dataNode.getBool("CheckPoint");
         m_comment             = dataNode.getString("Comment");

         DataNode helpHelperWaitImage = dataNode.findChild("helper", "HelperWaitImage");
         if ( helpHelperWaitImage != null )
         {
           // Called only to make sure m_helperWaitImage is non-null before the next line fills it;
           // its return value is not needed.
           getAlwaysHelperWaitImage();
           m_helperWaitImage.fromDataNode(helpHelperWaitImage, recursive);
         }
         else
         {
           m_helperWaitImage = null;
         }

         DataNode helpHelperWaitState = dataNode.findChild("helper", "HelperWaitState");
         if ( helpHelperWaitState != null )
         {
           getAlwaysHelperWaitState();
           m_helperWaitState.fromDataNode(helpHelperWaitState, recursive);
         }
         else
         {
           m_helperWaitState = null;
         }

         DataNode helpHelperResource = dataNode.findChild("helper", "HelperResource");
         if ( helpHelperResource != null )
         {
           getAlwaysHelperResource();
           m_helperResource.fromDataNode(helpHelperResource, recursive);
         }
         else
         {
           m_helperResource = null;
         }
  }

  public DataNode toDataNode(boolean recursive)
  {
    DataNode dataNode = new DataNode("command");
    // The node is typed command and named after this class; the two-argument form then fills it.
    dataNode.setName("FindStateAndTouch");
    return toDataNode(dataNode, recursive);
  }
  /**
   * Writes the same keys, with the same types, that fromDataNode reads back. CheckPoint takes the
   * raw m_isCheckPoint rather than getCheckPoint. Helpers are added as children only when
   * non-null, in the order image, state, resource. A node passed in with content already in it is
   * not cleared first.
   */
  public DataNode toDataNode(DataNode dataNode, boolean recursive)
  {
           dataNode.putInt("ID", m_id);
           dataNode.put("desc", m_desc);
           dataNode.putInt("X", m_xPos);
           dataNode.putInt("Y", m_yPos);
           dataNode.putDouble("Timeout", m_timeout);
           dataNode.putBool("FailOnTimeout", m_failOnTimeout);
           dataNode.putString("FailMessage", m_failMessage);
           dataNode.putInt("TouchXOffset", m_touchXOffset);
           dataNode.putInt("TouchYOffset", m_touchYOffset);
           dataNode.putString("ScriptReturnCode", m_scriptReturnCode);
           dataNode.putBool("IsReturnCodeGlobal", m_isReturnCodeGlobal);
           dataNode.putInt("HoldTime", m_holdTime);
           dataNode.putInt("DelayTime", m_delayTime);
           dataNode.putString("VkeyString", m_vkeyString);
           dataNode.putString("KeyMode", m_keyMode);
           dataNode.putString("ErrorType", m_errorType);
           dataNode.putString("MainCategory", m_mainCategory);
           dataNode.putInt("ErrorCodeValue", m_errorCodeValue);
           dataNode.putString("SubCategory", m_subCategory);
           dataNode.putBool("CheckPoint", m_isCheckPoint);
           dataNode.putString("Comment", m_comment);
           if ( m_helperWaitImage != null ) dataNode.addChild( m_helperWaitImage.toDataNode(recursive) );
           if ( m_helperWaitState != null ) dataNode.addChild( m_helperWaitState.toDataNode(recursive) );
           if ( m_helperResource != null ) dataNode.addChild( m_helperResource.toDataNode(recursive) );
    return dataNode;
  }

  /**
   * Returns the shared static array itself, so callers see, and can alter, the list every instance
   * uses.
   */
  public String[] getVisisbleFields()
  {
    return s_visibleFields;
  }
}
