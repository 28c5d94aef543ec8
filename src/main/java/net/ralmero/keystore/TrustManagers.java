/*
 * Builds trust managers from the platform's default anchors. When a custom trust store is given,
 * the first X509 manager built from it is placed as a fallback behind each default X509 manager
 * through CombinedTrustManager. Managers of other types are kept unwrapped, in the factory's
 * order.
 */
package net.ralmero.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagers
{
  public final TrustManager[] trustManagers;

  public TrustManagers(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException
  {
    TrustManagerFactory trustFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustFact.init((KeyStore)null);
    TrustManager[] tms = trustFact.getTrustManagers();
    int tmc = tms.length;
    // An empty default list is reported as a missing algorithm.
    if (tmc == 0) throw new NoSuchAlgorithmException("no trust manager found");

    X509TrustManager customTm = null;

    if (trustStore != null) {
      trustFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustFact.init(trustStore);
      TrustManager[] customTms = trustFact.getTrustManagers();
      // Only the first X509TrustManager from the custom store is kept. With a null store, customTm
      // stays null and each combined manager behaves like the default one alone.
      for (int i = 0; i < customTms.length; ++i) {
        if (customTms[i] instanceof X509TrustManager) {
          customTm = (X509TrustManager)customTms[i];
          break;
        }
      }
    }
    
    trustManagers = new TrustManager[tmc];
    for (int i = 0; i < tmc; i++)
    {
      TrustManager tm = tms[i];
      if (tm instanceof X509TrustManager)
      {
        tm = new CombinedTrustManager((X509TrustManager) tm, customTm);
      }
      trustManagers[i] = tm;
    }
  }

  public final TrustManager[] getTrustManagers()
  {
    return trustManagers;
  }

}
