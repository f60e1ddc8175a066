/*
 * Resizes JPEG, PNG and GIF images to fit within a maximum width and height, writing the result
 * either to a destination file or to an in-memory byte stream. Each public resize overload picks a
 * type-specific method from a type string. Every type-specific method asks getResizeRate for a
 * single scale factor that is never above 1. PNG and GIF inputs that need no scaling are copied
 * byte for byte, while JPEG input is always decoded, redrawn as opaque RGB and re-encoded at the
 * given quality. Type strings come from getType, which maps MIME types and falls back to jpg.
 */
package com.crawler.res.image;

import com.crawler.res.utils.FileUtils;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.summercool.image.AnimatedGifEncoder;
import org.summercool.image.GifDecoder;
import org.summercool.image.Scalr;
import org.summercool.image.Scalr.Method;
import org.summercool.image.Scalr.Mode;

public class ImageScale {

	/**
	 * These are file extensions used as type strings. getType can return TYPE_BMP, but no resize
	 * method tests for it, so BMP input takes the JPEG branch of both dispatchers.
	 */
	public static final String TYPE_JPEG = "jpg";
	public static final String TYPE_PNG = "png";
	public static final String TYPE_GIF = "gif";
	public static final String TYPE_BMP = "bmp";
	
	/**
	 * Only gif and png have their own handlers, so any other value, including bmp or null, is
	 * re-encoded as JPEG. The quality is used only on that JPEG path.
	 */
	public static void resize(File srcFile, File destFile, int maxWidth, int maxHeight, String type, float quality) throws IOException{
		if(TYPE_GIF.equals(type)){
			resizeGif(srcFile, destFile, maxWidth, maxHeight);
		}else if(TYPE_PNG.equals(type)){
			resizePng(srcFile, destFile, maxWidth, maxHeight);
		}else{
			resizeJpeg(srcFile, destFile, maxWidth, maxHeight, quality);
		}
	}
	
	/**
	 * Uses the default JPEG quality of 0.8.
	 */
	public static void resize(File srcFile, File destFile, int maxWidth, int maxHeight, String type) throws IOException{
		resize(srcFile, destFile, maxWidth, maxHeight, type, 0.8f);
	}
	
	/**
	 * Finds the type from the file's MIME type through getType(File) before dispatching.
	 */
	public static void resize(File srcFile, File destFile, int maxWidth, int maxHeight, float quality) throws Exception{
		resize(srcFile, destFile, maxWidth, maxHeight, getType(srcFile), quality);
	}
	
	public static void resize(File srcFile, File destFile, int maxWidth, int maxHeight) throws Exception{
		resize(srcFile, destFile, maxWidth, maxHeight, getType(srcFile));
	}
	
