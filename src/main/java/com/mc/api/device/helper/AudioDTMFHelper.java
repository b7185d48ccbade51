package com.mc.api.device.helper;

import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.UploadAudio;

/**
 * Class to store audio detect DTMF Tone information.
 *
 */
public class AudioDTMFHelper extends AudioHelper
{
    private final String sequence;
    private final int minimumWait;
    private final int maximumWait;
    
    /**
     * Construct an object to trigger on detection of a
     * specified sequence of DTMF tones.
     * 
     * @param DTMFSequence the sequence to detect
     * @param minimumDTMFWait minimum DTMF tone wait
     * @param maximumDTMFWait maximum DTMF tone wait
     */
    public AudioDTMFHelper(String DTMFSequence, int minimumDTMFWait,
            int maximumDTMFWait)
    {
        sequence = DTMFSequence;
        minimumWait = minimumDTMFWait;
        maximumWait = maximumDTMFWait;
    }

    @Override
    public void populateAudioUpload(UploadAudio upload)
    {
        // Only the DTMF fields carry data. The encoding, header and threshold fields are emptied
        // or zeroed.
        upload.setType(2);
        upload.setDTMFToneSequence(sequence);
        upload.setMinimumDTMFToneWait(minimumWait);
        upload.setMaximumDTMFToneWait(maximumWait);
        upload.setEncoding("");
        upload.setAudioHeaderID(0);
        upload.setMinimumAudioDetectThreshold(0);
    }
    
    @Override
    public void populatePlayAudio( final PlayAudioRequest upload )
    {
        // Playback uses a different type code than upload. It sends minimumWait as the tone
        // duration and does not send maximumWait at all.
        upload.setAudioType( 1 );
        upload.setDTMFToneSequence( sequence );
        upload.setToneDuration( minimumWait );
        upload.setAudioHeaderID( 0 );
        upload.setAudioFormat( "" );
        upload.setVersion( 0 );
    }
}
