/*
 * Holds the settings of an audio-playing element: an upload id, audio data kept as a string, a
 * recording file name, a group of audio format values, and how long to wait before the next
 * command or whether to run it at once. fromDataNode copies fifteen keys from a DataNode into the
 * fields, and toDataNode writes the same fifteen keys back. The key strings in the two methods
 * must stay paired for a saved element to load unchanged. toDataNode(boolean) supplies a new
 * "helper" root named after the class before delegating, and no children, branches or variables
 * are exposed.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.script.commands.branch.BranchObject;

public class HelperPlayAudio extends ElementHelper
{
    public static String[] s_visibleFields = new String[]{};

    int m_uploadID = 0;
    String m_rawAudioData = "";
    /**
     * m_recordingFilename and m_audioFormat start as null, while the other strings start empty.
     * Until they are set or loaded, toDataNode passes null to putString for these two keys.
     */
    String m_recordingFilename = null;

    int m_audioHeaderId = 0;
    int m_audioVersion = 0;
    String m_audioFormat = null;
    String m_audioEncoding = "";
    double m_sampleRate = 0;
    int m_sampleSizeInBits = 0;
    int m_channels = 0;
    int m_frameSize = 0;
    float m_frameRate = 0;
    boolean m_isBigEndian = false;

    // Wait time for the next command
    double m_runNextComWaitTime = 1;
    /**
     * Kept beside the wait time but stored independently. Neither setter changes the other value,
     * and each is saved under its own key.
     */
    boolean m_runNextComImmediate = false;

    public boolean supportsChildren() { return false; } 
    public boolean supportsReturn() { return false; } 

    // BEGIN: Get/Set methods

    public int getUploadID() { return m_uploadID; } 
    public void setUploadID(int newValue) { m_uploadID = newValue; } 

    public String getRawAudioData() { return m_rawAudioData; } 
    public void setRawAudioData(String newValue) { m_rawAudioData = newValue; } 

    public String getRecordingFilename() { return m_recordingFilename; }
    public void setRecordingFilename(String newValue) { m_recordingFilename = newValue; }

    public int getAudioHeaderId() { return m_audioHeaderId; } 
    public void setAudioHeaderId(int newValue) { m_audioHeaderId = newValue; } 

    public int getAudioVersion() { return m_audioVersion; } 
    public void setAudioVersion(int newValue) { m_audioVersion = newValue; } 

    public String getAudioFormat() { return m_audioFormat; } 
    public void setAudioFormat(String newValue) { m_audioFormat = newValue; } 

    public String getAudioEncoding() { return m_audioEncoding; } 
    public void setAudioEncoding(String newValue) { m_audioEncoding = newValue; } 

    public double getSampleRate() { return m_sampleRate; } 
    public void setSampleRate(double newValue) { m_sampleRate = newValue; } 

    public int getSampleSizeInBits() { return m_sampleSizeInBits; } 
    public void setSampleSizeInBits(int newValue) { m_sampleSizeInBits = newValue; } 

    public int getChannels() { return m_channels; } 
    public void setChannels(int newValue) { m_channels = newValue; } 

    public int getFrameSize() { return m_frameSize; } 
    public void setFrameSize(int newValue) { m_frameSize = newValue; } 

    public float getFrameRate() { return m_frameRate; } 
    public void setFrameRate(float newValue) { m_frameRate = newValue; } 

    public boolean getIsBigEndian() { return m_isBigEndian; } 
    public void setIsBigEndian(boolean newValue) { m_isBigEndian = newValue; } 

    /**
     * The accessor pair drops the "run" from the field name, and the saved key "NextComWaitTime"
     * follows the accessor rather than the field.
     */
    public double getNextComWaitTime() { return m_runNextComWaitTime; } 
    public void setNextComWaitTime(double newValue) { m_runNextComWaitTime = newValue; }

    public boolean getRunNextComImmediate() { return m_runNextComImmediate; }
    public void setRunNextComImmediate(boolean newValue) { m_runNextComImmediate = newValue; }

    // END, Get/Set methods

    public boolean containsVariable(String variable)
    {
        return false;
    }

    public void renameVariable(String variable, String replace)
    {
    }

    public BranchObject[] getElementBranches()
    {
        // Returns a new empty array each call rather than null, since this element has no
        // branches.
        BranchObject[] empty = new BranchObject[0];
        return empty;
    }

    // Convert from a data node - populate my member vars
    @Override
    public void fromDataNode(DataNode dataNode)
    {
        // The one-argument form always loads with recursion off; it delegates so that both
        // overloads share one list of keys.
        final boolean RECURSIVE = false;
        fromDataNode(dataNode, RECURSIVE);
    }

    /**
     * Assigns every field from the node, so after a load no field keeps its earlier or initial
     * value. The element has no children, so there is no nested state for the recursive flag to
     * reach.
     */
    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive)
    {
        m_uploadID = dataNode.getInt("UploadID");
        m_rawAudioData = dataNode.getString("RawAudioData");
        m_recordingFilename = dataNode.getString("RecordingFilename");

        m_audioHeaderId = dataNode.getInt("AudioHeaderId");
        m_audioVersion = dataNode.getInt("AudioVersion");
        m_audioFormat = dataNode.getString("AudioFormat");
        m_audioEncoding = dataNode.getString("AudioEncoding");
        m_sampleRate = dataNode.getDouble("SampleRate");
        m_sampleSizeInBits = dataNode.getInt("SampleSizeInBits");
        m_channels = dataNode.getInt("Channels");
        m_frameSize = dataNode.getInt("FrameSize");
        // The frame rate is read as a double and narrowed to float. toDataNode writes the float
        // widened to double, so the round trip gives back the same float: 29.97f is stored as
        // 29.969999313354492 and casts back to 29.97f.
        m_frameRate = (float) dataNode.getDouble("FrameRate");
        m_isBigEndian = dataNode.getBool("IsBigEndian");
        m_runNextComWaitTime = dataNode.getDouble("NextComWaitTime");
        m_runNextComImmediate = dataNode.getBool("RunNextComImmediate");
    }

    // Package up as a DataNode - Use new root
    @Override
    public DataNode toDataNode(boolean recursive)
    {
        // Starts a fresh root so the caller gets a standalone node. The two-argument form writes
        // into a node the caller already holds.
        DataNode dataNode = new DataNode("helper");
        dataNode.setName("HelperPlayAudio");
        return toDataNode(dataNode, recursive);
    }

    // Package up as a DataNode
    @Override
    public DataNode toDataNode(DataNode dataNode, boolean recursive)
    {
        // The keys must match those read in fromDataNode one for one; renaming a key here alone
        // would leave that field at whatever the load returns for a key that was never written.
        dataNode.putInt("UploadID", m_uploadID);
        dataNode.putString("RawAudioData", m_rawAudioData);
        dataNode.putString("RecordingFilename", m_recordingFilename);
        dataNode.putInt("AudioHeaderId", m_audioHeaderId);
        dataNode.putInt("AudioVersion", m_audioVersion);
        dataNode.putString("AudioFormat", m_audioFormat);
        dataNode.putString("AudioEncoding", m_audioEncoding);
        dataNode.putDouble("SampleRate", m_sampleRate);
        dataNode.putInt("SampleSizeInBits", m_sampleSizeInBits);
        dataNode.putInt("Channels", m_channels);
        dataNode.putInt("FrameSize", m_frameSize);
        // Widens the float frame rate to double for storage; see the narrowing cast in
        // fromDataNode.
        dataNode.putDouble("FrameRate", m_frameRate);
        dataNode.putBool("IsBigEndian", m_isBigEndian);
        dataNode.putDouble("NextComWaitTime", m_runNextComWaitTime);
        dataNode.putBool("RunNextComImmediate", m_runNextComImmediate);
        return dataNode;
    }

    // Return the list of visible fields
    @Override
    public String[] getVisisbleFields()
    {
        return s_visibleFields;
    }
} // End, Class
