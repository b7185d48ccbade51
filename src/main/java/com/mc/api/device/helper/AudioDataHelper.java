package com.mc.api.device.helper;

import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.UploadAudio;

/**
 * Neither operation is supported. Both populate methods always throw
 * UnsupportedOperationException.
 */
public class AudioDataHelper extends AudioHelper
{
    private final int[][] audioData;
    private final String encoding;

    /**
     * Constructor to store audio to play or detect.
     * Format: int[x][y] where x : channel (Mono=0, Stereo=0,1),
     * and y : frame. Values : min & max depend on encoding.
     * @param audioData 
     * @param encoding Span Dsp encoding
     */
    public AudioDataHelper( int[][] audioData, String encoding )
    {
        super();

        // The array is kept by reference, so later changes by the caller show through.
        this.audioData = audioData;
        this.encoding = encoding;
    }

    @Override
    public void populateAudioUpload( UploadAudio upload )
    {
        // Several upload fields are set before the exception, so the passed object is left
        // modified.
        upload.setType( 1 );
        upload.setEncoding( encoding );
        if ( audioData.length > 0 ) {}
        upload.setMinimumAudioDetectThreshold( 0 );
        upload.setAudioHeaderID( 0 );
        upload.setDTMFToneSequence( "" );
        upload.setMinimumDTMFToneWait( 0 );
        upload.setMaximumDTMFToneWait( 0 );
        throw new UnsupportedOperationException("Wait for specific audio not implemented");
    }
    
    @Override
    public void populatePlayAudio( final PlayAudioRequest upload )
    {
        throw new UnsupportedOperationException("Play audio from data not implemented");
    }

}
