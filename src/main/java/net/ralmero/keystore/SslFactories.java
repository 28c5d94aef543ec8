/*
 * Creates one KeyStoreManager for a directory and authority and forwards socket-factory and
 * trust-factory requests to it. Each getSocketFactory call builds a new factory from the stores
 * current at that moment.
 */
package net.ralmero.keystore;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.SocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslFactories
{
  public final KeyStoreManager keyStoreManager;

  public SslFactories(String rootPath, String authority) throws KeyStoreException
  {
    keyStoreManager = KeyStoreManager.create(rootPath, authority);
  }

  public SocketFactory getSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, IOException
  {
    return keyStoreManager.createSocketFactory();
  }

  public TrustManagerFactory getTrustManagerFactory()
  {
    return keyStoreManager.getTrustManagerFactory();
  }
}
