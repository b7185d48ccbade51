package com.mc.test.common.audio;

import com.mc.common.audio.util.buffer.MCCircularAudioBufferThread;
import com.mc.common.event.callback.IAudioEvent;
import com.mc.test.common.IAudioListener;

/**
 *The Class APIAudioOutWorker.
 */
public abstract class APIAudioOutWorker extends MCCircularAudioBufferThread implements IAudioEvent
{
    
    /** The m_audio listener. */
    protected IAudioListener m_audioListener = null;
    
    /** The s_lock. */
    private static Object s_lock = new Object();
    
    /** The s_sequence number. */
    private static int s_sequenceNumber = 0;
    
    /**
     * Instantiates a new aPI audio out worker.
     * 
     * @param workerName
     *        the worker name
     * @param audioListener
     *        the audio listener
     */
    APIAudioOutWorker(String workerName, IAudioListener audioListener)
    {
        super(workerName);
        // The listener may be null; the subclasses check it before passing data on.
        m_audioListener = audioListener;
    }
    
    /**
     * Event audio data.
     * 
     * @param audioData
     *        the audio data
     * @param newitem
     *        the newitem     
     */
    public void eventAudioData(byte[] audioData, boolean newitem)
    {
        {
            // This only queues the buffer; newitem plays no part here.
            handleQueueAudioBuffer( audioData );
        }
    }
}
