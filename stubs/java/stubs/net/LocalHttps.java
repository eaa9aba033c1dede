package stubs.net;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Plumbing for the stand-ins of outside https services (the EPG hosts, the speech service): one
 * HTTPS server on port 443 of a loopback address of this machine, with the certificate of
 * stubs/tls/stand-ins.p12. The JVM is started with -Djdk.net.hosts.file pointing at a file that
 * this class writes (the served host names and localhost, all on that address) and with that
 * certificate as its trust store (-Djavax.net.ssl.trustStore), so the app's own https URLs reach
 * the stand-ins unchanged. Each JVM takes its own loopback address, so runs side by side don't
 * clash.
 */
public final class LocalHttps {

    private static final String PASSWORD = "stand-in";
    private static final Set<String> HOSTS = new LinkedHashSet<>();
    private static HttpsServer server;
    private static String address;

    private LocalHttps() {
    }

    /** Serves path (a prefix) under the given host names. */
    public static synchronized void serve(String path, HttpHandler handler, String... hosts) {
        try {
            if (server == null) start();
            server.createContext(path, handler);
            for (String host : hosts) HOSTS.add(host);
            writeHosts();
        } catch (Exception e) {
            throw new IllegalStateException("HTTPS stand-in failed to start", e);
        }
    }

    private static void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            String candidate = "127.0." + random.nextInt(250) + "." + (2 + random.nextInt(250));
            try {
                server = HttpsServer.create(new InetSocketAddress(
                        InetAddress.getByAddress(toBytes(candidate)), 443), 0);
                address = candidate;
                break;
            } catch (BindException taken) {
                if (attempt > 20) throw taken;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "https-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static byte[] toBytes(String ip) {
        String[] parts = ip.split("\\.");
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) out[i] = (byte) Integer.parseInt(parts[i]);
        return out;
    }

    private static void writeHosts() {
        StringBuilder text = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : HOSTS) text.append(address).append(' ').append(host).append('\n');
        try {
            Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")),
                    text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
