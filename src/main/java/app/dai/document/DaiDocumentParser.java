/*
 * Turns a JSON stream into an AdDocument with Moshi, using the public fields of the document
 * classes.
 */
package app.dai.document;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

public class DaiDocumentParser {
  /**
   * Returns null when the stream is null, when the JSON cannot be read or does not fit the
   * classes, or when the JSON is the literal null. The first two failures are logged at info
   * level. Other runtime exceptions propagate.
   */
  public AdDocument parse(InputStream is) {
    AdDocument document = null;
    if (null != is) {
      BufferedSource buffer = null;

      try {
        buffer = Okio.buffer(Okio.source(is));
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<AdDocument> jsonAdapter = moshi.adapter(AdDocument.class);
        document = jsonAdapter.fromJson(buffer);
      } catch (JsonDataException jsonDataException) {
        final CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
          logger.info("DAI document missing data : " + jsonDataException.getMessage());
        }
      } catch (IOException ioException) {
        final CnCLogger logger = CnCLogger.Log;
        if (logger.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
          logger.info("DAI document invalid : " + ioException.getMessage());
        }
      } finally {
        if (null != buffer) {
          try {
            // Closing the Okio buffer also closes the wrapped InputStream, and a failed close is
            // ignored.
            buffer.close();
          } catch (IOException e) { }
        }
      }
    }
    return document;
  }
}
