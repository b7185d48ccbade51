/*
 * Holds video capture settings (frame rate, container type, compression quality, audio, display
 * choice) plus a progress listener and an upload-wait flag. populateVideoParams copies the five
 * capture settings into a VideoCaptureParams request, sending the type as its movie type's string;
 * the listener and wait flag stay on this helper for whatever code handles the upload.
 */
package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.video.MovieSpecification;
import com.mc.netobjects.VideoCaptureParams;

/**
 * Configure video capture on the device
 */
public class VideoHelper extends HelperBase {

    /**
     * Each constant wraps a MovieSpecification movie type, and toString returns that type's
     * string, which is what the request receives.
     */
    public static enum VideoType {
        AVI(MovieSpecification.MovieType.AVI), MPEG(MovieSpecification.MovieType.MPEG),
        FLV(MovieSpecification.MovieType.FLV), MOV(MovieSpecification.MovieType.MOV);

        private final MovieSpecification.MovieType m;

        VideoType(MovieSpecification.MovieType m) {
            this.m = m;
        }

        private MovieSpecification.MovieType getMovieType() {
            return m;
        }

        @Override
        public String toString() {
            return getMovieType().toString();
        }
    }

    private int frameRate;
    private VideoType videoType;
    private int compressionQuality;
    private boolean includeAudio;
    private boolean secondaryDisplay;
    private ProgressListener progressListener;
    private boolean waitForUpload;

    public VideoHelper() {
    }

    /**
     * Sets only frame rate and type; every other field keeps its current value.
     */
    public VideoHelper(int frameRate, VideoType videoType) {
        this();
        this.frameRate = frameRate;
        this.videoType = videoType;
    }

    /**
     * Defaults are 4 frames per second, AVI, quality 100, no audio, primary display, no listener
     * and no upload wait.
     */
    @Override
    public void resetToDefault() {
        // defaults
        frameRate = 4;
        videoType = VideoType.AVI;
        compressionQuality = 100;
        includeAudio = false;
        secondaryDisplay = false;
        progressListener = null;
        waitForUpload = false;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener l) {
        this.progressListener = l;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public VideoType getVideoType() {
        return this.videoType;
    }

    public int getCompressionQuality() {
        return this.compressionQuality;
    }

    public boolean getIncludeAudio() {
        return this.includeAudio;
    }

    public void setIncludeAudio(boolean include) {
        this.includeAudio = include;
    }

    public boolean isSecondaryDisplay() {
        return this.secondaryDisplay;
    }

    public void setSecondaryDisplay(boolean secondaryDisplay) {
        this.secondaryDisplay = secondaryDisplay;
    }

    /**
     * set on upload to wait for receipt notification
     */
    public void setWaitForUpload(boolean b) {
        // Only stored here; populateVideoParams does not send it.
        waitForUpload = b;
    }

    /**
     * caller is interested in knowing when upload completed
     */
    public boolean waitForUpload() {
        return waitForUpload;
    }

    public void populateVideoParams(VideoCaptureParams params) {
        params.setFrameRate(this.frameRate);
        // A null video type throws NullPointerException at this call.
        params.setVideoType(this.videoType.toString());
        params.setCompressionQuality(this.compressionQuality);
        params.setIncludeAudio(this.includeAudio);
        params.setSecondaryDisplay(this.secondaryDisplay);
    }
}
