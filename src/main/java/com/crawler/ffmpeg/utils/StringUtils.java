package com.crawler.ffmpeg.utils;

import org.apache.commons.io.FilenameUtils;

public class StringUtils {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * The extension of the file name, without the dot; empty when there is none.
	 */
	public static String getExtension(String filePath) {
		// Only the last dot counts: "clip.tmp.mp4" gives "mp4".
		return FilenameUtils.getExtension(filePath);
	}
}
