/*
 * Runs the login screen and MainActivity under Robolectric against a local PlatformServer, whose
 * tokens set the tests read as the tokens currently logged in. Tests either submit the login form
 * or store an earlier login of a chosen age through storeLogin, then start MainActivity and poll
 * until the server or app.session shows the result. Replacing app.session with a new UserConfig
 * acts as a restart, so anything MainActivity then shows must come from storage. setUp records the
 * current time under sp_update_app_time before any screen starts.
 */
package com.jaltato.dayangek;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltato.dayangek.activitys.GuideLoginActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.common.UserConfig;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.views.CustomADVDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4 jobs 1 and 7: login, restored session, auto-login and logout against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginServerTest {

    static final String USER = "13800000001";
    private PlatformServer server;
    private PhoneApplication app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Polls (bounded) until done, letting the main looper run the answers that HttpLink posts. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        TestSupport.await(done, 10000);
    }

    /** The first view of the type under root whose text or hint is text. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        // Matches on the text or the hint, because empty input fields can only be found by their
        // hint; String.valueOf turns a null hint into the string null.
        return TestSupport.findMatching(root, type, view -> text.equals(view.getText().toString())
                || text.equals(String.valueOf(view.getHint())));
    }

    /**
     * Fills the account and password fields found by their hints and clicks login, then returns
     * without waiting, so callers poll for the outcome.
     */
    private GuideLoginActivity submit(String user, String password) {
        GuideLoginActivity login = Robolectric.buildActivity(GuideLoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();
        find(root, EditText.class, "请输入账号").setText(user);
        find(root, EditText.class, "请输入密码").setText(password);
        find(root, Button.class, "登录").performClick();
        return login;
    }

    @Test
    public void loginFromGuideThenRestartRestoresSession() throws Exception {
        final GuideLoginActivity login = submit(USER, "123456");
        // The login screen finishing is the success signal; the next started activity must be
        // MainActivity.
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The session must hold a token the server has issued.
        assertTrue(server.tokens.contains(app.session.token));
        assertEquals("1001", app.session.loginId);

        app.session = new UserConfig(); // a new process: only what was stored is left
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity stays open and refills the new session from the stored login.
        assertFalse(main.isFinishing());
        assertTrue(app.session.loggedIn);
        assertEquals(USER, app.session.userName);
        assertEquals("1001", app.session.loginId);
    }

    @Test
    public void loginRefusalsAreTold() throws Exception {
        final GuideLoginActivity wrong = submit(USER, "000000");
        // The login button turning enabled again marks the end of the refused request, so the
        // toast is read only after that.
        waitFor(() -> find(wrong.getWindow().getDecorView(), Button.class, "登录").isEnabled());
        assertEquals("登录失败：密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        assertFalse(app.session.loggedIn);

        // An empty password is refused before any request: the toast is already there without
        // polling, and no token is issued.
        GuideLoginActivity empty = submit(USER, "");
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(find(empty.getWindow().getDecorView(), Button.class, "登录").isEnabled());
        assertTrue(server.tokens.isEmpty());
    }

    /** A login older than 8 hours logs in again; the login then loads the ads and shop history. */
    @Test
    public void autoLoginAfterEightHoursThenAdsAndHistory() throws Exception {
        // Nine hours is past the 8-hour limit; noAutoLoginWithinEightHours uses 7 to stay under
        // it.
        storeLogin(app, 9);
        final long start = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.tokens.contains(app.session.token) && !app.historyShops.isEmpty());
        // A loginTime at or after start proves a fresh login happened rather than reuse of the
        // stored time.
        assertTrue(app.session.loginTime >= start);
        assertEquals("m1001", app.session.memberId);
        assertEquals("我的爱车", app.historyShops.get(0).name);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomADVDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noAutoLoginWithinEightHours() throws Exception {
        storeLogin(app, 7);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until selectedShops is filled, then checks that no login was sent and the stored
        // token is kept.
        waitFor(() -> !app.selectedShops.isEmpty());
        assertTrue(server.tokens.isEmpty());
        assertEquals("stored-token-1", app.session.token);
    }

    @Test
    public void logoutFromMineTellsServer() throws Exception {
        storeLogin(app, 1);
        // The server must already know the stored token; an empty set afterwards shows the logout
        // reached it.
        server.tokens.add("stored-token-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine).performClick();
        // The logout button is on the mine page, so that tab is opened and the looper run before
        // the click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.un_login).performClick();
        waitFor(() -> server.tokens.isEmpty());
        assertFalse(app.session.loggedIn);
        // Logout also deletes the stored login row.
        assertNull(AppDatabase.getInstance(app).getLoginInfo());
    }

    /** A login stored by an earlier run, hoursAgo old, with its device bound. */
    static void storeLogin(PhoneApplication app, int hoursAgo) {
        TestSupport.storeLogin(app, USER, "1001", "123456", "stored-token-1");
        // Back-dates login_info.time by hoursAgo hours, for example 9 gives now minus 32,400,000
        // ms; the long literal makes the product long.
        AppDatabase db = AppDatabase.getInstance(app);
        db.getWritableDatabase().execSQL("UPDATE login_info SET time = ?",
                new Object[]{String.valueOf(System.currentTimeMillis() - hoursAgo * 3600000L)});
        // Saves the user record with CarServerTest.SERIAL as its device, so the stored login has a
        // bound device.
        db.saveUserMessage(USER, "1001", null, null, null, null, false, 0, CarServerTest.SERIAL, 10000,
                null, null, null, null, null, "1");
    }
}
