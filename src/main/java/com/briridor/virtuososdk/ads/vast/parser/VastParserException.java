package com.briridor.virtuososdk.ads.vast.parser;

/**
 * This class inherits from {@link Exception}. Raised for VAST parsing errors, recording the element at which
 * the error occurred.
 */

public class VastParserException extends Exception {
    public String element;

    public VastParserException(String path, int line, Throwable t) {
        super(t);
        element = path;
    }

    @Override
    public String getMessage() {
        // The cause is passed to super, so the message after the newline comes from that cause.
        return "Error at element " + element + "\n" + super.getMessage();
    }

}
