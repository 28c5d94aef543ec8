/*
 * Deserializes objects while forcing each class descriptor in the stream to be the local
 * descriptor of one expected class, and refuses proxy classes. CookieCodec uses it as the retry
 * path after its restricted stream rejects a class.
 */
package app.serial.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * ObjectInputStream that reads every class descriptor as the descriptor of the expected class,
 * falling back to the stream's own descriptor when that cannot be looked up.
 */
public final class SafeObjectInputStream extends ObjectInputStream {

    public final Class<?> clazz;

    public SafeObjectInputStream(InputStream stream, Class<?> clazz) throws IOException {
        super(stream);
        // The null checks run after super(stream) because the superclass constructor must come
        // first; it reads the stream header, so a bad header throws IOException before clazz is
        // checked.
        Intrinsics.checkNotNullParameter(stream, "stream");
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        this.clazz = clazz;
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new ClassNotFoundException("proxy");
    }

    @Override
    public ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        Object result;
        try {
            result = ObjectStreamClass.lookup(clazz);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        // The stream's own descriptor is read every time, even when it is discarded, so the read
        // position stays correct for the data that follows.
        ObjectStreamClass streamClass = super.readClassDescriptor();
        if ((result instanceof Result.Failure)) {
            result = streamClass;
        }
        Intrinsics.checkNotNullExpressionValue(result, "runCatching { ObjectStre\u2026er.readClassDescriptor())");

        return (ObjectStreamClass) result;
    }
}
