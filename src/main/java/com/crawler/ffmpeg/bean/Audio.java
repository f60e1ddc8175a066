/*
 * Mutable holder with no logic, filled field by field by the parser and read back through getters.
 */
package com.crawler.ffmpeg.bean;

/**
 * What FFMpegUtils.parseAudio reads from ffmpeg's report of an audio file.
 */
public class Audio {

	private String type;
	private int duration;
	/**
	 * In kb/s: a file written at 32000 bit/s reads back as 32.
	 */
	private long bitRate;
	private String format;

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

	public long getBitRate() {
		return bitRate;
	}

	public void setBitRate(long bitRate) {
		this.bitRate = bitRate;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
