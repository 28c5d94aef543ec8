package com.briridor.virtuososdk.hssmanifest.impl;

import java.io.IOException;

/**
 * Thrown if an error occurred while parsing a manifest.
 */
public class ParserException extends IOException {

	/**
	 * Creates an exception without a message
	 */
	public ParserException() {
		super();
	}

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates an exception from a cause, using the cause's message
	 * @param message not used
	 * @param cause cause for the exception
	 */
	public ParserException(String message, Throwable cause) {
		// The message argument is ignored and the cause's message is used, so a null cause throws
		// NullPointerException here.
		super(cause.getMessage());
		// super(String) leaves the cause unset, so this single initCause call is allowed and
		// chains the original trace.
		this.initCause(cause);
	}
	
}
