/*
 * Stand-in for the outside video ad service of app.*, which can't be had here: a small working server on
 * this machine's loopback (see StubServer). It answers a native video ad for a spot id and api key listed
 * in data/video-ads.tsv, with its video from data/, and an error answer otherwise.
 * Start by hand: java -cp target/classes stubserver.VideoAdServer [port] (from the project root).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

public class VideoAdServer extends StubServer {
    public static final int DEFAULT_PORT = 18631;

    public VideoAdServer(int port, File dataDir) throws IOException {
        super(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        new VideoAdServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, new File("stubs/stubserver/data"));
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        if (request.path.startsWith("/videos/")) {
            sendFile(exchange, request.path.substring("/videos/".length()), "video/mp4");
        } else if (request.path.equals("/nativevideo/ad")) {
            for (String[] ad : readRows("video-ads.tsv")) {
                if (ad[0].equals(request.query.get("spot_id"))) {
                    if (!ad[1].equals(request.query.get("api_key"))) {
                        sendJson(exchange, 401, "{\"error\": \"invalid api key\"}");
                    } else {
                        sendJson(exchange, 200, "{\"spot_id\": " + ad[0] + ", \"video_url\": "
                                + quote(baseUrl() + "/videos/" + ad[2]) + ", \"click_url\": " + quote(ad[3]) + "}");
                    }
                    return;
                }
            }
            sendJson(exchange, 404, "{\"error\": \"unknown spot " + request.query.get("spot_id") + "\"}");
        } else {
            sendJson(exchange, 404, "{\"error\": \"not found\"}");
        }
    }
}
