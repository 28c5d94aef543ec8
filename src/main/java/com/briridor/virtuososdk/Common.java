package com.briridor.virtuososdk;

import android.content.Context;
import android.util.Base64;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Constants, states and small helpers shared by the client and the engine side of the SDK.
 */
public final class Common {

    /** Action of the intent that binds the engine service. */
    public static final String BIND_ACTION = "virtuoso.intent.action.BIND_SERVICE";

    private static final PushConfig pushConfig = new PushConfig();

    private Common() {
    }

    public static PushConfig getPushConfig() {
        return pushConfig;
    }

    /** State of a playlist row; stored as its ordinal, with 0 the column default. */
    public enum PlaylistStatus {
        ACTIVE, NO_ASSETS_REMAINING, ASSET_CREATE_FAILED, AUTODOWNLOAD_CANCELLED
    }

    /** State of a playlist item row; stored as its ordinal, with 0 the column default. */
    public enum PlaylistItemStatus {
        UNINITIALIZED, CREATE_IN_PROCESS, CREATED, CREATE_FAILED, NOT_FOUND, NEXT_ITEM, AUTODOWNLOAD_CANCELLED, USER_DELETED
    }

    /** What the client's playlist provider wants done with the next asset of a playlist. */
    public enum PlaylistDownloadOption {
        DOWNLOAD, CANCEL_DOWNLOADING, TRY_AGAIN_LATER
    }

    /** Names of the asset download states, for log lines. */
    public static final class AssetState {
        public static String toName(int state) {
            switch (state) {
                case -3: case -2: case 0: case 1: case 3: case 9: return "QUEUED(" + state + ")";
                case -1: case 2: return "DOWNLOADING(" + state + ")";
                case 10: return "COMPLETE";
                case 11: return "EXPIRED";
                case 15: return "WAITING";
                case 4: case 6: case 20: case 21: return "ERROR(" + state + ")";
                default: return "UNKNOWN(" + state + ")";
            }
        }
    }

    /** The latest result of the SDK licence check: 0 is a valid licence, any other code blocks. */
    public static final class LicenseState {
        private volatile int resultCode = -1;

        public void update(CommonUtil.LicenseResult result) {
            resultCode = result.getResultCode();
        }

        public int getResultCode() {
            return resultCode;
        }

        @Override
        public String toString() {
            return "LicenseState " + resultCode;
        }
    }

    /** Work that the client starts some time after the SDK has come up. */
    public static final class DeferredStartup {
        public static void run(Context context) {
        }
    }

    /** The push service in use: 1 for ADM, 2 for FCM, 0 for none. */
    public static final class PushConfig {
        private volatile int provider;

        public int getProvider() {
            return provider;
        }

        public void setProvider(int provider) {
            this.provider = provider;
        }
    }

    /** Java serialization to and from a Base64 string; null stays null both ways. */
    public static final class Serializer {
        public static String serialize(Object value) {
            if (value == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(value);
                out.close();
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName(), e);
            }
        }

        @SuppressWarnings("unchecked")
        public static <T> T deserialize(String base64) {
            if (base64 == null || base64.isEmpty()) {
                return null;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
                try {
                    return (T) in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalArgumentException("Cannot deserialize value", e);
            }
        }
    }
}
