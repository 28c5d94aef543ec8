/*
 * Builds key managers for a key store with the platform's default KeyManagerFactory algorithm,
 * keeping the factory's order. Each X509KeyManager is wrapped in a WrappingKeyManager and other
 * managers are left untouched. SslContextBuilder passes the result to SSLContext.init.
 */
package net.ralmero.keystore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

public class KeyManagers
{
  public final KeyManager[] keyManagers;

  public KeyManagers(KeyStore keyStore, String password) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException
  {
    // A null password string becomes a null char array rather than an empty one.
    this(keyStore, password == null ? null : password.toCharArray());
  }

  public KeyManagers(KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException
  {
    KeyManagerFactory keyFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyFact.init(keyStore, password);
    KeyManager[] kms = keyFact.getKeyManagers();
    int kmc = kms.length;
    // An empty manager list is reported as a missing algorithm, so callers never receive a
    // zero-length array.
    if (kmc == 0) throw new NoSuchAlgorithmException("no manager found");

    keyManagers = new KeyManager[kmc];
    for (int i = 0; i < kmc; i += 1)
    {
      KeyManager km = kms[i];
      if (km instanceof X509KeyManager)
      {
        km = new WrappingKeyManager((X509KeyManager) km, keyStore, password);
      }
      keyManagers[i] = km;
    }
  }

  public final KeyManager[] getKeyManagers()
  {
    return keyManagers;
  }
}
