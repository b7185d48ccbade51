package com.mc.api.script.result;

import com.mc.api.device.helper.VideoHelper.VideoType;

/**
 * Describes the type and quantity of result data that
 * should be captured during script execution.
 */
public final class ScriptResultCaptureDescriptor {
    
    public enum ScriptResultCaptureType {
        NONE,
        LAST_IMAGE,
        FIRST_LAST_IMAGE,
        INTERVAL_IMAGE,
        VIDEO,
        DEVICE_LOG,
        AUDIO,
        SCROLLING_IMAGE,
        RECORDING;
    }
    
    /**
     * Times in this class are in milliseconds: 5 * 1000 is a 5-second image interval.
     */
    public static final int DEFAULT_VIDEO_FRAME_RATE = 2;
    public static final int DEFAULT_IMAGE_INTERVAL = 5 * 1000;
    public static final long DEFAULT_VIDEO_TIME = 20 * 1000;
    public static final VideoType DEFAULT_VIDEO_TYPE = VideoType.MPEG;
    
    /**
     * MAX_FRAME_RATE and MAX_VIDEO_TIME clamp only the VIDEO constructor; MIN_CAPTURE_TIME raises
     * times only in the non-video timed constructor.
     */
    private static final int MAX_FRAME_RATE = 10;
    private static final long MAX_VIDEO_TIME = 20 * 1000;
    private static final long MIN_CAPTURE_TIME = 500;
    
