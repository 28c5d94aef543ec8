package speech.recognition.model;

/** Why a recognition gave no result; the code goes to Dart. */
public enum ErrorKind implements ErrorEvent.Error {
    CouldNotHear(1),
    ChannelNotFound(2),
    TryAgain(3),
    LiteralNotRecognized(4);

    public final int code;

    ErrorKind(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
