package com.briridor.virtuososdk.hlsm3u8.impl;

/**
 * An <code>Exception</code> thrown by a parser.
 */
public class ParseException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable while the class shape stays compatible.
	 */
	private static final long serialVersionUID = 3563213770414066457L;
	
	public final String line;
	public final int lineNumber;
	
	/**
	 * Constructs a new exception using specified message, line and line number.
	 * @param line String
	 * @param lineNumber int
	 * @param message String
	 */
	public ParseException(String line, int lineNumber, String message) {
		super(message);
		
		this.line = line;
		this.lineNumber = lineNumber;
	}
	
	public ParseException(String line, int lineNumber, Throwable cause) {
		super(cause);
		
		this.line = line;
		this.lineNumber = lineNumber;
	}

	/**
	 * Returns the line with the error.
	 * @return String
	 */
	public String getLine() {
		return line;
	}

	/**
	 * Returns the line number.
	 * @return int
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public String getMessage() {
		return "Error at line " + getLineNumber() + ": " + getLine() + "\n" + super.getMessage();
	}
}
