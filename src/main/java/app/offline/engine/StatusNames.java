/*
 * Stateless lookup tables that turn Virtuoso integer codes into readable names for log messages.
 * There is one method each for request types, result codes and engine status. Any code without a
 * case yields UNKNOWN.
 */
package app.offline.engine;

public final class StatusNames {

    /**
     * Covers 0 to 8, and anything else, including negatives, gives UNKNOWN. For example, 2 gives
     * REGISTER, the type RegisterObserver waits for, and 4 gives UNREGISTER, the type
     * UnregisterObserver waits for.
     */
    public static final String requestTypeName(int requestType) {
        switch (requestType) {
            case 0:
                return "REMOTE_WIPE";
            case 1:
                return "SYNC";
            case 2:
                return "REGISTER";
            case 3:
                return "VALIDATE";
            case 4:
                return "UNREGISTER";
            case 5:
                return "NAME_CHANGE";
            case 6:
                return "DOWNLOAD_ENABLEMENT_CHANGE";
            case 7:
                return "DEVICE_UNREGISTERED";
            case 8:
                return "EXTERNAL_ID_CHANGE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Codes 0 to 6 are named. 0 is SUCCESS, the only value RegisterObserver and UnregisterObserver
     * treat as success.
     */
    public static final String resultName(int resultCode) {
        switch (resultCode) {
            case 0:
                return "SUCCESS";
            case 1:
                return "FAILURE";
            case 2:
                return "DEVICE_NOT_REGISTERED";
            case 3:
                return "DOWNLOAD_LIMIT_REACHED";
            case 4:
                return "INVALID_CREDENTIALS";
            case 5:
                return "INVALID_LICENSE";
            case 6:
                return "MAXIMUM_ENABLEMENT_REACHED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * This numbering is separate from resultName, so 6 here is AUTH_FAILURE while 6 there is
     * MAXIMUM_ENABLEMENT_REACHED.
     */
    public static final String engineStatusName(int status) {
        switch (status) {
            case 0:
                return "DOWNLOADING";
            case 1:
                return "IDLE";
            case 2:
                return "PAUSED";
            case 3:
                return "DISABLED";
            case 4:
                return "BLOCKED";
            case 5:
                return "ERROR";
            case 6:
                return "AUTH_FAILURE";
            default:
                return "UNKNOWN";
        }
    }
}