	/**
	 * The scaled image is written to destFile as JPEG even when the rate is 1, so an image already
	 * within bounds is still re-encoded.
	 */
	public static void resizeJpeg(File srcFile, File destFile, int maxWidth, int maxHeight, float quality) throws IOException {
		BufferedImage image = ImageIO.read(srcFile);
		double rate = getResizeRate(srcFile, maxWidth, maxHeight);
		// Casting truncates, so an 801x601 image at rate 0.5 becomes 400x300.
		int width = (int) (image.getWidth() * rate);
		int height = (int) (image.getHeight() * rate);
		image = Scalr.resize(image, Method.AUTOMATIC, Mode.AUTOMATIC, width, height);
		// JPEG has no alpha channel, so the scaled image is drawn onto an opaque RGB canvas of the
		// same size before encoding.
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1F));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		image = bufferedImage;
		// try-with-resources closes the file even if encoding throws.
		try (FileOutputStream out = new FileOutputStream(destFile)) {
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
			// Quality runs from 0 to 1, and lower values give smaller, lossier output.
			param.setQuality(quality, false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(image);
		}
	}

	/**
	 * The image is decoded here for its size and decoded again inside getResizeRate, so each call
	 * reads the source twice.
	 */
	public static void resizePng(File srcFile, File destFile, int maxWidth, int maxHeight) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(srcFile);
		double rate = getResizeRate(srcFile, maxWidth, maxHeight);
		// A rate of exactly 1 means no scaling is needed, so the original bytes are copied rather
		// than re-encoded.
		if (rate == 1.0){
			FileUtils.copy(srcFile, destFile);
		} else {
			int width = (int) (bufferedImage.getWidth() * rate);
			int height = (int) (bufferedImage.getHeight() * rate);
			BufferedImage result = Scalr.resize(bufferedImage, Method.AUTOMATIC, Mode.AUTOMATIC, width, height);
			ImageIO.write(result, "png", destFile);
		}
	}
	
	public static void resizeGif(File srcFile, File destFile, int maxWidth, int maxHeight) throws IOException{
		GifDecoder gd = new GifDecoder();
		int status = gd.read(new FileInputStream(srcFile));
		
		// a non-zero status means the GIF could not be decoded
		if (status != 0){
			// An undecodable GIF is copied unchanged, as the in-memory resizeGif returns its bytes.
			FileUtils.copy(srcFile, destFile);
		} else {
			double rate = getResizeRate(srcFile, maxWidth, maxHeight);
			if(rate == 1.0){
				FileUtils.copy(srcFile, destFile);
			}else{
				AnimatedGifEncoder ge = new AnimatedGifEncoder();
				// The encoder writes straight to destFile's path, and finish must run after the
				// last frame to complete the file.
				ge.start(destFile.getPath());
				ge.setRepeat(0);
	
				// Every frame is scaled by the same rate and keeps its own delay, so the animation
				// timing carries over to the output.
				for (int i = 0; i < gd.getFrameCount(); i++) {
					BufferedImage frame = gd.getFrame(i);
					int width = frame.getWidth();
					int height = frame.getHeight();
					width = (int) (width * rate);
					height = (int) (height * rate);
					BufferedImage rescaled = Scalr.resize(frame, Mode.FIT_EXACT, width, height);
					int delay = gd.getDelay(i);
					ge.setDelay(delay);
					ge.addFrame(rescaled);
				}
	
				ge.finish();
			}
		}
	}
	
	/**
	 * Follows the same steps as the file-writing resizeJpeg but encodes into memory. Image.resize
	 * reaches this method through resize and calls it again with falling quality until the output
	 * meets its size limit.
	 */
	public static ByteArrayOutputStream resizeJpeg(File srcFile, int maxWidth, int maxHeight, float quality) throws IOException {
		BufferedImage image = ImageIO.read(srcFile);
		double rate = getResizeRate(srcFile, maxWidth, maxHeight);
		int width = (int) (image.getWidth() * rate);
		int height = (int) (image.getHeight() * rate);
		image = Scalr.resize(image, Method.AUTOMATIC, Mode.AUTOMATIC, width, height);
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1F));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		image = bufferedImage;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
		param.setQuality(quality, false);
		encoder.setJPEGEncodeParam(param);
		encoder.encode(image);
		return out;
	}

	/**
	 * In-memory counterpart of resizePng: an image already within bounds is returned as its
	 * unchanged file bytes.
	 */
	public static ByteArrayOutputStream resizePng(File srcFile, int maxWidth, int maxHeight) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(srcFile);
		double rate = getResizeRate(srcFile, maxWidth, maxHeight);
		if (rate == 1.0){
			return toOutputStream(srcFile);
		} else {
			int width = (int) (bufferedImage.getWidth() * rate);
			int height = (int) (bufferedImage.getHeight() * rate);
			BufferedImage result = Scalr.resize(bufferedImage, Method.AUTOMATIC, Mode.AUTOMATIC, width, height);
			ByteArrayOutputStream out = new ByteArrayOutputStream();   
			ImageIO.write(result, "png", out);
			return out;
		}
	}
	
	/**
	 * In-memory counterpart of resizeGif. A GIF that cannot be decoded, or is already within
	 * bounds, comes back as its raw bytes; otherwise each frame is rescaled into a new animated
	 * GIF.
	 */
	public static ByteArrayOutputStream resizeGif(File srcFile, int maxWidth, int maxHeight) throws IOException{
		GifDecoder gd = new GifDecoder();
		int status = gd.read(new FileInputStream(srcFile));
		
		// a non-zero status means the GIF could not be decoded
		if (status != 0){
			return toOutputStream(srcFile);
		} else {
			double rate = getResizeRate(srcFile, maxWidth, maxHeight);
			if(rate == 1.0){
				return toOutputStream(srcFile);
			}else{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				AnimatedGifEncoder ge = new AnimatedGifEncoder();
				ge.start(out);
				ge.setRepeat(0);
	
				for (int i = 0; i < gd.getFrameCount(); i++) {
					BufferedImage frame = gd.getFrame(i);
					int width = frame.getWidth();
					int height = frame.getHeight();
					width = (int) (width * rate);
					height = (int) (height * rate);
					BufferedImage rescaled = Scalr.resize(frame, Mode.FIT_EXACT, width, height);
					int delay = gd.getDelay(i);
					ge.setDelay(delay);
					ge.addFrame(rescaled);
				}
	
				// out holds the full GIF only after finish has run.
				ge.finish();
				return out;
			}
		}
	}
	
	/**
	 * Returns a scale factor of at most 1, where a zero bound leaves that dimension unconstrained.
	 * With both bounds zero, nothing is read and 1 is returned; with one bound zero, only the
	 * other dimension is checked. With both bounds positive, the smaller ratio wins so both
	 * dimensions fit. For example, 800x600 into 400x400 gives min(0.5, 0.667) = 0.5, which yields
	 * 400x300.
	 */
	public static double getResizeRate(File srcFile, int maxWidth, int maxHeight) throws IOException{
		double rate = 1;
		if(maxWidth == 0 && maxHeight == 0){
			return rate;
		}
		
		// Decodes the whole image only to learn its width and height.
		BufferedImage bImage = ImageIO.read(srcFile);
		final int width = bImage.getWidth();
		final int height = bImage.getHeight();
		if(maxWidth == 0 && height > maxHeight){
			rate = maxHeight / (double)height;
		}else if(maxHeight == 0 && width > maxWidth){
			rate = maxWidth / (double)width;
		}else if((width > maxWidth || height > maxHeight) && (maxWidth > 0 && maxHeight > 0)){
			rate = maxWidth / (double)width > maxHeight / (double)height ? maxHeight / (double)height : maxWidth / (double)width;
		}
		// Caps the factor at 1, so no path scales an image up.
		if(rate > 1){
			rate = 1;
		}
		return rate;
	}
	
	/**
	 * Depends on FileUtils.getMimeType to detect the MIME type, and any exception it throws
	 * propagates unchanged.
	 */
	public static String getType(File file) throws Exception{
		String mimeType = FileUtils.getMimeType(file);
		return getType(mimeType);
	}
	
	public static ByteArrayOutputStream resize(File srcFile, int maxWidth, int maxHeight, String type, float quality) throws IOException{
		if(TYPE_GIF.equals(type)){
			return resizeGif(srcFile, maxWidth, maxHeight);
		} else if(TYPE_PNG.equals(type)){
			return resizePng(srcFile, maxWidth, maxHeight);
		} else{
			return resizeJpeg(srcFile, maxWidth, maxHeight, quality);
		}
	}
	
	public static ByteArrayOutputStream resize(File srcFile, int maxWidth, int maxHeight, String type) throws IOException{
		return resize(srcFile, maxWidth, maxHeight, type, 0.8f);
	}
	
	/**
	 * Copies the whole file into memory and closes it through try-with-resources.
	 */
	public static ByteArrayOutputStream toOutputStream(File file) throws IOException{
		try (FileInputStream inputStream = new FileInputStream(file)) {
			return toOutputStream(inputStream);
		}
	}

	/**
	 * Copies one byte per read call until end of stream. The caller keeps ownership of
	 * inputStream, which is not closed here.
	 */
	public static ByteArrayOutputStream toOutputStream(InputStream inputStream) throws IOException{
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		int ch;
		while ((ch = inputStream.read()) != -1) {
			swapStream.write(ch);
		}
		return swapStream;
	}
	
	/**
	 * Any unmatched or null MIME type yields jpg, so unrecognised formats are handled as JPEG.
	 */
	public static String getType(String mimeType){
		if("image/gif".equals(mimeType)){
			return TYPE_GIF;
		}else if("image/png".equals(mimeType) || "image/x-png".equals(mimeType)){
			return TYPE_PNG;
		}else if("image/bmp".equals(mimeType) || "image/x-ms-bmp".equals(mimeType)){
			return TYPE_BMP;
		}else{
			return TYPE_JPEG;
		}
	}
}
