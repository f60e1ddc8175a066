/*
 * Enumerates the four resource kinds: image, video, audio and file.
 */
package com.crawler.res.common;

public enum FileType {
	image, video, audio, file;
}
