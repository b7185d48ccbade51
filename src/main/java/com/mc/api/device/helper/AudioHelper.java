package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.netobjects.PlayAudioRequest;
import com.mc.netobjects.UploadAudio;

/**
 * Represents audio data to match against for audio detection and
 * to match against for audio tones for command execution.
 */

public abstract class AudioHelper extends HelperBase {
    private boolean runNextComImmediate;
    private double nextComWait;

    @Override
    public void resetToDefault() {}
    
    public abstract void populateAudioUpload(UploadAudio upload);
    
    public abstract void populatePlayAudio( final PlayAudioRequest upload );
    
    public void setWaitParameters(boolean runNextComImmedidate, 
    		double nextComWait) {
    	this.runNextComImmediate = runNextComImmedidate;
    	this.nextComWait = nextComWait;
    }
    
    public boolean getRunNextComImmediate() {
    	return this.runNextComImmediate;
    }
    
    public void processWait() {
    	// For example, an immediate run waits ceil(0.9) = 1 second, or 1000 ms, and a wait of 2.3
    	// gives 3000 ms. The cast is applied before the multiply.
    	double wait;
    	if (this.runNextComImmediate)
    		wait = 0.9;
    	else
    		wait = this.nextComWait;
    	// Wait is given in seconds; rounded up to whole seconds before converting to milliseconds
    	int iwait = (int) Math.ceil(wait) * 1000;
    	try {
			Thread.sleep(iwait);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can see the interruption. The wait simply
			// ends early.
			Thread.currentThread().interrupt();
		}
    }
}
