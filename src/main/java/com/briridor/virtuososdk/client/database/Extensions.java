package com.briridor.virtuososdk.client.database;

import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * The wrapper class to add custom extensions to the cursor for assets.
 */
public class Extensions  {
    public static class AssetCursorWrapper{


        /**
         * Retrieve a Base64 string from the cursor, and deserialize it to a Java object.
         */
        public static <T> T getSerializedObject(Cursor cursor, int columnIndex) {
            // Any failure while reading or deserializing is logged and yields null instead of
            // being thrown. The cast to T is unchecked, so a type mismatch only shows up where the
            // caller uses the result.
            T obj = null;
            try {
                String base64 = cursor.getString(columnIndex);
                obj = Common.Serializer.deserialize(base64);
            } catch (Throwable t) {
                CnCLogger.Log.warn("Retrieval of Base64 serialized object failed for column: %s", columnIndex, t);
            }
            return obj;
        }
    }
}
