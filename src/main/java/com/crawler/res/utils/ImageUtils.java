package com.crawler.res.utils;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageUtils {

	/**
	 * Writes a JPEG thumbnail of exactly width x height: the image is scaled until it covers that
	 * size, and the part that sticks out is cut off evenly on both sides. Closes both streams.
	 */
	public static void crop(InputStream in, OutputStream out, int width, int height, float quality) throws IOException {
		try {
			BufferedImage src = ImageIO.read(in);
			// The larger ratio makes the scaled image cover the whole box. For 900x600 into
			// 300x300, rate is max(0.33, 0.5) = 0.5, so a 600x600 window at x=150, y=0 is drawn.
			double rate = Math.max(width / (double) src.getWidth(), height / (double) src.getHeight());
			int srcWidth = (int) Math.round(width / rate);
			int srcHeight = (int) Math.round(height / rate);
			int x = (src.getWidth() - srcWidth) / 2;
			int y = (src.getHeight() - srcHeight) / 2;
			// RGB without alpha, since JPEG has no alpha channel.
			BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, width, height, x, y, x + srcWidth, y + srcHeight, null);
			g.dispose();
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(thumb);
			param.setQuality(quality, false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(thumb);
		} finally {
			// Closed even when reading or encoding fails; callers must not use either stream
			// afterward.
			in.close();
			out.close();
		}
	}
}
