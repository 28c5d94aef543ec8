// Stand-in for the speech vendor's toolkit (not served): a failed transaction. Type 0 is an error
// the service reported, with its details; 1 a connection failure; 2 a timeout.
package app.speech.engine.core.net.transaction;

public class TransactionError {
    public final int errorType;
    public final Details details;

    public TransactionError(int errorType, Details details) {
        this.errorType = errorType;
        this.details = details;
    }

    public int getErrorType() {
        return errorType;
    }

    public Details getDetails() {
        return details;
    }

    public static class Details {
        public final int appErrorCode;
        public final int errorCode;
        public final String message;
        public final String suggestion;

        public Details(int appErrorCode, int errorCode, String message, String suggestion) {
            this.appErrorCode = appErrorCode;
            this.errorCode = errorCode;
            this.message = message;
            this.suggestion = suggestion;
        }

        public int getAppErrorCode() {
            return appErrorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }

        public String getSuggestion() {
            return suggestion;
        }
    }
}
