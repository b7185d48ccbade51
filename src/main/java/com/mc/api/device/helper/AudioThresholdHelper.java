package com.mc.api.device.helper;

import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.UploadAudio;

/**
 * Class to store thresholded audio detect information.
 *
 */
public class AudioThresholdHelper extends AudioHelper
{
    private final int audioDetectThreshold; 

    /**
     * Construct an object to trigger on detection of an amplitude level
     * of the specified audioDetectThreshold.
     * 
     * @param audioDetectThreshold
     */
    public AudioThresholdHelper(int audioDetectThreshold)
    {
         this.audioDetectThreshold = audioDetectThreshold;
    }

    @Override
    public void populateAudioUpload(UploadAudio upload)
    {
        // Only the detect threshold carries data. Every other upload field is zeroed or emptied.
        upload.setType(0);
        upload.setMinimumAudioDetectThreshold(audioDetectThreshold);
        upload.setAudioHeaderID(0);
        upload.setEncoding("");
        upload.setDTMFToneSequence("");
        upload.setMinimumDTMFToneWait(0);
        upload.setMaximumDTMFToneWait(0);
    }

    @Override
    public void populatePlayAudio( final PlayAudioRequest upload )
    {
        // Threshold helpers serve detection only. Playback always throws.
        throw new UnsupportedOperationException("Play audio from threshold not implemented");
    }
}
