/*
 * Unchecked exception carrying only a message, for FFmpeg-related failures.
 */
package com.crawler.ffmpeg.exception;

public class FFmpegException extends RuntimeException{

	public FFmpegException(String message) {
		super(message);
	}
}
