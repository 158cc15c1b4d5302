// The setting that points the code's outside URLs at this machine: one HTTP server on 127.0.0.1
// serves the small replacements of the outside servers (see the other files here), and a URL
// stream handler sends every http or https URL whose host has a replacement to that server,
// path and query unchanged. Other hosts go where they would anyway. The start and the tests call
// install(); the code's URLs stay as written.
package replacement;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalServers {
    /**
     * The JVM's one host table, kept in the system properties: each Robolectric
     * sandbox loads this class anew, but the URL stream handler can be set only once.
     */
    private static final String SHARED = "replacement.LocalServers";
    private static Map<String, HttpHandler> HOSTS;

    private LocalServers() {
    }

    /** Serves the host's requests from the handler from now on. */
    public static synchronized void serve(String host, HttpHandler handler) {
        install();
        HOSTS.put(host, handler);
    }

    /** Starts the local server and installs the URL stream handler, once for the JVM. */
    @SuppressWarnings("unchecked")
    public static void install() {
        synchronized (System.getProperties()) {
            Object shared = System.getProperties().get(SHARED);
            if (shared == null) {
                shared = start();
                System.getProperties().put(SHARED, shared);
            }
            HOSTS = (Map<String, HttpHandler>) shared;
        }
    }

    private static Map<String, HttpHandler> start() {
        final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
        final HttpServer server;
        final URL httpBase;
        final URL httpsBase;
        try {
            httpBase = new URL("http://127.0.0.1/");
            httpsBase = new URL("https://127.0.0.1/");
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("X-Original-Host");
            HttpHandler handler = host == null ? null : hosts.get(host);
            if (handler == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            handler.handle(exchange);
        });
        server.start();
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                final URL base = "http".equals(protocol) ? httpBase : httpsBase;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return openConnection(url, null);
                    }

                    @Override
                    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                        if (!hosts.containsKey(url.getHost())) {
                            URL direct = new URL(base, url.toExternalForm());
                            return proxy == null ? direct.openConnection() : direct.openConnection(proxy);
                        }
                        URL local = new URL(httpBase, "http://127.0.0.1:" + server.getAddress().getPort() + url.getFile());
                        URLConnection connection = local.openConnection(Proxy.NO_PROXY);
                        connection.setRequestProperty("X-Original-Host", url.getHost());
                        return connection;
                    }
                };
            });
        } catch (Error e) {
            // Another part of this JVM set a factory first: nothing can be pointed here.
            throw new IllegalStateException("a URL stream handler factory is already set", e);
        }
        return hosts;
    }
}
