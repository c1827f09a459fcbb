/*
 * Stand-in for the two YouTube Data API v3 calls the app makes (YouTubeSearch: search.list and
 * videos.list), because Google can't be reached here. It is a small local HTTP server that searches
 * a made-up catalogue (catalogue.json, beside this class on the class path) for real: an item matches
 * when every word of q occurs in its title or description. It pages the matches with opaque
 * nextPageToken/pageToken values, answers view counts and durations for video ids, and serves a
 * plain one-colour PNG for each video's default thumbnail (/thumbnails/<videoId>.png).
 * The key parameter is accepted and not checked; fields is ignored.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class YouTubeApiServer {

    private static final String TOKEN_PREFIX = "QZ";
    private static final int THUMB_WIDTH = 120;
    private static final int THUMB_HEIGHT = 90;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<JSONObject> catalogue;
    private final Map<String, JSONObject> byId = new HashMap<String, JSONObject>();

    private YouTubeApiServer(HttpServer server, ExecutorService executor, List<JSONObject> catalogue) {
        this.server = server;
        this.executor = executor;
        this.catalogue = catalogue;
        for (JSONObject video : catalogue) {
            byId.put(video.optString("id"), video);
        }
    }

    public static YouTubeApiServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "youtube-standin");
                thread.setDaemon(true);
                return thread;
            });
            final YouTubeApiServer self = new YouTubeApiServer(http, executor, loadCatalogue());
            http.createContext("/", exchange -> {
                try {
                    self.handle(exchange);
                } catch (RuntimeException | JSONException e) {
                    self.sendError(exchange, 500, String.valueOf(e));
                } finally {
                    exchange.close();
                }
            });
            http.setExecutor(executor);
            http.start();
            return self;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("YouTube stand-in failed to start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        YouTubeApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println(server.url());
        Thread.sleep(Long.MAX_VALUE);
    }

    private static List<JSONObject> loadCatalogue() throws IOException, JSONException {
        InputStream in = YouTubeApiServer.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            throw new IOException("catalogue.json is not on the class path beside YouTubeApiServer");
        }
        try {
            JSONArray array = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            List<JSONObject> videos = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                videos.add(array.getJSONObject(i));
            }
            return videos;
        } finally {
            in.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/youtube/v3/search")) {
            search(exchange, query(exchange));
        } else if (path.equals("/youtube/v3/videos")) {
            videos(exchange, query(exchange));
        } else if (path.startsWith("/thumbnails/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", thumbnail(path.substring(12, path.length() - 4)));
        } else {
            sendError(exchange, 404, "Not found");
        }
    }

    private void search(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        // maxResults is taken with no range check, so any integer is accepted, while the real API
        // allows only 0 to 50 and answers 400 otherwise.
        int maxResults = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 5;
        int offset = 0;
        String pageToken = query.get("pageToken");
        if (pageToken != null && !pageToken.isEmpty()) {
            offset = decodeToken(pageToken);
            if (offset < 0) {
                sendError(exchange, 400, "Invalid page token");
                return;
            }
        }

        // An empty or absent q gives no items in this stub, unlike the real search.list, where q
        // is optional and a search without it still returns results.
        List<String> words = words(query.get("q"));
        List<JSONObject> matches = new ArrayList<JSONObject>();
        if (!words.isEmpty()) {
            for (JSONObject video : catalogue) {
                Set<String> text = new HashSet<String>(
                        words(video.optString("title") + " " + video.optString("description")));
                if (text.containsAll(words)) {
                    matches.add(video);
                }
            }
        }

        JSONArray items = new JSONArray();
        int end = Math.min(matches.size(), offset + maxResults);
        for (int i = offset; i < end; i++) {
            JSONObject video = matches.get(i);
            String id = video.getString("id");
            JSONObject thumbnail = new JSONObject().put("url", url() + "thumbnails/" + id + ".png")
                    .put("width", THUMB_WIDTH).put("height", THUMB_HEIGHT);
            // Only videos are returned, and each snippet holds just title, description and a
            // default thumbnail; the real API can also return channels and playlists unless
            // type=video is set, and its snippets add channel and publish-time fields and larger
            // thumbnails.
            items.put(new JSONObject()
                    .put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", id))
                    .put("snippet", new JSONObject()
                            .put("title", video.optString("title"))
                            .put("description", video.optString("description"))
                            .put("thumbnails", new JSONObject().put("default", thumbnail))));
        }
        JSONObject response = new JSONObject().put("kind", "youtube#searchListResponse");
        // Only nextPageToken is ever set here; the real API also gives prevPageToken on pages
        // after the first.
        if (end < matches.size()) {
            response.put("nextPageToken", encodeToken(end));
        }
        response.put("pageInfo", new JSONObject()
                .put("totalResults", matches.size()).put("resultsPerPage", maxResults));
        response.put("items", items);
        sendJson(exchange, 200, response);
    }

    private void videos(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // The part parameter is ignored, so every video always gets statistics and contentDetails
        // holding only viewCount and duration; the real videos.list requires part and returns just
        // the parts it names.
        String ids = query.get("id");
        if (ids != null) {
            for (String id : ids.split(",")) {
                JSONObject video = byId.get(id.trim());
                if (video == null) {
                    continue;
                }
                items.put(new JSONObject()
                        .put("kind", "youtube#video")
                        .put("id", video.getString("id"))
                        .put("statistics", new JSONObject()
                                .put("viewCount", String.valueOf(video.getLong("viewCount"))))
                        .put("contentDetails", new JSONObject()
                                .put("duration", video.optString("duration"))));
            }
        }
        sendJson(exchange, 200, new JSONObject()
                .put("kind", "youtube#videoListResponse")
                .put("pageInfo", new JSONObject()
                        .put("totalResults", items.length()).put("resultsPerPage", items.length()))
                .put("items", items));
    }

    /** Lower-cased words of a text, split on anything that is not a letter or a digit. */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        if (text != null) {
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    private static String encodeToken(int offset) {
        return TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /** The offset a token of ours stands for, or -1 for a token we never issued. */
    private static int decodeToken(String token) {
        if (!token.startsWith(TOKEN_PREFIX)) {
            return -1;
        }
        try {
            String plain = new String(Base64.getUrlDecoder().decode(token.substring(TOKEN_PREFIX.length())),
                    StandardCharsets.UTF_8);
            return plain.matches("offset:\\d{1,6}") ? Integer.parseInt(plain.substring(7)) : -1;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /** A solid-colour PNG whose colour comes from the video id. */
    private static byte[] thumbnail(String id) throws IOException {
        int hash = id.hashCode();
        int rgb = (0x40 + ((hash >>> 16) & 0xFF) / 2) << 16
                | (0x40 + ((hash >>> 8) & 0xFF) / 2) << 8
                | (0x40 + (hash & 0xFF) / 2);
        BufferedImage image = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[THUMB_WIDTH * THUMB_HEIGHT];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, THUMB_WIDTH, THUMB_HEIGHT, pixels, 0, THUMB_WIDTH);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            }
        }
        return params;
    }

    private void sendError(HttpExchange exchange, int code, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject()
                            .put("domain", "youtube.standin").put("reason", code == 400 ? "badRequest"
                                    : code == 404 ? "notFound" : "backendError")
                            .put("message", message)));
            sendJson(exchange, code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            send(exchange, code, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
