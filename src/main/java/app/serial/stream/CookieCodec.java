/*
 * Turns a java.net.HttpCookie into a hex string and back through Java serialization, with this
 * codec as the serialized object. The cookie is held in a transient field, so writeObject and
 * readObject carry its attributes one by one in a fixed order. The httpOnly flag is reached
 * through reflection. decodeCookie first reads with a stream that resolves only this class, and if
 * that stream rejects a class it retries once with SafeObjectInputStream pinned to this class.
 */
package app.serial.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpCookie;

public class CookieCodec implements Serializable {

    /**
     * Fixed so that encoded strings keep matching this class's stream descriptor; changing it
     * makes earlier encodings fail to deserialize.
     */
    private static final long serialVersionUID = 6374381323722046732L;
    public static final String TAG = CookieCodec.class.getSimpleName();
    /**
     * Transient, so default serialization skips it and the custom hooks below carry it instead;
     * encodeCookie overwrites it on every call, so calls made at the same time on one instance
     * share this field.
     */
    public transient HttpCookie cookie;
    /**
     * Handle to HttpCookie's private httpOnly field; ensureHttpOnlyField looks it up again every
     * time the flag is read or written.
     */
    public Field httpOnlyField;

    /**
     * Reads values in exactly the order writeObject writes them: name, value, comment, comment
     * URL, domain, max age, path, port list, version, secure, discard, httpOnly. Reordering either
     * side corrupts decoding.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        cookie = new HttpCookie(name, value);
        cookie.setComment((String) in.readObject());
        cookie.setCommentURL((String) in.readObject());
        cookie.setDomain((String) in.readObject());
        cookie.setMaxAge(in.readLong());
        cookie.setPath((String) in.readObject());
        cookie.setPortlist((String) in.readObject());
        cookie.setVersion(in.readInt());
        cookie.setSecure(in.readBoolean());
        cookie.setDiscard(in.readBoolean());
        // Must come after the cookie is created, because it writes into that new instance through
        // reflection.
        this.setHttpOnly(in.readBoolean());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getCommentURL());
        out.writeObject(cookie.getDomain());
        out.writeLong(cookie.getMaxAge());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
        out.writeBoolean(this.isHttpOnly());
    }

    public String encodeCookie(HttpCookie cookie) {
        this.cookie = cookie;
        byte[] bytes;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream outputStream;
        try {
            outputStream = new ObjectOutputStream(os);
            // Serializing this codec runs writeObject below, which stores the cookie's attributes;
            // an IOException here returns null instead of a string.
            outputStream.writeObject(this);
        } catch (IOException e) {
            return null;
        }
        bytes = os.toByteArray();

        // Each byte becomes two lowercase hex digits, so the string is twice as long as the byte
        // array.
        String encodedCookie = toHex(bytes);

        return encodedCookie;
    }

    public final String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking removes sign extension, so byte -1 becomes 255 and is written as ff, while
            // 10 gets a leading zero and is written as 0a.
            int i = b & 0xff;
            if (i < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }

    /**
     * Expects an even-length string of hex digits; each pair forms one byte, high digit first, so
     * "0a" becomes 10 and "ff" becomes -1.
     */
    public final byte[] fromHex(CharSequence hexString) {
        int length = hexString.length();
        byte[] bytes = new byte[length / 2];

        for (int i = 0; i < length; i += 2) {
            char hi = hexString.charAt(i);
            char lo = hexString.charAt(i + 1);
            bytes[i / 2] = (byte)((Character.digit(hi, 16) << 4) + Character.digit(lo, 16));
        }
        return bytes;
    }

    public HttpCookie decodeCookie(CharSequence encodedCookie) {
        HttpCookie result = null;
        try {
            byte[] bytes = fromHex(encodedCookie);
            try {
                // Because writeObject writes only strings and primitives, a valid stream holds
                // just this class's descriptor, which openCookieStream's allow rule accepts.
                CookieCodec decoded = (CookieCodec) openCookieStream(bytes).readObject();
                result = decoded.cookie;
            } catch (IOException e) {
                result = null;
            } catch (ClassNotFoundException e) {
                // A class rejected by the restricted stream leads to one retry with
                // SafeObjectInputStream, which reads every descriptor as this class; any failure
                // in the retry leaves the result null.
                try {
                    SafeObjectInputStream objectInputStream = new SafeObjectInputStream(
                            new ByteArrayInputStream(bytes), CookieCodec.class);
                    CookieCodec decoded = (CookieCodec) objectInputStream.readObject();
                    result = decoded.cookie;
                } catch (Exception ignored) {
                }
            }
        } catch (NullPointerException npe) {
            // A null input string, or a stream that decodes to a null codec, lands here and gives
            // null.
            return null;
        }
        return result;
    }

    /**
     * Accepts only this class by its exact name; any other class is rejected with
     * ClassNotFoundException, which decodeCookie takes as the cue to retry.
     */
    private ObjectInputStream openCookieStream(byte[] bytes) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!CookieCodec.class.getName().equals(desc.getName())) {
                    throw new ClassNotFoundException(desc.getName());
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new ClassNotFoundException("proxy");
            }
        };
    }

    /**
     * Sets the private httpOnly field of the cookie through reflection.
     */
    public final void setHttpOnly(boolean flag) {
        try {
            ensureHttpOnlyField();
            // Any reflection failure is ignored, so the cookie keeps its default httpOnly value.
            httpOnlyField.set(cookie, flag);
        } catch (Exception ignored) {
        }
    }

    public final void ensureHttpOnlyField() throws NoSuchFieldException {
        // Looked up on the cookie's runtime class, which works because this codec always builds a
        // plain HttpCookie.
        httpOnlyField = cookie.getClass().getDeclaredField("httpOnly");
        httpOnlyField.setAccessible(true);
    }

    public final boolean isHttpOnly() {
        try {
            ensureHttpOnlyField();
            Boolean field = (Boolean) httpOnlyField.get(cookie);
            // Any reflection failure returns false, so a cookie whose flag cannot be read is
            // written as not HTTP-only.
            return field;
        } catch (Exception ignored) {
        }
        return false;
    }
}
