package com.mc.test.common.audio;

import com.mc.test.common.IAudioListener;

/**
 *The Class APIAudioOutWorkerJSpeex.
 */
public class APIAudioOutWorkerJSpeex extends APIAudioOutWorker
{
    
    /**
     * Instantiates a new aPI audio out worker j speex.
     * 
     * @param workerName
     *        the worker name
     * @param audioListener
     *        the audio listener
     */
    public APIAudioOutWorkerJSpeex(String workerName, IAudioListener audioListener)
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
        // A missing listener or a null buffer is dropped silently, so a worker without a listener
        // discards audio without throwing.
        if ((m_audioListener != null) && (audioData != null))
        {
            m_audioListener.audioDataReceived(audioData);
        }
    }
}
