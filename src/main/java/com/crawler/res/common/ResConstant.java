package com.crawler.res.common;

public class ResConstant {
	/**
	 * Read once at class load, so property changes need a restart; values are an image width in
	 * pixels and a size limit in bytes, 512000 by default.
	 */
	public static final int MAX_WIDTH = ResProperties.getPropertyForInteger("image.max.width", "750");
	public static final int LIMIT_SIZE = ResProperties.getPropertyForInteger("image.max.size", "512000");
	public static final String TEMP_PATH = ResProperties.getProperty("upload.temp.path", System.getProperty("java.io.tmpdir"));
	
	/**
	 * Not final and loaded with no default, so these can be null.
	 */
	public static String FILE_SERVER_PATH = ResProperties.getProperty("fileserver.path");
	public static String FILE_SERVER_TEMP_DIR = ResProperties.getProperty("fileserver.temp.dir", "temp");
	public static String FILE_SERVER_DOMAIN = ResProperties.getProperty("fileserver.domain");
}
