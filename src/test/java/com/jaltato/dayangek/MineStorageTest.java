/*
 * Drives the mine page of MainActivity under Robolectric and checks three of its actions: clearing
 * the cache, logging out, and the hidden tap counter that turns on file logging. setUp stores a
 * login, builds the activity, clicks the mine tab and drains the main looper, so every test starts
 * on that page with a logged-in session. The server URL property and LogUtils.debugEnabled are
 * process-wide, so tearDown puts both back to keep later tests from seeing them.
 */
package com.jaltato.dayangek;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.log.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3: the "mine" page's clear cache, logout and hidden log switch. */
@RunWith(RobolectricTestRunner.class)
public class MineStorageTest {

    /**
     * The user name and login id that storeLogin writes; the logout test expects both back in the
     * operation_log and login_info rows.
     */
    static final String USER = "13800000000";
    static final String LOGIN_ID = "42";

    /**
     * The server.url value from before the test. It may be null, and restoreProperty then clears
     * the property instead of setting it.
     */
    String serverUrl;
    PhoneApplication app;
    AppDatabase db;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // logout also tells the platform server; here it is a closed local port, so that call fails
        serverUrl = TestSupport.serverAtClosedPort();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
        // debugEnabled is static, so it is reset before and after each test. A test that turned
        // logging on would otherwise leave it on, and the tap tests would start from the wrong
        // state.
        LogUtils.debugEnabled = false;
        // A stored password and token make the session logged in when the activity starts, which
        // the logout test checks first.
        TestSupport.storeLogin(app, USER, LOGIN_ID, "secret", "token-0123456789");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the mine page and runs what the click posted, so the page's views can be found and
        // clicked by the tests.
        activity.findViewById(R.id.mine).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        TestSupport.restoreProperty("server.url", serverUrl);
        LogUtils.debugEnabled = false;
    }

    // job 3
    @Test
    public void clearCacheEmptiesCacheAndNaviMessageAndRefreshesSize() throws Exception {
        // A nested folder checks that clearing removes subfolders as well as top-level files,
        // since listFiles() must come back empty.
        File nested = new File(app.getCacheDir(), "tiles");
        assertTrue(nested.mkdirs());
        Files.write(new File(nested, "a.bin").toPath(), new byte[4096]);
        // Both the internal and the external cache get a file, so each of them has something to
        // clear.
        Files.write(new File(app.getExternalCacheDir(), "b.bin").toPath(), new byte[2048]);
        ContentValues row = new ContentValues();
        row.put("login_id", LOGIN_ID);
        row.put("content", "home");
        // A navi_message row for this login; clearing the cache must empty that table as well.
        db.getWritableDatabase().insert("navi_message", null, row);

        activity.findViewById(R.id.clear_cache).performClick();

        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getCacheDir().listFiles().length);
        assertEquals(0, app.getExternalCacheDir().listFiles().length);
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM navi_message", null)) {
            assertEquals(0, c.getCount());
        }
        // The size label is refreshed after clearing, shown with two decimals and a KB unit.
        assertEquals("0.00KB", ((TextView) activity.findViewById(R.id.cache_file_size)).getText().toString());
    }

    // job 4
    @Test
    public void logoutLogsClearsStoredLoginAndSessionThenSaysNoLogin() {
        // Precondition: the login stored in setUp has already been restored into the session.
        assertTrue(app.session.loggedIn);
        activity.findViewById(R.id.un_login).performClick();

        assertEquals("退出登录", ShadowToast.getTextOfLatestToast());
        // Logout writes exactly one operation_log row holding the user, the login id, the toast
        // text as content and type 1.
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT user_name, login_id, content, type FROM operation_log", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(USER, c.getString(0));
            assertEquals(LOGIN_ID, c.getString(1));
            assertEquals("退出登录", c.getString(2));
            assertEquals(1, c.getInt(3));
        }
        // The login_info row is kept with its user name and login id, but the password becomes
        // empty and the token null.
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT user_name, login_id, user_password, token FROM login_info", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(USER, c.getString(0));
            assertEquals(LOGIN_ID, c.getString(1));
            assertEquals("", c.getString(2));
            assertTrue(c.isNull(3));
        }
        assertFalse(app.session.loggedIn);
        assertNull(app.session.userName);
        assertNull(app.session.loginId);
        // a later start finds no login
        assertFalse(app.restoreSession());

        // A second tap with no session shows a different toast. The log still holds one row, so
        // only a logout from a logged-in session is logged.
        activity.findViewById(R.id.un_login).performClick();
        assertEquals("当前没有登录", ShadowToast.getTextOfLatestToast());
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM operation_log", null)) {
            assertEquals(1, c.getCount());
        }
    }

    // job 6
    @Test
    public void elevenQuickTapsOnLogSwitchTurnLoggingOn() throws Exception {
        View logSwitch = activity.findViewById(R.id.log_switch);
        View logLabel = activity.findViewById(R.id.log);
        // The log label stays hidden until the switch has been turned on.
        assertEquals(View.GONE, logLabel.getVisibility());
        // Ten quick taps are not enough; the eleventh turns logging on.
        tap(logSwitch, 10);
        assertFalse(LogUtils.debugEnabled);
        tap(logSwitch, 1);
        assertTrue(LogUtils.debugEnabled);
        assertEquals(View.VISIBLE, logLabel.getVisibility());
        LogUtils.info("MineStorageTest", "after the switch");
        // LogUtils.info writes into the "log" folder under the external files dir: one file that
        // holds the message.
        File[] logs = app.getExternalFilesDir("log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("after the switch"));
    }

    @Test
    public void aPauseBetweenTapsStartsTheCountAgain() throws Exception {
        View logSwitch = activity.findViewById(R.id.log_switch);
        // Ten taps before the pause and ten after make twenty, yet logging stays off, so the pause
        // set the count back to zero. The eleventh tap after it turns logging on.
        tap(logSwitch, 10);
        // the code reads System.currentTimeMillis(): a real pause just over its 500 ms
        Thread.sleep(510);
        tap(logSwitch, 10);
        assertFalse(LogUtils.debugEnabled);
        tap(logSwitch, 1);
        assertTrue(LogUtils.debugEnabled);
    }

    /**
     * Clicks run one after another with nothing in between, so there is no pause between taps for
     * the counter to see.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }
}
