package com.mc.api.device.helper;

import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.UploadAudio;

/**
 * Refers to audio already stored under a header ID. Playback is supported, but waiting for the
 * audio is not.
 */
public class AudioReferenceHelper extends AudioHelper
{
    private final int audioHeaderID;
    private final String encoding;
    
    /**
     * Construct a reference object to an existing audio header ID.
     * 
     * @param audioHeaderDatabaseID The ID of an existing Audio Header in
     * the database.
     * @param audioHeaderDatabaseFormat the audio format
     * @see {@link AudioHelper}
     */
    public AudioReferenceHelper(int audioHeaderDatabaseID, String audioHeaderDatabaseFormat)
    {
        audioHeaderID = audioHeaderDatabaseID;
        encoding = audioHeaderDatabaseFormat;
    }

    @Override
    public void populateAudioUpload(UploadAudio upload)
    {
        // Fills the upload and then always throws, so the passed object is left modified.
        upload.setType(1);
        upload.setAudioHeaderID(audioHeaderID);
        upload.setEncoding(encoding);
        upload.setMinimumAudioDetectThreshold(0);
        upload.setDTMFToneSequence("");
        upload.setMinimumDTMFToneWait(0);
        upload.setMaximumDTMFToneWait(0);
        throw new UnsupportedOperationException("Wait for specific audio not implemented");
    }
	
	@Override
	public void populatePlayAudio( final PlayAudioRequest upload )
	{
	    // Sends type 0 with the stored header ID and its format. The tone fields are emptied.
	    upload.setAudioType( 0 );
	    upload.setAudioHeaderID( audioHeaderID );
	    upload.setAudioFormat( encoding );
	    upload.setVersion( 0 );
	    upload.setDTMFToneSequence( "" );
	    upload.setToneDuration( 0 );
	}
}
