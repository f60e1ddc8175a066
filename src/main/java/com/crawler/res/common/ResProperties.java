/*
 * Loads res.properties from the classpath once, in the static initializer, into one shared table;
 * without the file the table stays empty and lookups return their default or null.
 */
package com.crawler.res.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from res.properties on the classpath; without that file the defaults hold.
 */
public class ResProperties {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = ResProperties.class.getClassLoader().getResourceAsStream("res.properties")) {
			if (in != null) {
				PROPERTIES.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("res.properties could not be read", e);
		}
	}

	public static String getProperty(String key) {
		return PROPERTIES.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return PROPERTIES.getProperty(key, defaultValue);
	}

	public static int getPropertyForInteger(String key, String defaultValue) {
		// A non-numeric value throws NumberFormatException; " 20 " gives 20.
		return Integer.parseInt(getProperty(key, defaultValue).trim());
	}
}
