/*
 * Loads a client key store and a trust store from the files named client and trust inside one
 * directory, and keeps them current by watching that directory. It turns them into an
 * SSLSocketFactory. The client store is opened with the hex MD5 of the authority as its password,
 * and the trust store with none. The observer thread rewrites the volatile store fields while
 * createSocketFactory reads them, and the two pending flags let a caller make the observer skip
 * its next reload for that file. When the trust store is empty, the factory falls back to the
 * platform's default trust anchors over TLSv1.2.
 */
package net.ralmero.keystore;

import android.os.Build;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class KeyStoreManager
{
  private static final String TRUST = "trust";
  private static final String CLIENT = "client";

  /**
   * Either empty or ending in a slash, so file names can be appended directly.
   */
  public final String rootPath;
  public final String authority;

  /**
   * Null until loaded, and null again after a load that failed; written from the observer thread,
   * hence volatile.
   */
  public volatile KeyStore clientKeyStore;
  public volatile KeyStore trustKeyStore;

  private FileObserver fileObserver;

  /**
   * When true, the next write or delete event on the matching file is swallowed and the flag reset
   * to false, so only that one event skips the reload.
   */
  public volatile boolean clientReloadPending = false;
  public volatile boolean trustReloadPending = false;

  /**
   * Lazily filled by getTrustManagerFactory and reused afterwards.
   */
  public TrustManagerFactory trustManagerFactory = null;

  public KeyStoreManager(String rootPath, String authority, boolean reload) throws KeyStoreException
  {
    if (TextUtils.isEmpty(authority))
    {
      throw new IllegalArgumentException("Invalid authority");
    }
    this.authority = authority;

    if (TextUtils.isEmpty(rootPath))
    {
      CnCLogger.Log.warn("Invalid root directory");
      // With no directory, nothing is loaded or watched, so both store fields stay null.
      this.rootPath = "";
    }
    else
    {
      // Example: /data/ks becomes /data/ks/, giving store files /data/ks/client and
      // /data/ks/trust.
      this.rootPath = rootPath + (rootPath.endsWith("/") ? "" : "/");

      this.clientKeyStore = loadKeyStoreFromFile(false);
      this.trustKeyStore = loadKeyStoreFromFile(true);

      // FileObserver delivers onEvent on its own thread, which is why the store fields and flags
      // it touches are volatile.
      fileObserver = new FileObserver(this.rootPath,
        FileObserver.CLOSE_WRITE | // when a write stream is closed
          FileObserver.DELETE |  // a file in the directory was deleted
          FileObserver.DELETE_SELF // the watched directory itself was deleted
      )
      {
        @Override
        public void onEvent(int event, String path)
        {
          if (event == FileObserver.DELETE_SELF)
          {
            // the watched directory has been deleted
            try
            {
              // With the directory gone the files are missing, so each load yields an empty store
              // rather than null.
              clientKeyStore = loadKeyStoreFromFile(false);
              trustKeyStore = loadKeyStoreFromFile(true);
            }
            catch (KeyStoreException e)
            {
              CnCLogger.Log.error("problem reloading KeyStore", e);
            }
          }
          else if (event == FileObserver.CLOSE_WRITE || event == FileObserver.DELETE)
          {
            boolean relevant = false;
            boolean trustChanged = false;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
              CnCLogger.Log.debug("Handling keystore observer event");
            }

            // Matching is by suffix of the reported name, and trust is tested before client; a
            // name ending in neither causes no reload.
            if (path.endsWith(TRUST))
            {
              trustChanged = true;
              if (trustReloadPending)
              {
                trustReloadPending = false;
              }
              else
              {
                relevant = true;
              }
            }
            else if (path.endsWith(CLIENT))
            {
              if (clientReloadPending)
              {
                clientReloadPending = false;
              }
              else
              {
                relevant = true;
              }
            }

            if (relevant)
            {
              try
              {
                // Exactly one store is reloaded, chosen by which suffix matched.
                if (trustChanged)
                {
                  trustKeyStore = loadKeyStoreFromFile(true);
                }
                else
                {
                  clientKeyStore = loadKeyStoreFromFile(false);
                }
              }
              catch (KeyStoreException e)
              {
                CnCLogger.Log.error("problem reloading KeyStore", e);
              }
            }
          }
        }
      };
      fileObserver.startWatching();
    }
  }

  public static KeyStoreManager create(String rootPath, String authority) throws KeyStoreException
  {
    return new KeyStoreManager(rootPath, authority, true);
  }

  /**
   * Returns the lowercase hex of the MD5 digest of the string's bytes in the platform default
   * charset, 32 characters long; null maps to null. If MD5 is unavailable, the hex of the string's
   * Base64 text is returned instead.
   */
  static public String md5Hex(String input)
  {
    if (input == null)
    {
      return null;
    }
    byte[] rawBytes;
    try
    {
      MessageDigest digester = MessageDigest.getInstance("MD5");
      digester.update(input.getBytes());
      rawBytes = digester.digest();
    }
    catch (NoSuchAlgorithmException nsae)
    {
      rawBytes = Base64.encode(input.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }
    return toHex(rawBytes);
  }

  static public String toHex(byte[] bytes)
  {
    // Each byte becomes exactly two lowercase hex digits: -1 masks to 0xFF giving ff, and 5 is
    // below 0x10 so it is padded to 05.
    StringBuilder digest = new StringBuilder(bytes.length * 2);
    int byteValue;
    for (byte rawByte : bytes)
    {
      byteValue = (rawByte & 0xFF);
      if (byteValue < 0x10)
      {
        digest.append("0");
      }
      digest.append(Integer.toHexString(byteValue));
    }
    return digest.toString();
  }

  public SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException
  {
    // The trust store must be non-null here. Any entry in it selects the custom context, which
    // combines the platform trust managers with this store.
    if (trustKeyStore.size() > 0)
    {
      // The client store and its authority-derived password provide the key managers.
      SslContextBuilder ssc = new SslContextBuilder(
        clientKeyStore,
        getKeyStorePassword(false),
        trustKeyStore
      );
      return ssc.getSocketFactory();
    }
    else
    {
      final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

      // no client key store
      keyManagerFactory.init(null, null);

      // uses the platform's default trust store
      final TrustManagerFactory trustFactory = getTrustManagerFactory();

      // The new context also replaces the process-wide default SSLContext, so every later
      // SSLContext.getDefault caller receives it.
      sslContext.init(keyManagerFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
      SSLContext.setDefault(sslContext);

      // API levels from 16 up to, but not including, 22 get the wrapper that picks enabled TLS
      // versions per socket; other levels use the context's factory directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
      {
        return new TlsEnforcingSocketFactory(sslContext.getSocketFactory());
      }
      else
      {
        return sslContext.getSocketFactory();
      }
    }
  }

  public TrustManagerFactory getTrustManagerFactory()
  {
    // Only the first call creates the factory. Exceptions are swallowed, so the result is null if
    // no default algorithm exists.
    if (trustManagerFactory == null)
    {
      try
      {
        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors.
        trustManagerFactory.init((KeyStore) null);
      }
      catch (NoSuchAlgorithmException nsae)
      {
      }
      catch (KeyStoreException kse)
      {
      }
    }
    return trustManagerFactory;
  }

  public static void validateKeyStore(KeyStore keyStore, char[] password) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException
  {
  }

  /**
   * The trust store gets a null password; the client store uses md5Hex of the authority.
   */
  public final String getKeyStorePassword(boolean isTrustStore)
  {
    String keyStorePassword = null;
    if (!isTrustStore)
    {
      keyStorePassword = md5Hex(authority);
    }
    return keyStorePassword;
  }

  public final char[] getPasswordChars(boolean isTrustStore)
  {
    char[] passwordChars = null;
    String keyStorePassword = getKeyStorePassword(isTrustStore);
    // Uses the same condition as getKeyStorePassword, so the null trust password is never
    // dereferenced.
    if (!isTrustStore)
    {
      passwordChars = keyStorePassword.toCharArray();
    }
    return passwordChars;
  }

  /**
   * Get the file used to store the keystore.
   */
  public final File getKeyStoreFile(boolean trust)
  {
    return new File(getKeyStoreFileName(trust));
  }

  public final String getKeyStoreFileName(boolean trust)
  {
    StringBuilder fileName = new StringBuilder();
    // Example: rootPath /data/ks/ with trust false gives /data/ks/client; an empty rootPath gives
    // a bare relative name.
    return fileName.append(rootPath).append(trust ? TRUST : CLIENT).toString();
  }

  /**
   * Returns null after logging when reading fails; the constructor and observer store that null
   * directly into the fields.
   */
  public final KeyStore loadKeyStoreFromFile(boolean trust) throws KeyStoreException
  {
    File file = getKeyStoreFile(trust);
    KeyStore keyStore = null;
    FileInputStream fin = null;
    try
    {
      if (file != null)
      {
        // A missing file leaves the stream null, and KeyStore.load with a null stream creates an
        // empty store, so a missing file yields an empty store, not null.
        fin = file.exists() ? new FileInputStream(file) : null;
      }
      keyStore = readKeyStore(fin, trust);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      CnCLogger.Log.error("alg problem loading", nsae);
    }
    catch (CertificateException ce)
    {
      CnCLogger.Log.error("ce problem loading", ce);
    }
    catch (FileNotFoundException fnf)
    {
      CnCLogger.Log.error("fnf problem loading", fnf);
    }
    catch (IOException ioe)
    {
      CnCLogger.Log.error("io problem loading", ioe);
      try
      {
        // After an I/O failure, the currently held store is passed to validateKeyStore, and
        // anything it throws is ignored.
        validateKeyStore(trust ? trustKeyStore : clientKeyStore, getPasswordChars(trust));
      }
      catch (Exception e)
      {
      } // ignore
    }
    finally
    {
      if (fin != null)
      {
        try
        {
          // loadStore already closed this stream in its own finally; closing an already closed
          // stream has no effect under the Closeable contract.
          fin.close();
        }
        catch (IOException ioe)
        {
          CnCLogger.Log.error("problem closing fin", ioe);
        }
      }
    }
    return keyStore;
  }

  /**
   * Read the keystore from the given stream.
   */
  public final KeyStore readKeyStore(InputStream inputStream, boolean trust) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
  {
    KeyStore keyStore;
    String keyStoreType = KeyStore.getDefaultType();
    // The store type is always the platform default; only the password depends on which store is
    // read.
    keyStore = loadStore(inputStream, keyStoreType, getPasswordChars(trust));
    return keyStore;
  }

  /**
   * Takes ownership of the stream: it is closed here whether loading succeeds or throws.
   */
  public final KeyStore loadStore(InputStream inputStream, String keyStoreType, char[] passwordChars) throws NoSuchAlgorithmException, CertificateException, IOException,
    KeyStoreException
  {
    KeyStore keyStore;
    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
    {
      CnCLogger.Log.info("requested KeyStore Type is: " + keyStoreType);
      CnCLogger.Log.info("Default KeyStore Type is: " + KeyStore.getDefaultType());
    }
    try
    {
      keyStore = KeyStore.getInstance(keyStoreType);
      // A null stream creates an empty store instead of reading one.
      keyStore.load(inputStream, passwordChars);
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException ioe)
        {
          CnCLogger.Log.error("problem closing input on load", ioe);
        }
      }
    }
    return keyStore;
  }

}
