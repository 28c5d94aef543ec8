// Stand-in for the speech SDK's exception for an NLU status other than success (the SDK is not
// served and its service has closed; the code names it only by an R8 name).
package com.nuance.speechkit;

public class InterpretationException extends Exception {
    public InterpretationException(String message) {
        super(message);
    }
}