    /**
     * All fields are final, so these shared instances cannot change after class loading.
     */
    public static final ScriptResultCaptureDescriptor NO_CAPTURE
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.NONE );
    
    public static final ScriptResultCaptureDescriptor CAPTURE_LAST_IMAGE
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.LAST_IMAGE );
    
    public static final ScriptResultCaptureDescriptor CAPTURE_SCROLLING_IMAGE
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.SCROLLING_IMAGE );

    public static final ScriptResultCaptureDescriptor CAPTURE_FIRST_LAST_IMAGE
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.FIRST_LAST_IMAGE );
    
    public static final ScriptResultCaptureDescriptor CAPTURE_INTERVAL_IMAGE
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.INTERVAL_IMAGE, DEFAULT_IMAGE_INTERVAL );

    public static final ScriptResultCaptureDescriptor CAPTURE_VIDEO
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.VIDEO );
    
    public static final ScriptResultCaptureDescriptor CAPTURE_AUDIO
        = new ScriptResultCaptureDescriptor( ScriptResultCaptureType.AUDIO );
    
    /**
     * captureTime and frameRate hold -1 when a constructor takes no value for them; videoFormat is
     * null except when built for VIDEO with a frame rate.
     */
    private final ScriptResultCaptureType captureType;
    private final long captureTime;
    private final int frameRate;
    private final boolean audio;
    private final VideoType videoFormat;
    
    /**
     * Instantiates a capture descriptor with the given capture type.
     * Do not use this constructor if specifying {@link ScriptResultCaptureType#INTERVAL_IMAGE}.
     * 
     * <p>
     * Use {@link #ScriptResultCaptureDescriptor(ScriptResultCaptureType, long)} instead with
     * a desired capture interval or use the predefined {@link #CAPTURE_INTERVAL_IMAGE}.
     * 
     * @param captureType The {@link ScriptResultCaptureType} that will be performed
     * during test execution.
     */
    public ScriptResultCaptureDescriptor( ScriptResultCaptureType captureType ) {
        
        // INTERVAL_IMAGE needs an interval, so it is rejected here. Every accepted type gets time
        // -1, frame rate -1 and no video format; audio is on only for AUDIO.
        if( captureType == ScriptResultCaptureType.INTERVAL_IMAGE ) {
            throw new IllegalArgumentException( "Time argument required for capture type "+captureType );
        }
        
        this.captureType = captureType;
        this.captureTime = -1L;
        this.frameRate = -1;
        this.audio = captureType == ScriptResultCaptureType.AUDIO;
        
        this.videoFormat = null;
        
    }
    
    /**
     * Instantiates a capture descriptor with the given capture type
     * and capture time.  Capture time may be the interval at which
     * images are taken when using {@link ScriptResultCaptureType#INTERVAL_IMAGE}
     * or a specified length of the video captured in the resulting video.
     * This constructor used for capture types other than video.
     * Audio is not included by default.
     * 
     * <p>
     * Values for <code>captureTime</code> below {@value #MIN_CAPTURE_TIME} ms
     * will be raised to that minimum.
     * 
     * @param captureType The {@link ScriptResultCaptureType} that will be performed
     * during test execution.
     * @param captureTime The time for the video dump, or 
     * the interval for INTERVAL_IMAGE capture types.
     */
    public ScriptResultCaptureDescriptor( ScriptResultCaptureType captureType, long captureTime ) {
        
        this( captureType, captureTime, false );
        
    }
    
    /**
     * Instantiates a capture descriptor with the given capture type
     * and capture time.  Capture time may be the interval at which
     * images are taken when using {@link ScriptResultCaptureType#INTERVAL_IMAGE}
     * or a specified length of the video captured in the resulting video.
     * This constructor used for capture types other than video.
     * 
     * <p>
     * Values for <code>captureTime</code> below {@value #MIN_CAPTURE_TIME} ms
     * will be raised to that minimum.
     * 
     * @param captureType The {@link ScriptResultCaptureType} that will be performed
     * during test execution.
     * @param captureTime The time for the video dump, or 
     * the interval for INTERVAL_IMAGE capture types.
     * @param includeAudio true if audio should be recorded; false
     * if audio should not be recorded.
     */
    public ScriptResultCaptureDescriptor( ScriptResultCaptureType captureType, long captureTime, boolean includeAudio ) {
        
        // Single-shot image types take no time. NONE, INTERVAL_IMAGE, VIDEO, DEVICE_LOG, AUDIO and
        // RECORDING pass, each with frame rate -1.
        if( captureType == ScriptResultCaptureType.LAST_IMAGE
                || captureType == ScriptResultCaptureType.FIRST_LAST_IMAGE
                || captureType == ScriptResultCaptureType.SCROLLING_IMAGE ) {
            throw new IllegalArgumentException( "Time argument not supported for capture type "+captureType );
        }
        
        this.captureType = captureType;
        this.frameRate = -1;
        // AUDIO always records audio, whatever includeAudio says.
        this.audio = includeAudio || captureType == ScriptResultCaptureType.AUDIO;
        
        // Floor only, no ceiling: 200 becomes 500, while 60000 stays 60000.
        if( captureTime < MIN_CAPTURE_TIME ) {
            this.captureTime = MIN_CAPTURE_TIME;
        } else {
            this.captureTime = captureTime;
        }
        
        this.videoFormat = null;
    }

    /**
     * Instantiates a capture descriptor with the given capture type,
     * capture time, frame rate and video format.
     * This constructor used for {@link ScriptResultCaptureType#VIDEO}.
     * Audio is not included by default.
     * 
     * <p>
     * Invalid values for <code>captureTime</code> and <code>frameRate</code>
     * will be modified to values that are in the valid range.
     * 
     * @param captureType The {@link ScriptResultCaptureType} that will be performed
     * during test execution.  Only {@link ScriptResultCaptureType#VIDEO} is valid for this constructor.
     * @param captureTime The length of the recorded video.
     * @param frameRate The frames per second for the recorded video.
     * @param videoFormat The format of the video file.
     */
    public ScriptResultCaptureDescriptor( ScriptResultCaptureType captureType, long captureTime, int frameRate,
                                          VideoType videoFormat ) {
        
        this( captureType, captureTime, frameRate, false, videoFormat );
    }
    
    /**
     * Instantiates a capture descriptor with the given capture type,
     * capture time, frame rate and video format.  This constructor
     * used for {@link ScriptResultCaptureType#VIDEO}.
     * 
     * <p>
     * Invalid values for <code>captureTime</code> and <code>frameRate</code>
     * will be modified to values that are in the valid range.
     * 
     * @param captureType The {@link ScriptResultCaptureType} that will be performed
     * during test execution.  Only {@link ScriptResultCaptureType#VIDEO} is valid for this constructor.
     * @param captureTime The length of the recorded video.
     * @param frameRate The frames per second for the recorded video.
     * @param includeAudio true if audio should be recorded; false
     * if audio should not be recorded.
     * @param videoFormat The format of the video file.
     */
    public ScriptResultCaptureDescriptor( ScriptResultCaptureType captureType, long captureTime, int frameRate,
                                          boolean includeAudio, VideoType videoFormat ) {
        
        // Only VIDEO takes a frame rate and format.
        if( captureType != ScriptResultCaptureType.VIDEO ) {
            throw new IllegalArgumentException( "Frame rate argument not supported for capture type "+captureType );
        }
        
        this.captureType = captureType;
        this.audio = includeAudio;
        // A null format falls back to MPEG.
        this.videoFormat = (videoFormat!=null) ? videoFormat : DEFAULT_VIDEO_TYPE;
        
        // Ceiling only: 30000 becomes 20000, while 0 or a negative time is kept as given.
        if( captureTime > MAX_VIDEO_TIME ) {
            this.captureTime = MAX_VIDEO_TIME;
        } else {
            this.captureTime = captureTime;
        }
    
        // Clamped to 1..10 frames per second: 25 becomes 10, 0 or -3 becomes 1, and 5 stays 5.
        if( frameRate > MAX_FRAME_RATE ) {
            this.frameRate = MAX_FRAME_RATE;
        } else if( frameRate < 1 ) {
            this.frameRate = 1;
        } else {
            this.frameRate = frameRate;
        }
    }
    
    public final ScriptResultCaptureType getCaptureType() {
        return this.captureType;
    }
    
    /**
     * Returns -1 when the descriptor was built without a time.
     */
    public final long getCaptureTime() {
        return this.captureTime;
    }
    
    /**
     * Returns -1 unless built for VIDEO with a frame rate.
     */
    public final int getFrameRate() {
        return this.frameRate;
    }
        
    public boolean getIncludeAudio() {
        return this.audio;
    }
    
    /**
     * Null unless built with a frame rate.
     */
    public VideoType getVideoFormat() {
        return this.videoFormat;
    }
    
}
