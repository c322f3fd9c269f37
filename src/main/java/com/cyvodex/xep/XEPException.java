package com.cyvodex.xep;

/**
 * Thrown when XEP cannot import, load, store or fetch.
 */
public class XEPException extends RuntimeException {
	public XEPException(String message) {
		super(message);
	}

	public XEPException(Throwable cause) {
		super(cause);
	}
}
