package com.mc.common.video;

import java.io.File;

/**
 * What movie to make: of which frames, into which file, at what frame rate
 */
public class MovieSpecification {

	/**
	 * Kinds of movie file, named by their usual file extension
	 */
	public static enum MovieType {
		AVI("avi"), MPEG("mpg"), FLV("flv"), MOV("mov");

		private final String extension;

		MovieType(String extension) {
			this.extension = extension;
		}

		/**
		 * @return the type of a file with that extension (mpeg for mpg too), or null
		 */
		static MovieType forExtension(String extension) {
			for (MovieType type : values()) {
				if (type.extension.equalsIgnoreCase(extension) || type.name().equalsIgnoreCase(extension))
					return type;
			}
			return null;
		}
	}

	private final DownloadFrameProvider frameProvider;
	private final File file;
	private int startFrameIndex;
	private int endFrameIndex;
	private int frameRate = 1;
	private boolean includeAudio;
	private int audioSampleRate;

	/**
	 * @param frameProvider where the frames are
	 * @param file the movie file to write; its extension tells the type of movie (AVI if none is known)
	 */
	public MovieSpecification(DownloadFrameProvider frameProvider, File file) {
		this.frameProvider = frameProvider;
		this.file = file;
	}

	public DownloadFrameProvider getFrameProvider() {
		return frameProvider;
	}

	public File getFile() {
		return file;
	}

	public MovieType getMovieType() {
		String name = file.getName();
		MovieType type = name.lastIndexOf('.') < 0 ? null : MovieType.forExtension(name.substring(name.lastIndexOf('.') + 1));
		return type == null ? MovieType.AVI : type;
	}

	public int getStartFrameIndex() {
		return startFrameIndex;
	}

	public void setStartFrameIndex(int startFrameIndex) {
		this.startFrameIndex = startFrameIndex;
	}

	public int getEndFrameIndex() {
		return endFrameIndex;
	}

	public void setEndFrameIndex(int endFrameIndex) {
		this.endFrameIndex = endFrameIndex;
	}

	/**
	 * @return frames per second
	 */
	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = Math.max(1, frameRate);
	}

	public boolean getIncludeAudio() {
		return includeAudio;
	}

	public void setIncludeAudio(boolean includeAudio) {
		this.includeAudio = includeAudio;
	}

	/**
	 * Sets the samples per second of the device's audio, for a movie that includes audio
	 */
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}
}
