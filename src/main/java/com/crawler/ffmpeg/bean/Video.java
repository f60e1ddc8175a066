package com.crawler.ffmpeg.bean;

/**
 * What FFMpegUtils.parseVideo reads from ffmpeg's report of a video file.
 */
public class Video {

	private String srcFile;
	private String destFile;
	private String type;
	private int duration;
	private int bitRate;
	/**
	 * Degrees; only 90, 180 and 270 change the transpose filter or the output size.
	 */
	private int rotate;
	/**
	 * WIDTHxHEIGHT, such as "320x240".
	 */
	private String resolution;
	private String destResolution;
	private boolean support;
	private String videoFormat;
	private String audioFormat;

	public String getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(String srcFile) {
		this.srcFile = srcFile;
	}

	public String getDestFile() {
		return destFile;
	}

	public void setDestFile(String destFile) {
		this.destFile = destFile;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getDestResolution() {
		return destResolution;
	}

	/**
	 * The output size: the resolution, width and height swapped when the video is turned by 90 or
	 * 270 degrees, as the transpose filter turns the frames upright.
	 */
	public void setDestResolution() {
		// Needs resolution set as WIDTHxHEIGHT, and must be called again after rotate changes:
		// "320x240" turned by 90 gives "240x320", by 180 stays "320x240".
		String[] size = resolution.split("x");
		this.destResolution = rotate == 90 || rotate == 270 ? size[1] + "x" + size[0] : resolution;
	}

	public boolean isSupport() {
		return support;
	}

	public void setSupport(boolean support) {
		this.support = support;
	}

	public String getVideoFormat() {
		return videoFormat;
	}

	public void setVideoFormat(String videoFormat) {
		this.videoFormat = videoFormat;
	}

	public String getAudioFormat() {
		return audioFormat;
	}

	public void setAudioFormat(String audioFormat) {
		this.audioFormat = audioFormat;
	}

	/**
	 * The ffmpeg -vf filter that turns the frames by the rotate angle; null when they are upright.
	 */
	public String getTranspose() {
		// Any other angle, including 0 and negative values, gives null, so no filter is passed.
		switch (rotate) {
		case 90:
			return "transpose=1";
		case 180:
			// A half turn is a flip both ways, so the size stays the same.
			return "hflip,vflip";
		case 270:
			return "transpose=2";
		default:
			return null;
		}
	}
}
