package org.summercool.image;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

/**
 * Stand-in for the Scalr class that ImageScale was written against: only the members ImageScale
 * calls, handing the work on to imgscalr (org.imgscalr.Scalr).
 */
public class Scalr {

	public enum Method {
		AUTOMATIC
	}

	/**
	 * This has fewer modes than imgscalr, which also has FIT_TO_WIDTH and FIT_TO_HEIGHT.
	 */
	public enum Mode {
		AUTOMATIC, FIT_EXACT
	}

	public static BufferedImage resize(BufferedImage src, Method method, Mode mode, int targetWidth,
			int targetHeight, BufferedImageOp... ops) {
		return org.imgscalr.Scalr.resize(src, org.imgscalr.Scalr.Method.valueOf(method.name()),
				org.imgscalr.Scalr.Mode.valueOf(mode.name()), targetWidth, targetHeight, ops);
	}

	public static BufferedImage resize(BufferedImage src, Mode mode, int targetWidth, int targetHeight,
			BufferedImageOp... ops) {
		return resize(src, Method.AUTOMATIC, mode, targetWidth, targetHeight, ops);
	}
}
