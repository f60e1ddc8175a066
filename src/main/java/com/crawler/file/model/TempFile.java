package com.crawler.file.model;

import java.io.File;

/**
 * A file in the file server's temp folder and the URL it is served at.
 */
public class TempFile {

	/**
	 * Set separately; nothing here checks that url serves this file.
	 */
	private File file;
	private String url;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
