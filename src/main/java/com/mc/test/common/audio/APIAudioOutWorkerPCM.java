package com.mc.test.common.audio;

import com.mc.test.common.IAudioListener;

/**
 *The Class APIAudioOutWorkerPCM.
 */
public class APIAudioOutWorkerPCM extends APIAudioOutWorker
{
    
    /**
     * Instantiates a new aPI audio out worker PCM.
     * 
     * @param workerName
     *        the worker name
     * @param audioListener
     *        the audio listener
     */
    public APIAudioOutWorkerPCM(String workerName, IAudioListener audioListener)
    {
        super(workerName, audioListener);
    }
    
    /**
     * Handle audio data.
     * 
     * @param audioData
     *        the audio data
     */
    @Override
    public void handleAudioData(byte[] audioData)
    {
        // Data is passed on only when both the listener and the buffer are present; otherwise it
        // is discarded without an error.
        if ((m_audioListener != null) && (audioData != null))
        {
            m_audioListener.audioDataReceived(audioData);
        }
    }
}
