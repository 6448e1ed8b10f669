/*
 * Stand-in for the omotenashi measurement API, which can't be had here: a small working server on this
 * machine's loopback (see StubServer). It gives install ids, keeps the measurements it receives, answers
 * ads from data/omotenashi-ads.tsv with their images from data/, and measures an ad by its link.
 * Start by hand: java -cp target/classes stubserver.OmotenashiApiServer [port] (from the project root).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class OmotenashiApiServer extends StubServer {
    public static final int DEFAULT_PORT = 18630;
    private final Map<String, String> installIds = new HashMap<>();
    private int stored = 0;

    public OmotenashiApiServer(int port, File dataDir) throws IOException {
        super(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        new OmotenashiApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, new File("stubs/stubserver/data"));
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        if (request.method.equals("GET") && request.path.startsWith("/images/")) {
            sendFile(exchange, request.path.substring("/images/".length()), "image/png");
            return;
        }
        switch (request.path) {
            case "/Install":
                sendJson(exchange, 200, "{\"INSTALL_ID\": " + quote(installId(request.form.get("APP_VIEWER_ID"))) + "}");
                break;
            case "/Session":
            case "/MeasurementEvent":
            case "/MeasurementLTV":
                StringJoiner form = new StringJoiner(", ", "{", "}");
                request.form.forEach((key, value) -> form.add(quote(key) + ": " + quote(value)));
                synchronized (this) {
                    stored++;
                    sendJson(exchange, 200, "{\"stored\": " + stored + ", \"endpoint\": " + quote(request.path)
                            + ", \"install_id\": " + quote(String.valueOf(request.headers.get("Install-id")))
                            + ", \"form\": " + form + "}");
                }
                break;
            case "/Ad":
                StringJoiner ads = new StringJoiner(", ", "[", "]");
                for (String[] ad : readRows("omotenashi-ads.tsv")) {
                    if (ad[0].equals(request.form.get("AD_TYPE"))) {
                        ads.add("{\"id\": " + ad[1] + ", \"image_url\": " + quote(baseUrl() + "/images/" + ad[2])
                                + (ad[3].isEmpty() ? "" : ", \"priority\": " + ad[3]) + "}");
                    }
                }
                sendJson(exchange, 200, ads.toString());
                break;
            case "/MeasurementAd":
                for (String[] ad : readRows("omotenashi-ads.tsv")) {
                    if (ad[1].equals(request.form.get("AD_ID"))) {
                        sendJson(exchange, 200, "{\"redirect\": " + quote(ad[4]) + "}");
                        return;
                    }
                }
                sendJson(exchange, 404, "{\"error\": \"no ad " + request.form.get("AD_ID") + "\"}");
                break;
            default:
                sendJson(exchange, 404, "{\"error\": \"not found\"}");
        }
    }

    /** A new install id, or the one already given to the same viewer. */
    private synchronized String installId(String appViewerId) {
        String key = appViewerId == null ? "" : appViewerId;
        return installIds.computeIfAbsent(key, k -> String.format("install-%06d", installIds.size() + 1));
    }
}
