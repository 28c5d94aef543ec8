package app.serial.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import m.k_2;
import m.u.d.j_2;

/**
 * ObjectInputStream that reads every class descriptor as the descriptor of the expected class,
 * falling back to the stream's own descriptor when that cannot be looked up.
 */
public final class SafeObjectInputStream extends ObjectInputStream {

    public final Class<?> clazz;

    public SafeObjectInputStream(InputStream stream, Class<?> clazz) throws IOException {
        super(stream);
        j_2.f(stream, "stream");
        j_2.f(clazz, "clazz");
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
            m.j_2.a companion = m.j_2.p;
            result = ObjectStreamClass.lookup(clazz);
            m.j_2.b(result);
        } catch (Throwable e) {
            m.j_2.a companion = m.j_2.p;
            result = k_2.a(e);
            m.j_2.b(result);
        }

        if (m.j_2.d(result) != null) {
            String message = "Cant create ObjectStreamClass of " + clazz;
        }

        ObjectStreamClass streamClass = super.readClassDescriptor();
        if (m.j_2.f(result)) {
            result = streamClass;
        }
        j_2.b(result, "runCatching { ObjectStre\u2026er.readClassDescriptor())");

        return (ObjectStreamClass) result;
    }
}
