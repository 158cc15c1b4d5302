// Stand-in for the preset share service behind http://share.example/zodiacshare/, which can't be
// reached from here. A GET of /zodiacshare/?p=<preset> keeps the preset and answers JSON whose
// "id" is a short link, http://share.example/zodiacshare/s/<n>; the same preset gets the same
// link. A GET of the short link answers 302 with the long link, ?p=<preset>, as it was given.
// install() registers it with LocalServers, which points the host at this machine.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ShareReplacement {
    public static final String HOST = "share.example";
    private static final String BASE = "http://" + HOST + "/zodiacshare/";
    private static final List<String> sPresets = new ArrayList<>();

    private ShareReplacement() {
    }

    public static void install() {
        LocalServers.serve(HOST, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                if (path.startsWith("/zodiacshare/s/")) {
                    String preset = preset(path.substring("/zodiacshare/s/".length()));
                    if (preset == null) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.getResponseHeaders().set("Location", BASE + "?p=" + preset);
                        exchange.sendResponseHeaders(302, -1);
                    }
                    exchange.close();
                    return;
                }
                if (!path.equals("/zodiacshare/") || query == null || !query.startsWith("p=")) {
                    exchange.sendResponseHeaders(400, -1);
                    exchange.close();
                    return;
                }
                byte[] body = ("{\"id\":\"" + BASE + "s/" + keep(query.substring(2)) + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    private static synchronized int keep(String preset) {
        int n = sPresets.indexOf(preset);
        if (n < 0) {
            sPresets.add(preset);
            n = sPresets.size() - 1;
        }
        return n;
    }

    private static synchronized String preset(String n) {
        try {
            return sPresets.get(Integer.parseInt(n));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }
}
