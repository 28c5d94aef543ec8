/*
 * Wraps another SSLSocketFactory and restricts the TLS versions each new socket enables. Every
 * createSocket override first delegates, then passes the socket through enforceProtocols before
 * returning it. Cipher-suite queries go straight to the delegate. KeyStoreManager uses it on API
 * levels 16 to 21.
 */
package net.ralmero.keystore;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsEnforcingSocketFactory extends SSLSocketFactory
{
  /**
   * This array's order sets the order of the enabled-protocol array produced by
   * supportedModernProtocols.
   */
  public static final String[] modernProtocols = { "TLSv1.1", "TLSv1.2" };
  public static final String[] legacyProtocols = { "TLSv1" };

  public final SSLSocketFactory delegate;

  public TlsEnforcingSocketFactory(SSLSocketFactory delegate)
  {
    this.delegate = delegate;
  }

  /**
   * Non-SSL sockets are returned untouched. From API 16, a socket reporting TLSv1.1 or TLSv1.2
   * support gets exactly those of the two it supports enabled; every other SSL socket is limited to TLSv1.
   */
  public final Socket enforceProtocols(Socket socket)
  {
    if (socket instanceof SSLSocket)
    {
      SSLSocket sslSocket = (SSLSocket) socket;
      if (Build.VERSION.SDK_INT >= 16 && sslSocket != null && supportsModernTls(sslSocket))
      {
        sslSocket.setEnabledProtocols(supportedModernProtocols(sslSocket));
      }
      else
      {
        sslSocket.setEnabledProtocols(legacyProtocols);
      }
    }
    return socket;
  }

  /**
   * True as soon as either TLSv1.1 or TLSv1.2 appears among the socket's supported protocols; the
   * string match is exact and case-sensitive.
   */
  public final boolean supportsModernTls(SSLSocket sslSocket)
  {
    String[] supportedProtocols = sslSocket.getSupportedProtocols();
    for (String protocol : supportedProtocols)
    {
      if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2"))
        return true;
    }

    return false;
  }

  /**
   * Keeps the entries of modernProtocols that the socket supports, in that order. Example:
   * supported TLSv1 and TLSv1.2 gives just TLSv1.2, while supported TLSv1.1 and TLSv1.2 gives
   * both. It is only called after supportsModernTls returned true, so the result is never empty.
   */
  private String[] supportedModernProtocols(SSLSocket sslSocket)
  {
    List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
    List<String> enabled = new ArrayList<String>();
    for (String protocol : modernProtocols)
    {
      if (supported.contains(protocol))
        enabled.add(protocol);
    }
    return enabled.toArray(new String[enabled.size()]);
  }

  @Override
  final public Socket createSocket(String host, int port) throws IOException
  {
    Socket socket = delegate.createSocket(host, port);
    return enforceProtocols(socket);
  }

  @Override
  final public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
  {
    Socket socket = delegate.createSocket(host, port, localHost, localPort);
    return enforceProtocols(socket);
  }

  @Override
  final public Socket createSocket(InetAddress host, int port) throws IOException
  {
    Socket socket = delegate.createSocket(host, port);
    return enforceProtocols(socket);
  }

  @Override
  final public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
  {
    Socket socket = delegate.createSocket(address, port, localAddress, localPort);
    return enforceProtocols(socket);
  }

  @Override
  final public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
  {
    // This layered form wraps an already connected socket, and the result is restricted the same
    // way as the others.
    Socket socket = delegate.createSocket(s, host, port, autoClose);
    return enforceProtocols(socket);
  }

  @Override
  final public String[] getDefaultCipherSuites()
  {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  final public String[] getSupportedCipherSuites()
  {
    return delegate.getSupportedCipherSuites();
  }
}
