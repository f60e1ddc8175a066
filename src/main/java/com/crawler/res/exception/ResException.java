/*
 * Unchecked exception type, created either with no message or with one.
 */
package com.crawler.res.exception;

public class ResException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public ResException() {
		super();
	}

	public ResException(String message) {
		super(message);
	}
}
