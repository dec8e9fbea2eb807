package com.gardadex.app.jiajianbao;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.Constant.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.fail;

/** Starts a fresh shop server for each test, points the app at it, and drives LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";

    protected ShopServer server;
    protected LoginActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new ShopServer(0);
        server.start();
        Constants.baseUrl = "http://127.0.0.1:" + server.getPort() + "/shop/";
        Constants.city = "——";
        Constants.isMainPage = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the app as the launcher does and waits for the home screen's first replies. */
    protected LoginActivity launch() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until cond holds, letting Volley's replies arrive; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the replies already under way arrive. */
    public static void idle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Logs the demo user in through the server's getLogin and stores the session as the app does. */
    protected void login() throws Exception {
        org.json.JSONObject reply = post("getLogin", "{\"phone\":\"" + PHONE + "\",\"pwd\":\"" + PASSWORD + "\"}");
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("uid", reply.getString("uid")).putString("sid", reply.getString("sid")).commit();
    }

    /** Posts a JSON body to the server directly (test setup and checks of the server's state). */
    protected org.json.JSONObject post(String name, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.getInterface(name)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = c.getInputStream()) {
            return new org.json.JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected String session() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.SharedPreferences p = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        return "\"userid\":\"" + p.getString("uid", "") + "\",\"sid\":\"" + p.getString("sid", "") + "\"";
    }

    /** A field of the server's records, which are package-private. */
    protected static java.lang.reflect.Field field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    /** The server's record of the good named name. */
    protected Object good(String name) throws Exception {
        for (Object g : (java.util.List<?>) get(get(server, "data"), "goods")) {
            if (name.equals(get(g, "comName"))) {
                return g;
            }
        }
        throw new AssertionError(name);
    }

    /** The server's record of the i-th seeded user (0 is the demo user). */
    protected Object user(int i) throws Exception {
        return ((java.util.List<?>) get(get(server, "data"), "users")).get(i);
    }

    protected Fragment current() {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.main_fm);
    }

    protected <T extends View> T view(int id) {
        View v = current() != null && current().getView() != null ? current().getView().findViewById(id) : null;
        return v != null ? (T) v : (T) activity.findViewById(id);
    }

    protected void click(int id) {
        View v = view(id);
        if (v == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
