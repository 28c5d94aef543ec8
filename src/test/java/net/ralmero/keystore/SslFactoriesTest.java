package net.ralmero.keystore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's socket factory trusts the certificates of the "trust" store in its folder on top of
 * the platform's; with no such store it trusts the platform alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SslFactoriesTest {

    private static final char[] SERVER_PASSWORD = "testpass".toCharArray();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KeyStore server;
    private SSLServerSocket serverSocket;
    private Thread acceptor;

    @Before
    public void startServer() throws Exception {
        server = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("server.p12")) {
            server.load(in, SERVER_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(server, SERVER_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                    socket.startHandshake();
                } catch (Exception ignored) {
                    // a refused handshake or the closed server socket
                }
            }
        });
        acceptor.start();
    }

    @After
    public void stopServer() throws Exception {
        serverSocket.close();
        acceptor.join(5000);
    }

    @Test
    public void trustStoreInTheFolderIsTrustedBesidesThePlatform() throws Exception {
        File root = folder.newFolder("ks");
        assertFalse(handshakes(new SslFactories(root.getPath(), "com.example.authority").getSocketFactory()));

        // certificates only, readable without a password, as the SDK opens its trust store
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("server", server.getCertificate("server"));
        try (FileOutputStream out = new FileOutputStream(new File(root, "trust"))) {
            trust.store(out, new char[0]);
        }
        assertTrue(handshakes(new SslFactories(root.getPath(), "com.example.authority").getSocketFactory()));
    }

    private boolean handshakes(SocketFactory factory) throws Exception {
        try (SSLSocket socket = (SSLSocket) factory.createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort())) {
            socket.startHandshake();
            return true;
        } catch (SSLException refused) {
            return false;
        }
    }
}
