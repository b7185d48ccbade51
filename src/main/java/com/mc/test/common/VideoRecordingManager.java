package com.mc.test.common;

import com.mc.common.Log;
import com.mc.common.Objectvector;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FrameData;
import com.mc.common.ensemble.FrameFetcher;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.common.video.DownloadFrameProvider;
import com.mc.common.video.MovieGenerator;
import com.mc.common.video.MovieGeneratorFactory;
import com.mc.common.video.MovieSpecification;

import java.io.File;
import java.util.Vector;

/**
 * This class has been created to control recording the video
 */
public class VideoRecordingManager {
    private DeviceIF m_deviceIF = null;
    private String m_fileName = null;
    private int m_frameRate = 0;
    private boolean m_isAudioRequired = false;
    private String m_mediaFormat = null;

    /**
     * 0 means no frame was captured. Both IDs must be non-zero, with end after start, before
     * anything is written.
     */
    protected int m_startFrameId;
    protected int m_endFrameId;
    private boolean m_isVideoStopped = false;

    /**
     * Initialize the object with the required data for recording the video
     * @param deviceIF
     * @param fileName
     * @param frameRate
     * @param isAudioRequired
     * @param mediaFormat
     */
    public VideoRecordingManager(DeviceIF deviceIF, String fileName, int frameRate, boolean isAudioRequired, String mediaFormat) {
	m_deviceIF = deviceIF;
	m_fileName = fileName;
	m_frameRate = frameRate;
	m_isAudioRequired = isAudioRequired;
	m_mediaFormat = mediaFormat;
	m_isVideoStopped = false;
    }

    /**
     * Start recording the video and get the video start frame id
     */
    public void startRecordingVideo() {
	if (m_deviceIF != null) {
	    // With no device the previous start ID is kept, yet the state still changes to recording.
	    m_startFrameId = m_deviceIF.getVideoFrameID();
	}

	m_isVideoStopped = false;
    }

    /**
     * Stop recording the video and get the video end frame id
     */
    public void stopRecordingVideo() {
	if (m_deviceIF != null) {
	    m_endFrameId = m_deviceIF.getVideoFrameID();
	}

	m_isVideoStopped = true;
    }

    public boolean isVideoStopped() {
	return m_isVideoStopped;
    }

    /**
     * Called to write frames to the video file
     */
    public void dumpVideoToFile() {
	// Otherwise nothing is written and no error is reported.
	if (m_startFrameId != 0 && m_endFrameId != 0 && m_endFrameId > m_startFrameId) {
	    File file = new File(m_fileName + "." + m_mediaFormat);

	    saveToFile(file, /*progress listener*/null);
	}
    }

    /**
     * Generate a movie of the recorded frames to a file
     * @param file
     * @param progressListener
     */
    private void saveToFile(File file, ProgressListener progressListener) {
	try {
	    if (progressListener != null) {
		// Reports 1 before fetching starts, so the listener sees progress at once.
		progressListener.notifyProgress(1);
	    }

	    // create a download frame provider
	    DownloadFrameProvider frameProvider = new DownloadFrameProvider();
	    // The interval uses integer division: 10 fps gives 10, 25 fps gives 4, above 100 fps gives
	    // 0. A frame rate of 0 throws ArithmeticException, which is logged at 640.
	    FrameFetcher.FrameFetchRequest frameFetchRequest = new FrameFetcher.FrameFetchRequest(m_startFrameId, m_endFrameId, 100/m_frameRate/*Interval*/, true/*inclusive*/);
	    FrameFetcher frameFetcher = new FrameFetcher(m_deviceIF);
	    // request for frames and wait
	    frameFetcher.requestFrames(frameFetchRequest, frameProvider, null);

	    // audio sampling rate depends on the device jumper position
	    int deviceMCD = m_deviceIF.getDevice().getJumperPosition();
	    // Jumper positions below 2000 select 7812; all others select 8000.
	    int audioSampleRate = (deviceMCD < 2000)? 7812 : 8000;

	    // create movie specification
	    MovieSpecification movieSpecification =
		new MovieSpecification(frameProvider, file);
	    movieSpecification.setStartFrameIndex(m_startFrameId);
	    movieSpecification.setEndFrameIndex(m_endFrameId);
	    // Audio is always left out here, whatever m_isAudioRequired holds. The sample rate is
	    // still set.
	    movieSpecification.setIncludeAudio(false);
	    movieSpecification.setFrameRate(m_frameRate);
	    movieSpecification.setAudioSampleRate(audioSampleRate);
	    // generate movie
	    MovieGenerator movieGenerator =
		MovieGeneratorFactory.getMovieGenerator(
		    movieSpecification.getMovieType());
	    movieGenerator.generateMovie(movieSpecification, progressListener);
	} catch (Exception ex) {
	    // Every failure ends here and is logged, not rethrown, so callers get no signal.
	    Log.error("Unable to generate movie for " +
		      "\"" + file.getAbsolutePath() + "\"", ex);
	}
    }

    /**
     * Called to write frames to the video file
     */
    public void dumpVideoToFile(File file, ProgressListener progressListener) {
	if (m_startFrameId != 0 && m_endFrameId != 0 && m_endFrameId > m_startFrameId) {
	    saveToFile(file, progressListener);
	}
    }

    /**
     * Retrieve all video frames for the interval supplied
     * @param startFrameIndex
     * @param endFrameIndex
     * @param frameRate
     * @param progressListener
     * @return Objectvector of FrameData
     */
    private Objectvector getVideoFrames(int startFrameIndex, int endFrameIndex, int frameRate, ProgressListener progressListener) {
	FrameFetcher frameFetcher = new FrameFetcher(m_deviceIF);

	Vector<com.mc.common.ensemble.FrameData> frames = frameFetcher.retrieveVideoFrames(
	    startFrameIndex, endFrameIndex ,
	    frameRate, /*inclusional*/true, progressListener);

	// Copies the frames in the order the fetcher returned them.
	Objectvector framesVector = new Objectvector();

	for (FrameData frameData : frames) {
	    framesVector.addElement(frameData);
	}

	return framesVector;
    }

    /**
     * Retrieve frame from the correct location
     * @param currentIndex Current index of the frame
     * @param frameStep In frame steps
     * @return FrameData
     * @throws Exception
     */
    protected com.mc.common.ensemble.FrameData getFrameData(int currentIndex, int frameStep) throws Exception {
	com.mc.common.ensemble.FrameData frameData = null;

	// Apparently, 0 is a valid frame index
	if (currentIndex >= 0) {
	    // A negative step fetches the frame at currentIndex itself. Otherwise the frame at
	    // currentIndex plus frameStep is fetched.
	    if (frameStep < 0) {
		Log.info("Fetching frame index " + currentIndex + "...   ");
		frameData = m_deviceIF.getFirstFrame(currentIndex, true);
	    } else {
		Log.info("Fetching frame index " + (currentIndex + frameStep) + "...   ");
		frameData = m_deviceIF.getNextFrame(currentIndex, frameStep, true);
	    }
	}

	return frameData;
    }
}
