/*
 * Holds upload settings read through ResProperties: image size limits, temp paths, file-server and
 * thumbnail locations, watermark rate and storage mode. Each value is resolved once, when the
 * class initializes.
 */
package com.crawler.res.common;

import java.io.File;

public class ResConstant {
	public static final int MAX_WIDTH = ResProperties.getPropertyForInteger("image.max.width", "750");
	public static final int LIMIT_SIZE = ResProperties.getPropertyForInteger("image.max.size", "512000");
	public static final String TEMP_PATH = ResProperties.getProperty("upload.temp.path", System.getProperty("java.io.tmpdir"));
	
	public static String FILE_SERVER_PATH = ResProperties.getProperty("fileserver.path");
	public static String FILE_SERVER_TEMP_DIR = ResProperties.getProperty("fileserver.temp.dir", "temp");
	public static String FILE_SERVER_DOMAIN = ResProperties.getProperty("fileserver.domain");
	/**
	 * Concatenated at class load, so later reassignment of FILE_SERVER_PATH or
	 * FILE_SERVER_TEMP_DIR does not change it; path /data with dir temp gives /data/temp/ on Unix.
	 */
	public static String FILE_SERVER_FULL_TEMP_PATH = FILE_SERVER_PATH + File.separator + FILE_SERVER_TEMP_DIR + File.separator;
	/**
	 * Same capture-at-load rule; a domain d with dir temp gives d/temp, with no trailing slash.
	 */
	public static String FILE_TEMP_URL = FILE_SERVER_DOMAIN + "/" + FILE_SERVER_TEMP_DIR;

	/**
	 * Thumbnail copies of /image uploads; unset, none are written.
	 */
	public static String FILE_SERVER_THUMB = ResProperties.getProperty("fileserver.thumb");
	public static String FILE_SERVER_THUMB_DOMAIN = ResProperties.getProperty("fileserver.thumb.domain");
	public static final int THUMB_MAX_WIDTH = ResProperties.getPropertyForInteger("image.thumb.width", "200");
	public static final int THUMB_MAX_HEIGHT = ResProperties.getPropertyForInteger("image.thumb.height", "200");

	/**
	 * Float.parseFloat throws NumberFormatException on a non-numeric value, which fails
	 * initialization of this whole class.
	 */
	public static final float WATERMARK_RATE = Float.parseFloat(ResProperties.getProperty("watermark.rate", "0.5"));
	public static String WATERMARK_CERTIFICATION = ResProperties.getProperty("watermark.certification");

	/**
	 * Where /image stores: Qiniu when true, else the file server.
	 */
	public static boolean IS_QINIU_MODE = Boolean.parseBoolean(ResProperties.getProperty("qiniu.mode", "false"));
}
