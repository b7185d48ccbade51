/*
 * Stores the settings of a script element with a Path string, timeout and error classification,
 * checkpoint and comment, proof capture options, and two kinds of helper: a growable array of
 * HelperScriptParam and at most one HelperExtractVideo. fromDataNode reads the plain attributes,
 * then rebuilds the helper array from child nodes and creates or clears the video helper;
 * toDataNode writes the attributes and appends each helper's own node as a child. Variable search
 * and rename cover the fail message first, then delegate to every helper.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class ExecuteAction extends ElementInstance {
	// Global Field definition:
	public static String[] s_visibleFields = {"Comment", "ProofType", "IncludeAudio", "ImageInterval"};

	// Field Default Init:
	String m_path = null;
	/**
	 * Path above starts null while the other strings start empty; all these defaults stand until
	 * fromDataNode overwrites them.
	 */
	double m_timeout = 30.0;
	boolean m_failOnTimeout = true;
	String m_failMessage = "";
	String m_errorType = "";
	String m_mainCategory = "";
	int m_errorCodeValue = 0;
	String m_subCategory = "";
	boolean m_isCheckPoint = false;
	String m_comment = "";
	/**
	 * Proof options start as NONE, 25 frames, MPEG, no audio and an interval of 5; frame rate and
	 * video format are saved but are not listed in s_visibleFields.
	 */
	String m_proofType = "NONE";
	int m_frameRate = 25;
	String m_videoFormat = "MPEG";
	boolean m_includeAudio = false;
	int m_imageInterval = 5;
	/**
	 * Starts as an empty array, not null, so loops over it need no null check; grow and remove
	 * each swap in a new array rather than editing this one in place.
	 */
	HelperScriptParam[] m_helperScriptParam = new HelperScriptParam[0];
	/**
	 * Null means there is no video helper; getAlwaysHelperExtractVideo creates one on demand, and
	 * the search, rename and save code skip it while it is null.
	 */
	HelperExtractVideo m_helperExtractVideo = null;
	
    /**
     * As in the other elements, fromScriptElement runs after super so that the field initializers
     * above cannot replace the loaded values.
     */
    public ExecuteAction(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);
        if (parseXMLData) {
            fromScriptElement();
        }
    }

    // Interface impl

    @Override
    public boolean supportsChildren() {
        return false;
    }
    
    @Override
    public boolean supportsReturn() {
        return false; 
    }

    // Element wrapper.
	public String getPath(){return m_path;}
	public void setPath( String newValue ){m_path = newValue;}
	public double getTimeout(){return m_timeout;}
	public void setTimeout( double newValue ){m_timeout = newValue;}
	public boolean getFailOnTimeout(){return m_failOnTimeout;}
	public void setFailOnTimeout( boolean newValue ){m_failOnTimeout = newValue;}
	public String getFailMessage(){return m_failMessage;}
	public void setFailMessage( String newValue ){m_failMessage = newValue;}
	public String getErrorType(){return m_errorType;}
	public void setErrorType( String newValue ){m_errorType = newValue;}
	public String getMainCategory(){return m_mainCategory;}
	public void setMainCategory( String newValue ){m_mainCategory = newValue;}
	public int getErrorCodeValue(){return m_errorCodeValue;}
	public void setErrorCodeValue( int newValue ){m_errorCodeValue = newValue;}
	public String getSubCategory(){return m_subCategory;}
	public void setSubCategory( String newValue ){m_subCategory = newValue;}
	public boolean getCheckPoint(){return !isSnapshotDisabled() && m_isCheckPoint;}
	public void setCheckPoint( boolean newValue ){m_isCheckPoint = newValue;}
	public String getComment(){return m_comment;}
	public void setComment( String newValue ){m_comment = newValue;}
	public String getProofType() { return m_proofType; }
	public void setProofType(String newValue) { m_proofType = newValue; }
	/**
	 * Saved under the key AudioVideoProofFrameRate, not a name matching the accessor.
	 */
	public int getAudioVideoProofFrameRate() { return m_frameRate; }
	public void setAudioVideoProofFrameRate(int newValue) { m_frameRate = newValue; }
	public String getVideoFormat() { return m_videoFormat;	}
	public void setVideoFormat(String newValue) { m_videoFormat = newValue; }
	public boolean getIncludeAudio() { return m_includeAudio; }
	public void setIncludeAudio(boolean newValue) { m_includeAudio = newValue; }
	public int getImageInterval() { return m_imageInterval; }
	public void setImageInterval(int newValue) { m_imageInterval = newValue; }
	
	/**
	 * Appends a new empty parameter by copying into an array one longer, e.g. length 2 becomes 3
	 * with the new object at index 2, and returns it so the caller can fill it in.
	 */
	public HelperScriptParam growHelperScriptParam(){
		HelperScriptParam newObj = new HelperScriptParam();
		HelperScriptParam[] oldArray = m_helperScriptParam;
		m_helperScriptParam = new HelperScriptParam[m_helperScriptParam.length+1];
		for( int i=0; i<oldArray.length; i++ ){
			m_helperScriptParam[i] = oldArray[i];
		}
		m_helperScriptParam[oldArray.length] = newObj;
		return newObj;
	}
	/**
	 * Removes the entry identical (==) to oldVar, not one that is merely equal, and shifts later
	 * entries down, e.g. [A,B,C] minus B gives [A,C]; oldVar must be present in the array.
	 */
	public void removeHelperScriptParam( HelperScriptParam oldVar ){
		HelperScriptParam[] oldArray = m_helperScriptParam;
		m_helperScriptParam = new HelperScriptParam[oldArray.length-1];
		boolean foundVar = false;
		for( int i=0; i<oldArray.length; i++ ){
			if( oldArray[i] == oldVar )
				foundVar = true;
			else {
				// After the match, each element from index i is placed at i-1 to close the gap.
				if( foundVar )
					m_helperScriptParam[i-1] = oldArray[i];
				else
					m_helperScriptParam[i] = oldArray[i];
			}
		}
	}
	/**
	 * Returns the live array, so a reference held by a caller goes stale after any grow, remove or
	 * reset.
	 */
	public HelperScriptParam[] getHelperScriptParam(){ return m_helperScriptParam; }
	public void resetHelperScriptParam(){
		m_helperScriptParam = new HelperScriptParam[0];
	}
	public HelperExtractVideo getHelperExtractVideo() {
		return m_helperExtractVideo;
	}
	/**
	 * Creates the video helper on first use and keeps it, so repeated calls return the same
	 * instance.
	 */
	public HelperExtractVideo getAlwaysHelperExtractVideo() {
		if( m_helperExtractVideo == null )
			m_helperExtractVideo = new HelperExtractVideo();
		return m_helperExtractVideo;
	}
	public void setHelperExtractVideo(HelperExtractVideo helper) {
		m_helperExtractVideo = helper;
	}
	
    @Override
    public boolean containsVariable(String variable) {
		// Checks the fail message, then each parameter helper in order, then the video helper,
		// returning true at the first hit.
		VariableUtil varUtil = new VariableUtil( m_failMessage );
		if( varUtil.contains( variable ) ) return true;
		for( int iHelperScriptParam = 0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++ ){
		   if( m_helperScriptParam[iHelperScriptParam].containsVariable( variable ) )
		    return true;
		}
		// The video helper is optional, so it is searched only when present.
		if( m_helperExtractVideo != null ) {
			if( m_helperExtractVideo.containsVariable(variable) ) {
				return true;
			}
		}
        return false;
    }
    
    @Override
    public void renameVariable(String variable, String replace) {
		// Renames in the fail message, then in every parameter helper and in the video helper when
		// present, so all variable-bearing parts stay consistent.
		VariableUtil varUtil = new VariableUtil( m_failMessage );
		m_failMessage = varUtil.rename( variable, replace );
		for( int iHelperScriptParam = 0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++ ){
		   m_helperScriptParam[iHelperScriptParam].renameVariable( variable, replace );
		}
		if( m_helperExtractVideo != null ) {
			m_helperExtractVideo.renameVariable(variable, replace);
		}
	}

    @Override
    public BranchObject[] getElementBranches() {
        return new BranchObject[0];
    }

    // Init

    public void fromDataNode(DataNode dataNode) {
        fromDataNode(dataNode, false);
    }

    /**
     * Reads the attributes, then rebuilds both helper kinds from child nodes, passing recursive on
     * to each helper's fromDataNode.
     */
    public void fromDataNode(DataNode dataNode, boolean recursive) {
    	m_id = dataNode.getInt( "ID" );
    	m_desc = dataNode.get( "desc" );
    	m_xPos = dataNode.getInt( "X" );
    	m_yPos = dataNode.getInt( "Y" );
    	m_path = dataNode.getString(  "Path" );
    	m_timeout = dataNode.getDouble(  "Timeout" );
    	m_failOnTimeout = dataNode.getBool(  "FailOnTimeout" );
    	m_failMessage = dataNode.getString(  "FailMessage" );
    	m_errorType = dataNode.getString(  "ErrorType" );
    	m_mainCategory = dataNode.getString(  "MainCategory" );
    	m_errorCodeValue = dataNode.getInt(  "ErrorCodeValue" );
    	m_subCategory = dataNode.getString(  "SubCategory" );
    	m_isCheckPoint = dataNode.getBool( "CheckPoint" );
    	m_comment = dataNode.getString( "Comment" );
    	m_proofType = dataNode.getString(  "ProofType" );
    	m_frameRate = dataNode.getInt("AudioVideoProofFrameRate");
    	m_videoFormat = dataNode.getString("VideoFormat");
    	m_includeAudio = dataNode.getBool("IncludeAudio");
    	m_imageInterval = dataNode.getInt("ImageInterval");
    	// Clearing first keeps parameters from an earlier load from being kept alongside the new
    	// ones; each child found then grows the array by one.
    	resetHelperScriptParam();
        // Parameter helpers are added in the order findChildren returns them, which is the order
        // the array will hold.
        DataNode helpHelperScriptParam[] = dataNode.findChildren("helper", "HelperScriptParam");
        for (int iHelperScriptParam = 0; iHelperScriptParam < helpHelperScriptParam.length; iHelperScriptParam++) {
            HelperScriptParam newObj = growHelperScriptParam();
            newObj.fromDataNode(helpHelperScriptParam[iHelperScriptParam], recursive);
        }
        DataNode helpHelperExtractVideo = dataNode.findChild("helper", "HelperExtractVideo");
        if (helpHelperExtractVideo != null) {
            // Reuses an existing video helper or creates one, then loads the child node into it.
            getAlwaysHelperExtractVideo();
            m_helperExtractVideo.fromDataNode(helpHelperExtractVideo, recursive);
        }
        else {
            // With no matching child the helper is dropped, so reloading never keeps a video
            // helper from an earlier state.
            m_helperExtractVideo = null;
        }
    }

    /**
     * Creates a fresh "command" node named ExecuteAction and delegates to the overload below to
     * fill it.
     */
    public DataNode toDataNode(boolean recursive) {
        DataNode dataNode = new DataNode("command");
        dataNode.setName( "ExecuteAction" );
        return toDataNode(dataNode, recursive);
    }

    /**
     * Attribute keys mirror fromDataNode; helper nodes are appended after the attributes,
     * parameters first in array order, then the video helper when present.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
    	dataNode.putInt( "ID", m_id );
    	dataNode.put( "desc", m_desc );
    	dataNode.putInt( "X", m_xPos );
    	dataNode.putInt( "Y", m_yPos );
    	dataNode.putString(  "Path", m_path );
    	dataNode.putDouble(  "Timeout", m_timeout );
    	dataNode.putBool(  "FailOnTimeout", m_failOnTimeout );
    	dataNode.putString(  "FailMessage", m_failMessage );
    	dataNode.putString(  "ErrorType", m_errorType );
    	dataNode.putString(  "MainCategory", m_mainCategory );
    	dataNode.putInt(  "ErrorCodeValue", m_errorCodeValue );
    	dataNode.putString(  "SubCategory", m_subCategory );
    	dataNode.putBool( "CheckPoint", m_isCheckPoint );
    	dataNode.putString( "Comment", m_comment );
    	dataNode.putString(  "ProofType", m_proofType );
    	dataNode.putInt("AudioVideoProofFrameRate", m_frameRate);
    	dataNode.putString("VideoFormat", m_videoFormat);
    	dataNode.putBool("IncludeAudio", m_includeAudio);
    	dataNode.putInt("ImageInterval", m_imageInterval);
        // Each helper builds its own child node, so the recursive flag is passed through to it.
        for (int iHelperScriptParam = 0; iHelperScriptParam < m_helperScriptParam.length; iHelperScriptParam++) {
            dataNode.addChild(m_helperScriptParam[iHelperScriptParam].toDataNode(recursive));
        }
        if (m_helperExtractVideo != null) {
            dataNode.addChild(m_helperExtractVideo.toDataNode(recursive));
        }
        return dataNode;
    }

    /**
     * Returns the shared static array itself, not a copy, so changing an entry changes it for
     * every ExecuteAction.
     */
    public String[] getVisisbleFields(){
    	return s_visibleFields;
    }
    
}
