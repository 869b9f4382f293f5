/*
 * Starts an HTTPS server on the loopback address, port 443, that sends every path to one handler.
 * The TLS context is built once per JVM: keytool writes a short-lived self-signed RSA key pair
 * into a per-process PKCS12 file, and that one store supplies both the server's key and the trust
 * for clients. The context also becomes the default socket factory for HttpsURLConnection, so
 * client code in the same JVM accepts this server. The first start pays for key generation, and
 * later starts reuse the cached context.
 */
package ir.lanmero.app;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1:443 for the code's host names, which the test JVM's hosts file
 * points here; its certificate, made by the JDK's keytool, is the one the JVM trusts.
 */
final class LocalHttpsServer {
    /**
     * Cached by ssl() after the first build and read and written only under that method's class
     * lock.
     */
    private static SSLContext ssl;

    static HttpsServer start(HttpHandler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.createContext("/", handler);
        // A cached pool lets requests run in parallel rather than one at a time on the server's
        // dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static synchronized SSLContext ssl() throws Exception {
        // Later calls reuse the context, so keytool runs at most once per JVM.
        if (ssl != null) return ssl;
        // The pid in the name keeps test JVMs running side by side from sharing a store, and the
        // delete clears a leftover file, since keytool refuses to add an alias that already
        // exists.
        File store = new File(System.getProperty("java.io.tmpdir"), "lanmero-test-" + ProcessHandle.current().pid() + ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "local", "-dname", "CN=local", "-validity", "2",
                "-ext", "SAN=dns:app.example,dns:www.app.example,dns:portal.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit means no usable store exists, so loading it below would fail less
        // clearly.
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store makes the self-signed certificate acceptable to clients that use
        // this context.
        trust.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This makes HttpsURLConnection calls from the code under test trust the local server
        // without any change to that code.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return ssl;
    }
}
