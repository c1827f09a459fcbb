package com.quasazo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.quasazo.app.MainActivity;
import com.quasazo.app.PartyPlayerApplication;
import com.quasazo.app.R;
import com.quasazo.common.VolleySingleton;
import com.quasazo.config.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import standin.ApiServer;
import standin.YouTubeApiServer;

/**
 * Runs the app under Robolectric against fresh local stand-ins of its server and of the YouTube
 * Data API (RabbitMQ must be running on this machine), with storage permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static int userCount = 0;

    protected ApiServer api;
    protected YouTubeApiServer youtube;
    protected PartyPlayerApplication app;
    /** The app's requests not finished yet (answered or failed and handed to the app). */
    protected final AtomicInteger requestsInFlight = new AtomicInteger();
    private final RequestQueue.RequestEventListener requestCounter = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requestsInFlight.incrementAndGet();
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestsInFlight.decrementAndGet();
    };

    @Before
    public void startStandIns() throws Exception {
        if (System.getProperty("applog") != null) {
            ShadowLog.stream = System.out;
        }
        api = ApiServer.start(0);
        youtube = YouTubeApiServer.start(0);
        Config.API_URL = api.url();
        Config.YOUTUBE_API_URL = youtube.url();
        app = (PartyPlayerApplication) RuntimeEnvironment.getApplication();
        // a new process for each test: no snackbar queue or local receivers left from another test
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VolleySingleton.getInstance(app).getRequestQueue().addRequestEventListener(requestCounter);
    }

    @After
    public void stopStandIns() {
        VolleySingleton.getInstance(app).getRequestQueue().removeRequestEventListener(requestCounter);
        api.stop();
        youtube.stop();
    }

    /** Runs the main looper, its clock going five times faster than real time, until the condition holds (15 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Runs the main looper for the given time. */
    protected static void idle(long millis) throws Exception {
        for (long i = 0; i < millis; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Posts to the stand-in as the app does (data is the Base64 JSON) and answers its JSON, decoded. */
    protected JSONObject call(String endpoint, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api.url() + endpoint).openConnection();
        connection.setDoOutput(true);
        String form = "data=" + URLEncoder.encode(Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8")
                + (token == null ? "" : "&token=" + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return new JSONObject(new String(Base64.decode(readAll(connection.getInputStream()), Base64.DEFAULT), "UTF-8"));
    }

    /** Registers a user (owner of a player named after it) and answers its login data. */
    protected JSONObject newUser(String name) throws Exception {
        String email = name.toLowerCase().replace(' ', '.') + (++userCount) + "@example.com";
        call("registration.php", null, new JSONObject().put("name", name).put("email", email).put("password", "secret").toString());
        return call("login.php", null, new JSONObject().put("email", email).put("password", "secret").toString()).getJSONObject("data");
    }

    /** The player of the user with the given login data, as the players list gives it to that user. */
    protected JSONObject playerOf(JSONObject user) throws Exception {
        JSONObject page = call("players.php", user.getString("token"), "{\"ids\":\"\"}").getJSONObject("data");
        for (int i = 0; i < page.getJSONArray("items").length(); i++) {
            JSONObject player = page.getJSONArray("items").getJSONObject(i);
            if (player.getInt("isOwner") == 1) {
                return player;
            }
        }
        throw new AssertionError("no player of " + user);
    }

    /** The player as the players list gives it to the user. */
    protected JSONObject playerAsSeenBy(JSONObject user, int playerId) throws Exception {
        JSONArray players = call("players.php", user.getString("token"), "{\"ids\":\"\"}").getJSONObject("data").getJSONArray("items");
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getInt("player_id") == playerId) {
                return players.getJSONObject(i);
            }
        }
        throw new AssertionError("no player " + playerId);
    }

    /** The owner starts a new session on the stand-in; answers its id. */
    protected int newSession(JSONObject owner, int player) throws Exception {
        return call("player_save_new_session.php", owner.getString("token"),
                new JSONObject().put("player_id", player).put("playlist_name", "x").toString()).getJSONObject("data").getInt("session_id");
    }

    /** The user votes a YouTube video into the session on the stand-in. */
    protected void vote(JSONObject user, int player, int session, String song, String video) throws Exception {
        call("player_save_vote.php", user.getString("token"), new JSONObject().put("player_id", player).put("session_id", session)
                .put("type", "YOUTUBE").put("song", song).put("id", video).put("thumbnail_url", "").put("duration", 200).toString());
    }

    /** What a finished pull gesture does: the layout calls its refresh listener. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** Stores the login answer in the app as LoginActivity does after a login. */
    protected void storeLogin(JSONObject user) throws Exception {
        String response = new JSONObject().put("result", 1).put("data", user).toString();
        app.localVariable.setToken(response);
        app.localVariable.setUserData(response);
        app.localVariable.setMQData(response);
    }

    /** Logs the user in and opens MainActivity on its first screen. */
    protected MainActivity openMain(JSONObject user) throws Exception {
        storeLogin(user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Opens the player screen the way a tap in the players list does. */
    protected Fragment openPlayer(final MainActivity main, JSONObject player) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("PLAYER_DATA", player.toString());
        main.addPlayerFragment(bundle);
        waitFor("the player screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace) instanceof com.quasazo.fragment.PlayerFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
    }

    /** The player screen's tab of the given class. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.fragmentSpace);
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** The texts of the shown TextViews under the view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * A front for a stand-in server that holds every request it gets until it is opened, then
     * passes each on and answers what the server behind it answers; closed, it drops them unanswered.
     */
    protected static class Gate {
        final AtomicInteger held = new AtomicInteger(), answered = new AtomicInteger();
        private final CountDownLatch open = new CountDownLatch(1);
        private volatile boolean closed;
        private final HttpServer server;

        Gate(final String behind) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                held.incrementAndGet();
                try {
                    open.await();
                    if (closed) {
                        return;
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(behind + exchange.getRequestURI().toString().substring(1)).openConnection();
                    connection.setRequestMethod(exchange.getRequestMethod());
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    if (type != null) {
                        connection.setRequestProperty("Content-Type", type);
                    }
                    byte[] body = readAll(exchange.getRequestBody());
                    if (body.length > 0) {
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(body);
                    }
                    int status = connection.getResponseCode();
                    byte[] answer = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    exchange.getResponseHeaders().set("Content-Type", String.valueOf(connection.getContentType()));
                    exchange.sendResponseHeaders(status, answer.length);
                    exchange.getResponseBody().write(answer);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    exchange.close();
                    answered.incrementAndGet();
                }
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        void open() {
            open.countDown();
        }

        void close() {
            closed = true;
            open.countDown();
            server.stop(0);
        }
    }

    protected static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) > 0; ) {
                body.write(chunk, 0, n);
            }
        }
        return body.toByteArray();
    }

    /** The next started service intent of the given class, skipping others. */
    protected Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }
}
