package com.crawler.res.bean;

/**
 * Where a file of the file server is stored and the URL it is served at.
 */
public class FileBaseInfo {

	/**
	 * Set separately; neither field is derived from or checked against the other.
	 */
	private String path;
	private String url;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
