/*
 * Builds a TLS SSLContext at construction from a client key store, its password and a trust store,
 * and hands out that context's socket factory. Key managers come from KeyManagers and trust
 * managers from TrustManagers, so platform trust anchors are always consulted before the given
 * trust store. Every failure during setup surfaces as an IOException carrying only the original
 * message.
 */
package net.ralmero.keystore;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SslContextBuilder
{
  public SSLContext sslContext = null;
  public KeyStore clientKeyStore = null;
  public String keyStorePassword = null;
  public KeyStore trustKeyStore = null;

  /**
   * All inputs stay null, giving no client key material and platform trust only.
   */
  public SslContextBuilder() throws IOException
  {
    this.sslContext = createSslContext();
  }

  public SslContextBuilder(KeyStore clientKeyStore, String keyStorePassword, KeyStore trustKeyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, IOException
  {
    this.clientKeyStore = clientKeyStore;
    this.keyStorePassword = keyStorePassword;
    this.trustKeyStore = trustKeyStore;

    this.sslContext = createSslContext();
  }

  public SSLSocketFactory getSocketFactory()
  {
    return this.sslContext.getSocketFactory();
  }

  public final SSLContext createSslContext() throws IOException
  {
    try
    {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      KeyManagers keyManagers = new KeyManagers(this.clientKeyStore, this.keyStorePassword);
      TrustManagers trustManagers = new TrustManagers(this.trustKeyStore);
      // A null SecureRandom lets the context use its default randomness source.
      sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
      return sslContext;
    }
    catch (Exception e)
    {
      if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
      {
        CnCLogger.Log.debug("This exception was caught and handled.  Throwing new IOException.", e);
      }
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    // Every SslContextBuilder equals every other one regardless of stores or password, and
    // hashCode returns the same value for all of them, consistent with that.
    return obj != null && obj.getClass().equals(SslContextBuilder.class);
  }

  @Override
  public int hashCode()
  {
    return SslContextBuilder.class.hashCode();
  }
}
