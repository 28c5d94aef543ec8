/*
 * Implements X509KeyManager by forwarding each alias, certificate-chain and private-key call
 * unchanged to the wrapped manager, so it selects exactly the keys the delegate would. Of the
 * constructor arguments only the delegate is kept; the key store and password are not stored.
 */
package net.ralmero.keystore;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class WrappingKeyManager implements X509KeyManager
{

  /**
   * Set once in the constructor and read by every method, so it must be non-null for any call to
   * succeed.
   */
  public final X509KeyManager delegate;

  public WrappingKeyManager(X509KeyManager delegate, KeyStore keyStore, char[] password) throws NoSuchAlgorithmException, CertificateException, IOException
  {
    this.delegate = delegate;
  }

  @Override
  public String chooseClientAlias(String[] keyAuthTypes, Principal[] issuers, Socket socket)
  {
    return delegate.chooseClientAlias(keyAuthTypes, issuers, socket);
  }

  @Override
  public String chooseServerAlias(String keyAuthTypes, Principal[] issuers, Socket socket)
  {
    return delegate.chooseServerAlias(keyAuthTypes, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias)
  {
    return delegate.getCertificateChain(alias);
  }

  @Override
  public String[] getClientAliases(String s, Principal[] principals)
  {
    return delegate.getClientAliases(s, principals);
  }

  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    return delegate.getPrivateKey(alias);
  }

  @Override
  public String[] getServerAliases(String s, Principal[] principals)
  {
    return delegate.getServerAliases(s, principals);
  }
}
