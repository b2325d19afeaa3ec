package com.jaltato.dayangek;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.service.BleService;
import com.jaltato.unistepnet.main.LinkService;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.PlatformServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: bounded waits, the servers the app is pointed at, a stored login, the bound services. */
final class TestSupport {

    private TestSupport() {
    }

    /** Polls until done, at most millis of real time, letting the main looper run what other threads post. */
    static void await(Callable<Boolean> done, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
        }
        fail("not in time");
    }

    /** Lets the looper's clock run on 100 ms a try, at most tries times, until done; other threads get time to answer. */
    static void advanceClockUntil(Callable<Boolean> done, int tries) throws Exception {
        for (int i = 0; i < tries; i++, Thread.sleep(5)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
        }
        fail("not in time");
    }

    /** A local port that nothing listens on: connections to it are refused. */
    static int closedPort() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            return closed.getLocalPort();
        }
    }

    /** Points the app's server at a closed local port; returns the server.url set before. */
    static String serverAtClosedPort() throws IOException {
        return System.setProperty("server.url", "http://127.0.0.1:" + closedPort());
    }

    /** Sets the property back to its earlier value, or clears it if it had none. */
    static void restoreProperty(String key, String earlier) {
        if (earlier == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, earlier);
        }
    }

    /** Starts the platform stand-in on its own data and points the app's server at it. */
    static PlatformServer startPlatform() throws IOException, JSONException {
        return startPlatform(new File("stubs/servers/stubs/platform.json"));
    }

    static PlatformServer startPlatform(File data) throws IOException, JSONException {
        PlatformServer server = PlatformServer.start(data);
        System.setProperty("server.url", server.url());
        return server;
    }

    /** A login that an earlier run stored: its row and the token kept under the user's name. */
    static void storeLogin(PhoneApplication app, String user, String loginId, String password, String token) {
        AppDatabase.getInstance(app).updateLoginInfo(user, loginId, password, token);
        app.getSpHelper().putString("fxft_token_" + user, token);
    }

    /** The services MainActivity starts and binds, created as Android would; links go to a closed port. */
    static void services(PhoneApplication app) throws IOException {
        System.setProperty("link.host.tcp.example", "127.0.0.1:" + closedPort());
        bindServices(app);
    }

    /** The services MainActivity binds, as Android hands them over. */
    static void bindServices(PhoneApplication app) {
        for (Class<? extends Service> type : List.of(LinkService.class, BleService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                    new ComponentName(app, type), Robolectric.buildService(type).create().get().onBind(null));
        }
    }

    static void stopServices() {
        if (LinkService.socketClient != null) {
            LinkService.socketClient.closeSocket(0);
        }
        resetLinkService();
        System.clearProperty("link.host.tcp.example");
    }

    /** LinkService's static state as a new process has it. */
    static void resetLinkService() {
        LinkService.ipInfoMap = null;
        LinkService.socketClient = null;
        LinkService.terminalSn = null;
        LinkService.linkCount = 0;
    }

    /** A pull on the page's refresh layout, as the user's gesture starts it. */
    static void pullToRefresh(SwipeRefreshLayout refresh) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** The first view of the type under view (showing text, if given). */
    static <T extends View> T find(View view, Class<T> type, String text) {
        return findMatching(view, type, found -> text == null || text.equals(((TextView) found).getText().toString()));
    }

    /** The first view of the type under view, depth first, that matches. */
    static <T extends View> T findMatching(View view, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(view) && matches.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findMatching(((ViewGroup) view).getChildAt(i), type, matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
