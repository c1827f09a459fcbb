/*
 * Stand-in for the app's own server (https://api.example/partyplayer/api/v1/*.php), which can't be had.
 * Written from the app's callers only. It keeps, in memory: accounts with login tokens, one player per
 * user, favorite players, sessions with their song queue, votes, FCM ids and profile changes; and it
 * publishes the app's live messages (SONG_CHANGED, SONG_ADDED, VOTE_ADDED, NEW_SESSION_CREATED) as
 * Base64 JSON to each player's RabbitMQ fanout exchange (see ApiMq). Purchases are always refused.
 * Requests: form POST with `token` and `data` (Base64 of the JSON body); answers: the Base64 of the
 * JSON {"result":"1"|"0","data":...}. Times are seconds; ids count up from 1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    static final int QUEUED = 0, CURRENT = 1, PLAYED = 2, PAGE = 10;

    static final class User {
        int id, playerId;
        String name, email, password, fcmId = "";
        final Map<Integer, Integer> favorites = new LinkedHashMap<>(); // player id -> favorite id
    }

    static final class Player {
        int id, ownerId, sessionId, lastSignal, availableNewSession = 3;
        String name, description = "", image = "";
    }

    static final class Session {
        int id, playerId, begin, end, votes, currentEntry;
        String name;
        final Set<Integer> visitors = new HashSet<>();
        final List<Entry> entries = new ArrayList<>();
    }

    static final class Entry {
        int id, sessionId, songId, begin, votes, state;
        final Map<Integer, Integer> voters = new HashMap<>(); // user id -> vote id
    }

    static final class Song {
        int id, length;
        String title, youtubeId, thumbnail;
    }

    static final class Vote {
        int id, userId, entryId;
    }

    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Player> players = new HashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, Entry> entries = new HashMap<>();
    private final Map<Integer, Song> songs = new HashMap<>();
    private final Map<String, Song> songsByVideo = new HashMap<>();
    private final List<Vote> votes = new ArrayList<>();
    private int nextUser = 1, nextPlayer = 1, nextSession = 1, nextEntry = 1, nextVote = 1, nextFavorite = 1, nextSong = 1;

    private final SecureRandom random = new SecureRandom();
    // RabbitMQ names start with this server's own prefix, so servers never share queues
    private final String mqPrefix = "standin" + Integer.toHexString(random.nextInt(0x1000000)) + "_";
    private final ApiMq mq = new ApiMq(System.getProperty("mq.host", "127.0.0.1"));
    private HttpServer http;
    private ExecutorService pool;

    private ApiServer() { }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) {
        ApiServer server = new ApiServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>/": the app posts to url() + "login.php" and so on. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (this) { mq.close(); }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()) + "&" + (query == null ? "" : query));
            synchronized (this) {
                answer = dispatch(endpoint, form.get("token"), decodeData(form.get("data")));
            }
            if (answer == null) {
                status = 404;
                answer = fail("DATA_UNKNOWN_ENDPOINT");
            }
        } catch (Exception e) {
            ApiMq.log("error: " + e);
            status = 500;
            answer = fail("DATA_SERVER_ERROR");
        }
        // the app Base64-decodes every answer before it reads the JSON (RijndaelCrypt.decrypt)
        byte[] body = Base64.getEncoder().encode(answer.toString().getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!form.containsKey(key)) form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** The JSON object whose Base64 the field holds; null if unreadable. */
    static JSONObject decodeData(String data) {
        if (data == null) return null;
        try {
            return new JSONObject(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject ok(Object data) { return answer("1", data); }

    static JSONObject fail(Object data) { return answer("0", data); }

    private static JSONObject answer(String result, Object data) {
        try {
            return new JSONObject().put("result", result).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ----------------------------------------------------------------------------------- endpoints

    private JSONObject dispatch(String endpoint, String token, JSONObject d) throws Exception {
        if (endpoint.equals("registration.php")) return d == null ? fail("DATA_INVALID_DATA") : registration(d);
        if (endpoint.equals("login.php")) return d == null ? fail("DATA_INVALID_DATA") : login(d);
        Integer userId = token == null ? null : tokens.get(token);
        User u = userId == null ? null : users.get(userId);
        boolean known = ENDPOINTS.contains(endpoint);
        if (known && u == null) return fail("DATA_INVALID_TOKEN");
        if (known && d == null) return fail("DATA_INVALID_DATA");
        switch (endpoint) {
            case "fcm.php": u.fcmId = str(d, "fcm_id"); return ok("OK");
            case "players.php": return listPlayers(u, allPlayers(), str(d, "ids"));
            case "favorite_players.php": return listPlayers(u, favoritePlayers(u), str(d, "ids"));
            case "player_save_favorite.php": return saveFavorite(u, d);
            case "player_current_song.php": return currentSong(u, d);
            case "player_save_new_session.php": return newSession(u, d);
            case "player_save_vote.php": return vote(u, d);
            case "get_next_song_and_send_mq_message.php": return nextSong(u, d);
            case "player_next_songs.php": return nextSongs(u, d);
            case "player_previous_songs.php": return previousSongs(u, d);
            case "player_favorite_songs.php": return favoriteSongs(u, d);
            case "notification_init_information.php": return notificationInit(u, d);
            case "queue_bind_to_exchange.php": return queueBind(u, d);
            case "profile_save_default_data.php": return saveProfile(u, str(d, "username").trim(), null);
            case "profile_save_password.php": return saveProfile(u, null, str(d, "password"));
            case "profile_save_purchase.php": return fail("DATA_PURCHASE__INVALID");
            default: return null;
        }
    }

    private static final Set<String> ENDPOINTS = new HashSet<>(java.util.Arrays.asList("fcm.php", "players.php",
            "favorite_players.php", "player_save_favorite.php", "player_current_song.php", "player_save_new_session.php",
            "player_save_vote.php", "get_next_song_and_send_mq_message.php", "player_next_songs.php",
            "player_previous_songs.php", "player_favorite_songs.php", "notification_init_information.php",
            "queue_bind_to_exchange.php", "profile_save_default_data.php", "profile_save_password.php",
            "profile_save_purchase.php"));

    private JSONObject registration(JSONObject d) throws Exception {
        String name = str(d, "name").trim(), email = str(d, "email").trim(), password = str(d, "password");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return fail("DATA_INVALID_DATA");
        if (userByEmail(email) != null) return fail("DATA_REGISTRATION__EMAIL_EXISTS");
        User u = new User();
        u.id = nextUser++;
        u.name = name;
        u.email = email;
        u.password = password;
        users.put(u.id, u);
        Player p = new Player();
        p.id = nextPlayer++;
        p.ownerId = u.id;
        p.name = name;
        players.put(p.id, p);
        u.playerId = p.id;
        return ok(userJson(u));
    }

    private JSONObject login(JSONObject d) throws Exception {
        User u = userByEmail(str(d, "email").trim());
        if (u == null || !u.password.equals(str(d, "password"))) return fail("DATA_LOGIN__INVALID");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), u.id);
        mq.declareQueue(clientQueue(u));
        mq.declareExchange(exchange(u.playerId));
        return ok(userJson(u).put("token", token.toString()).put("mq_address", mq.host)
                .put("mq_username", "guest").put("mq_password", "guest")
                .put("mq_exchange_for_player", exchange(u.playerId))
                .put("mq_queue_for_player", mqPrefix + "player_queue_" + u.playerId)
                .put("mq_queue_for_client", clientQueue(u)));
    }

    private JSONObject listPlayers(User u, List<Player> list, String ids) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (Player p : list) items.add(playerJson(p, u));
        return page(items, "player_id", ids);
    }

    private JSONObject saveFavorite(User u, JSONObject d) throws Exception {
        Player p = players.get(num(d, "player_id"));
        if (p == null) return fail("DATA_INVALID_PLAYER_ID");
        if (num(d, "favorite") == 1) {
            if (!u.favorites.containsKey(p.id)) u.favorites.put(p.id, nextFavorite++);
        } else {
            u.favorites.remove(p.id);
        }
        return ok("OK");
    }

    private JSONObject currentSong(User u, JSONObject d) throws Exception {
        Player p = players.get(num(d, "player_id"));
        if (p == null) return fail("DATA_INVALID_PLAYER_ID");
        Session s = sessions.get(p.sessionId);
        if (s != null) s.visitors.add(u.id);
        Entry e = s == null ? null : entries.get(s.currentEntry);
        return ok(new JSONObject().put("items", new JSONArray().put(entryJson(e, s, voteOf(e, u)))));
    }

    private JSONObject newSession(User u, JSONObject d) throws Exception {
        Player p = players.get(num(d, "player_id"));
        if (p == null || p.ownerId != u.id) return ok("DATA_INVALID_PLAYER_ID");
        if (p.availableNewSession <= 0) return ok("DATA_NEW_SESSION__NEED_PURCHASE");
        Session old = sessions.get(p.sessionId);
        if (old != null) {
            old.end = now();
            Entry current = entries.get(old.currentEntry);
            if (current != null) current.state = PLAYED;
            old.currentEntry = 0;
        }
        Session s = new Session();
        s.id = nextSession++;
        s.playerId = p.id;
        s.begin = now();
        s.name = str(d, "playlist_name").trim().isEmpty() ? p.name : str(d, "playlist_name").trim();
        sessions.put(s.id, s);
        p.sessionId = s.id;
        p.availableNewSession--;
        publish("NEW_SESSION_CREATED", p, u.id, 0);
        return ok(new JSONObject().put("session_id", s.id).put("begin_time", s.begin));
    }

    private JSONObject vote(User u, JSONObject d) throws Exception {
        Player p = players.get(num(d, "player_id"));
        if (p == null) return fail("DATA_INVALID_PLAYER_ID");
        Session s = sessions.get(p.sessionId);
        if (s == null || s.end != 0 || s.id != num(d, "session_id")) return ok("DATA_SONG_VOTE__SESSION_ENDED");
        String video = str(d, "id").trim();
        if (video.isEmpty()) return fail("DATA_INVALID_DATA");
        Song song = songsByVideo.get(video);
        if (song == null) {
            song = new Song();
            song.id = nextSong++;
            song.youtubeId = video;
            song.title = "";
            song.thumbnail = "";
            songs.put(song.id, song);
            songsByVideo.put(video, song);
        }
        if (!str(d, "song").isEmpty()) song.title = str(d, "song");
        if (!str(d, "thumbnail_url").isEmpty()) song.thumbnail = str(d, "thumbnail_url");
        int length = seconds(d.opt("duration"));
        if (length > 0) song.length = length;

        Entry active = null, played = null;
        for (Entry e : s.entries) {
            if (e.songId != song.id) continue;
            if (e.state == PLAYED) played = e; else active = e;
        }
        if (active != null) {
            if (active.voters.containsKey(u.id)) return ok("DATA_SONG_VOTE__ALREADY_VOTE");
            addVote(active, s, u);
            publish("VOTE_ADDED", p, u.id, song.id);
            return ok("DATA_SONG_VOTE__VOTE_ADDED");
        }
        if (played != null) return ok("DATA_SONG_VOTE__SONG_ALREADY_ADDED");
        Entry e = new Entry();
        e.id = nextEntry++;
        e.sessionId = s.id;
        e.songId = song.id;
        e.state = QUEUED;
        entries.put(e.id, e);
        s.entries.add(e);
        addVote(e, s, u);
        publish("SONG_ADDED", p, u.id, song.id);
        return ok("DATA_SONG_VOTE__SONG_ADDED");
    }

    private JSONObject nextSong(User u, JSONObject d) throws Exception {
        Player p = players.get(num(d, "player_id"));
        if (p == null || p.ownerId != u.id) return fail("DATA_INVALID_PLAYER_ID");
        Session s = sessions.get(p.sessionId);
        if (s == null || s.end != 0 || s.id != num(d, "session_id")) return fail("DATA_INVALID_SESSION_ID");
        Entry current = entries.get(s.currentEntry);
        if (current != null) current.state = PLAYED;
        List<Entry> queue = queued(s);
        Entry next = queue.isEmpty() ? null : queue.get(0);
        s.currentEntry = 0;
        if (next != null) {
            next.state = CURRENT;
            next.begin = now();
            s.currentEntry = next.id;
        }
        p.lastSignal = now();
        publish("SONG_CHANGED", p, u.id, next == null ? 0 : next.songId);
        List<Entry> after = queued(s);
        return ok(new JSONObject().put("current_song", next == null ? new JSONObject() : entryJson(next, s, voteOf(next, u)))
                .put("next_song", after.isEmpty() ? new JSONObject() : entryJson(after.get(0), s, voteOf(after.get(0), u))));
    }

    private JSONObject nextSongs(User u, JSONObject d) throws Exception {
        Session s = sessions.get(num(d, "session_id"));
        List<JSONObject> items = new ArrayList<>();
        if (s != null) for (Entry e : queued(s)) items.add(entryJson(e, s, voteOf(e, u)));
        return page(items, "playlist_id", str(d, "ids"));
    }

    private JSONObject previousSongs(User u, JSONObject d) throws Exception {
        Session s = sessions.get(num(d, "session_id"));
        int last = num(d, "last_begin_time");
        List<Entry> list = new ArrayList<>();
        if (s != null) for (Entry e : s.entries) if (e.state == PLAYED && (last <= 0 || e.begin <= last)) list.add(e);
        list.sort((a, b) -> a.begin != b.begin ? Integer.compare(b.begin, a.begin) : Integer.compare(b.id, a.id));
        List<JSONObject> items = new ArrayList<>();
        for (Entry e : list) items.add(entryJson(e, s, voteOf(e, u)));
        JSONObject data = page(items, "playlist_id", str(d, "ids")).getJSONObject("data");
        JSONArray got = data.getJSONArray("items");
        data.put("last_begin_time", got.length() > 0 ? String.valueOf(got.getJSONObject(got.length() - 1).getInt("playlist_begin_time")) : str(d, "last_begin_time"));
        return ok(data);
    }

    private JSONObject favoriteSongs(User u, JSONObject d) throws Exception {
        Session s = sessions.get(num(d, "session_id"));
        List<JSONObject> items = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (int i = votes.size() - 1; s != null && i >= 0; i--) {
            Vote v = votes.get(i);
            Entry e = entries.get(v.entryId);
            Session es = sessions.get(e.sessionId);
            if (v.userId != u.id || es.playerId != s.playerId || !seen.add(e.songId)) continue;
            int voteInSession = 0;
            for (Entry other : s.entries) if (other.songId == e.songId && other.voters.containsKey(u.id)) voteInSession = other.voters.get(u.id);
            items.add(entryJson(e, es, voteInSession));
        }
        return page(items, "song_id", str(d, "ids"));
    }

    private JSONObject notificationInit(User u, JSONObject d) throws Exception {
        Player p = players.get(num(d, "player_id"));
        if (p == null) return fail("DATA_INVALID_PLAYER_ID");
        Session s = sessions.get(p.sessionId);
        Entry current = s == null ? null : entries.get(s.currentEntry);
        return ok(message("SONG_CHANGED", p, u.id, current == null ? 0 : current.songId));
    }

    private JSONObject queueBind(User u, JSONObject d) {
        Player p = players.get(num(d, "player_id"));
        if (p == null) return fail("DATA_INVALID_PLAYER_ID");
        mq.bind(clientQueue(u), exchange(p.id));
        return ok("OK");
    }

    private JSONObject saveProfile(User u, String name, String password) throws Exception {
        if (name != null && name.isEmpty() || password != null && password.isEmpty()) return fail("DATA_INVALID_DATA");
        if (name != null) u.name = name;
        if (password != null) u.password = password;
        return ok(userJson(u));
    }

    // ------------------------------------------------------------------------------------- helpers

    private User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private List<Player> allPlayers() {
        List<Player> list = new ArrayList<>(players.values());
        list.sort((a, b) -> Integer.compare(b.id, a.id));
        return list;
    }

    private List<Player> favoritePlayers(User u) {
        List<Map.Entry<Integer, Integer>> favorites = new ArrayList<>(u.favorites.entrySet());
        favorites.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        List<Player> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> f : favorites) list.add(players.get(f.getKey()));
        return list;
    }

    /** The session's queued songs, most votes first, ties in the order they were added. */
    private static List<Entry> queued(Session s) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : s.entries) if (e.state == QUEUED) list.add(e);
        list.sort((a, b) -> a.votes != b.votes ? Integer.compare(b.votes, a.votes) : Integer.compare(a.id, b.id));
        return list;
    }

    private void addVote(Entry e, Session s, User u) {
        Vote v = new Vote();
        v.id = nextVote++;
        v.userId = u.id;
        v.entryId = e.id;
        votes.add(v);
        e.voters.put(u.id, v.id);
        e.votes++;
        s.votes++;
    }

    private static int voteOf(Entry e, User u) {
        Integer id = e == null || u == null ? null : e.voters.get(u.id);
        return id == null ? 0 : id;
    }

    /** Items not listed in ids (",3,7,,9"), at most PAGE of them: data {ids, items}. */
    private static JSONObject page(List<JSONObject> all, String idKey, String ids) throws Exception {
        Set<Integer> have = new HashSet<>();
        for (String part : ids.split(",")) {
            try { have.add(Integer.parseInt(part.trim())); } catch (NumberFormatException ignored) { }
        }
        JSONArray items = new JSONArray();
        List<String> pageIds = new ArrayList<>();
        for (JSONObject o : all) {
            if (items.length() == PAGE) break;
            if (have.contains(o.getInt(idKey))) continue;
            items.put(o);
            pageIds.add(String.valueOf(o.getInt(idKey)));
        }
        return ok(new JSONObject().put("ids", String.join(",", pageIds)).put("items", items));
    }

    private JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("name", u.name).put("email", u.email);
    }

    /** Every key PlayerItem reads, in its order, never null. */
    private JSONObject playerJson(Player p, User u) throws Exception {
        Session s = sessions.get(p.sessionId);
        Entry e = s == null ? null : entries.get(s.currentEntry);
        Song g = e == null ? null : songs.get(e.songId);
        Integer favorite = u.favorites.get(p.id);
        JSONObject o = new JSONObject().put("player_id", p.id).put("isOwner", p.ownerId == u.id ? 1 : 0)
                .put("player_name", p.name).put("user_name", users.get(p.ownerId).name)
                .put("player_description", p.description).put("player_crypt_password", "")
                .put("player_image", p.image).put("player_last_signal", p.lastSignal);
        putSession(o, s);
        return o.put("song_id", g == null ? 0 : g.id).put("song_song", g == null ? "" : g.title)
                .put("song_youtube_id", g == null ? "" : g.youtubeId)
                .put("song_youtube_thumbnail_url", g == null ? "" : g.thumbnail)
                .put("song_length", String.valueOf(g == null ? 0 : g.length))
                .put("playlist_votes", e == null ? 0 : e.votes).put("vote_id", voteOf(e, u))
                .put("fav_id", favorite == null ? 0 : favorite).put("availableNewSession", p.availableNewSession)
                .put("purchaseExpired", 0);
    }

    /** Every key PlaylistItem reads (playlist, song, vote, then session keys); zeros when e or s is null. */
    private JSONObject entryJson(Entry e, Session s, int voteId) throws Exception {
        Song g = e == null ? null : songs.get(e.songId);
        JSONObject o = new JSONObject().put("playlist_id", e == null ? 0 : e.id)
                .put("playlist_session_id", e == null ? 0 : e.sessionId).put("playlist_song_id", g == null ? 0 : g.id)
                .put("playlist_begin_time", e == null ? 0 : e.begin).put("playlist_votes", e == null ? 0 : e.votes)
                .put("song_id", g == null ? 0 : g.id).put("song_song", g == null ? "" : g.title)
                .put("song_length", g == null ? 0 : g.length).put("song_youtube_id", g == null ? "" : g.youtubeId)
                .put("song_youtube_thumbnail_url", g == null ? "" : g.thumbnail).put("vote_id", voteId);
        return putSession(o, s);
    }

    private static JSONObject putSession(JSONObject o, Session s) throws Exception {
        return o.put("session_id", s == null ? 0 : s.id).put("session_begin_time", s == null ? 0 : s.begin)
                .put("session_end_time", s == null ? 0 : s.end).put("session_visitors", s == null ? 0 : s.visitors.size())
                .put("session_votes", s == null ? 0 : s.votes);
    }

    /** A live message: {type, player_id, player_name, timestamp, user_id, song_id, session_id, current_song, next_song}. */
    private JSONObject message(String type, Player p, int userId, int songId) throws Exception {
        Session s = sessions.get(p.sessionId);
        Entry current = s == null ? null : entries.get(s.currentEntry);
        List<Entry> next = s == null ? Collections.<Entry>emptyList() : queued(s);
        return new JSONObject().put("type", type).put("player_id", p.id).put("player_name", p.name)
                .put("timestamp", now()).put("user_id", userId).put("song_id", songId)
                .put("session_id", s == null ? 0 : s.id)
                .put("current_song", current == null ? new JSONObject() : entryJson(current, s, 0))
                .put("next_song", next.isEmpty() ? new JSONObject() : entryJson(next.get(0), s, 0));
    }

    private void publish(String type, Player p, int userId, int songId) throws Exception {
        mq.publish(exchange(p.id), message(type, p, userId, songId).toString());
    }

    String exchange(int playerId) { return mqPrefix + "player_" + playerId; }

    String clientQueue(User u) { return mqPrefix + "client_" + u.id; }

    static int now() { return (int) (System.currentTimeMillis() / 1000L); }

    /** The string value, "" when missing or null. */
    static String str(JSONObject d, String key) {
        return d.isNull(key) ? "" : d.optString(key, "");
    }

    /** An int from a number or a numeric string; 0 otherwise. */
    static int num(JSONObject d, String key) {
        Object v = d.opt(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v instanceof String ? (int) Double.parseDouble(((String) v).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final Pattern ISO_DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.\\d+)?S)?)?");

    /** Seconds from a number, a numeric string, "m:ss" / "h:mm:ss" or an ISO-8601 duration ("PT4M13S"). */
    static int seconds(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        String s = v == null ? "" : v.toString().trim().toUpperCase();
        try {
            if (s.matches("\\d+(:\\d+){1,2}")) {
                int total = 0;
                for (String part : s.split(":")) total = total * 60 + Integer.parseInt(part);
                return total;
            }
            if (!s.startsWith("P")) return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
        Matcher m = ISO_DURATION.matcher(s);
        if (!m.matches()) return 0;
        int[] unit = {86400, 3600, 60, 1};
        int total = 0;
        for (int i = 0; i < 4; i++) if (m.group(i + 1) != null) total += Integer.parseInt(m.group(i + 1)) * unit[i];
        return total;
    }
}
