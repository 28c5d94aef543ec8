/*
 * Chains two X509 trust managers so that a certificate chain rejected by the primary gets a second
 * check from the fallback. Both check methods try the primary first. When it throws
 * CertificateException, they hand the same chain and auth type to the fallback, whose outcome then
 * stands. With no fallback, the primary's exception is rethrown. The accepted-issuer list merges
 * both managers' arrays.
 */
package net.ralmero.keystore;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CombinedTrustManager implements X509TrustManager
{

  public final X509TrustManager primary;
  /**
   * May be null; every method then behaves exactly like primary alone.
   */
  public final X509TrustManager fallback;

  public CombinedTrustManager(X509TrustManager primary, X509TrustManager fallback) throws NoSuchAlgorithmException, KeyStoreException
  {
    this.primary = primary;
    this.fallback = fallback;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
  {
    try
    {
      primary.checkClientTrusted(x509Certificates, authType);
    }
    catch (CertificateException ce)
    {
      if (fallback != null)
      {
        // A chain passes if either manager accepts it; an exception thrown here replaces the
        // primary's one.
        fallback.checkClientTrusted(x509Certificates, authType);
      }
      else
      {
        throw ce;
      }
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
  {
    try
    {
      primary.checkServerTrusted(x509Certificates, authType);
    }
    catch (CertificateException ce)
    {
      if (fallback != null)
      {
        fallback.checkServerTrusted(x509Certificates, authType);
      }
      else
      {
        throw ce;
      }
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    X509Certificate[] p = primary.getAcceptedIssuers();
    if (fallback != null)
    {
      X509Certificate[] f = fallback.getAcceptedIssuers();
      // Null arrays count as zero length. Example: fallback returns 2 issuers and primary 3, so
      // tot is 5, with fallback entries at indices 0 and 1 and primary ones at 2 to 4.
      int tot = (f != null ? f.length : 0) + (p != null ? p.length : 0);
      X509Certificate[] res;
      if (tot > 0)
      {
        res = new X509Certificate[tot];
        int n = 0;
        if (f != null)
        {
          for (int i = 0; i < f.length; i += 1)
          {
            res[n++] = f[i];
          }
        }
        if (p != null)
        {
          for (int i = 0; i < p.length; i += 1)
          {
            res[n++] = p[i];
          }
        }
      }
      else
      {
        // When both sides are empty or null, the primary's array is returned as is, which may be
        // null.
        res = p;
      }
      return res;
    }
    else
    {
      return p;
    }
  }
}
