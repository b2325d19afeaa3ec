/*
 * Checks the app update, the device OTA version check and the logo download, all read from a local
 * FTP server that serves a temporary folder. Tests write update.json and other files into that
 * folder with serve, then drive UpdateManage directly, MainActivity's mine page and update button,
 * or UpdateService through Robolectric controllers. Background work is awaited with bounded
 * polling, or the AsyncTask executor is replaced so the test decides when a check runs.
 * server.logins() rises by one for each file fetched, as the logo test's counts show, so tests use
 * it to count fetches.
 */
package com.jaltato.dayangek;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jaltato.dayangek.activitys.LogoActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.ftp.FTPContants;
import com.jaltato.dayangek.service.UpdateService;
import com.jaltato.dayangek.update.UpdateManage;
import com.jaltato.dayangek.views.ProgressDialogView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.FtpFolderServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: app update, OTA check and vendor logos from the served FTP server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Each test gets a new empty folder, so files served by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpFolderServer server;
    private PhoneApplication app;

    @Before
    public void setUp() throws Exception {
        server = FtpFolderServer.start(folder.getRoot());
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // The singleton would keep the application of an earlier test.
        Field instance = UpdateManage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Parent folders are created so nested paths such as update/A1/002 can be served; the text is
     * written as UTF-8.
     */
    private void serve(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void serveApp(String version) throws Exception {
        // apk_version_hini 1 lets a newer version be offered; with 0 the check reports state 6
        // instead.
        serve("update/update.json", "{\"versionName\":\"" + version + "\",\"apkName\":\"app.apk\",\"apk_version_hini\":1}");
    }

    /**
     * Waits at most 20 seconds of real time.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        TestSupport.await(done, 20000);
    }

    /** A logged-in user on the main screen, the last update check at lastCheck. */
    private ActivityController<MainActivity> main(long lastCheck) {
        app.session.loggedIn = true;
        app.getSpHelper().putLong("sp_update_app_time", lastCheck);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The last check is now, so building the activity starts no automatic check before the mine
     * tab is opened.
     */
    private MainActivity mine() {
        MainActivity activity = main(System.currentTimeMillis()).get();
        activity.findViewById(R.id.mine).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Returns null unless the tagged dialog fragment exists and its dialog is showing, so it can
     * serve as a poll condition.
     */
    private static String dialogMessage(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            return null;
        }
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void onlineUpdateShowsNewerVersionOrSaysLatest() throws Exception {
        // 2.1.1 is offered and 2.1.0 is not, so the installed version compares below the first and
        // not below the second.
        serveApp("2.1.1");
        MainActivity activity = mine();
        activity.findViewById(R.id.online_update).performClick();
        await(() -> dialogMessage(activity, "update_dialog") != null);
        assertEquals("版本号：2.1.1", dialogMessage(activity, "update_dialog"));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("update_dialog")).dismiss();
        serveApp("2.1.0");
        activity.findViewById(R.id.online_update).performClick();
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void confirmDownloadsApkWithProgressIntoInstallIntent() throws Exception {
        serveApp("2.1.1");
        // 200000 bytes of value 7 are served as app.apk and must arrive unchanged in the Update
        // folder next to the external cache dir.
        byte[] apk = new byte[200000];
        Arrays.fill(apk, (byte) 7);
        Files.write(new File(folder.getRoot(), "update/app.apk").toPath(), apk);
        MainActivity activity = mine();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        confirmUpdate(activity);
        // peek leaves the intent in place for the getNextStartedActivity call below.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries a content URI under the app's file provider authority, with
        // the package-archive type.
        assertEquals("com.jaltato.dayangek.fileprovider", install.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalCacheDir().getParent(), "Update/app.apk").toPath()));
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialogView);
        // After the download the progress bar stands at 100 and the dialog is closed.
        assertEquals(100, TestSupport.find(progress.getWindow().getDecorView(), ProgressBar.class, null).getProgress());
        assertFalse(progress.isShowing());

        // With the APK gone the download fails: the failure toast appears and no install intent is
        // started.
        new File(folder.getRoot(), "update/app.apk").delete();
        confirmUpdate(activity);
        await(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Opens the update dialog, waits for it and confirms it with the positive button.
     */
    private void confirmUpdate(MainActivity activity) throws Exception {
        activity.findViewById(R.id.online_update).performClick();
        await(() -> dialogMessage(activity, "update_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("update_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resumeChecksOnlyWhenLastCheckIsOlderThanFiveDays() throws Exception {
        serveApp("2.1.1");
        // Five days is 432,000,000 ms. A last check one minute older than that makes the start
        // check, and its dialog uses the tag "updateDialog".
        long fiveDays = 5 * 86400000L;
        ActivityController<MainActivity> main = main(System.currentTimeMillis() - fiveDays - 60000);
        await(() -> dialogMessage(main.get(), "updateDialog") != null);
        assertEquals(1, server.logins());

        ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("updateDialog")).dismiss();
        // One minute short of five days: resuming must not check, so the fetch count stays at 1
        // and no dialog shows.
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis() - fiveDays + 60000);
        main.pause().resume();
        Thread.sleep(500); // time for a check that must not come
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.logins());
        assertNull(dialogMessage(main.get(), "updateDialog"));
    }

    @Test
    public void serviceDownloadsNewLogosOnceAndOpensWelcome() throws Exception {
        // "A1-002-V1.0.3" leads to the folder update/A1/002, where the logo files are served.
        app.getSpHelper().putString("sp_t_version", "A1-002-V1.0.3");
        serve("update/A1/002/update.json", "{\"logo_version\":\"2\",\"logo_welcome\":\"logo_welcome.png\",\"logo_icon\":\"logo_icon.png\"}");
        serve("update/A1/002/logo_welcome.png", "welcome");
        serve("update/A1/002/logo_icon.png", "icon");
        File logos = new File(app.getExternalCacheDir().getParent(), FTPContants.LOGO_PATH);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        runLogoCheck(service);
        assertEquals("welcome", new String(Files.readAllBytes(new File(logos, "logo_welcome.png").toPath()), StandardCharsets.UTF_8));
        assertEquals("icon", new String(Files.readAllBytes(new File(logos, "logo_icon.png").toPath()), StandardCharsets.UTF_8));
        assertEquals("2", app.getSpHelper().getString("sp_update_app_logo", "default"));
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(new File(logos, "logo_welcome.png"), new File(welcome.getStringExtra("path")));
        // Three fetches: update.json and the two pictures. The welcome picture is also opened in
        // LogoActivity.
        assertEquals(3, server.logins());

        new File(logos, "logo_icon.png").delete();
        // Logo version 2 is already stored, so only update.json is read: the deleted icon is not
        // fetched again and no welcome screen starts.
        runLogoCheck(service);
        assertEquals(4, server.logins()); // only update.json was read
        assertFalse(new File(logos, "logo_icon.png").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logoVersionIsKeptOnlyWhenEveryLogoCameSoAMissingOneIsFetchedNextTime() throws Exception {
        app.getSpHelper().putString("sp_t_version", "A1-002-V1.0.3");
        serve("update/A1/002/update.json", "{\"logo_version\":\"2\",\"logo_welcome\":\"logo_welcome.png\",\"logo_icon\":\"logo_icon.png\"}");
        serve("update/A1/002/logo_icon.png", "icon"); // the welcome picture is not on the server yet
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        runLogoCheck(service);
        // One picture is missing, so the version stays at its default and the next run fetches the
        // logos again.
        assertEquals("default", app.getSpHelper().getString("sp_update_app_logo", "default"));

        serve("update/A1/002/logo_welcome.png", "welcome");
        runLogoCheck(service);
        assertEquals("2", app.getSpHelper().getString("sp_update_app_logo", "default"));
        assertTrue(new File(app.getExternalCacheDir().getParent(), FTPContants.LOGO_PATH + "/logo_welcome.png").exists());
    }

    @Test
    public void serviceStartedAgainWhileACheckRunsStartsNoSecondCheck() throws Exception {
        app.getSpHelper().putString("sp_t_version", "A1-002-V1.0.3");
        serve("update/A1/002/update.json", "{\"logo_version\":\"2\",\"logo_icon\":\"logo_icon.png\"}");
        serve("update/A1/002/logo_icon.png", "icon");
        List<Runnable> checks = new ArrayList<>();
        // Collects check tasks instead of running them, so the first check stays in progress while
        // the later starts arrive.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        service.startCommand(0, 1).startCommand(0, 2).startCommand(0, 3);
        assertEquals(1, checks.size());
        checks.get(0).run();
        ShadowLooper.idleMainLooper();
        assertEquals("2", app.getSpHelper().getString("sp_update_app_logo", "default"));
        // Once the first check has finished, a new start queues a second one.
        service.startCommand(0, 4);
        assertEquals(2, checks.size()); // once it is over, a start checks again
    }

    /**
     * A single-thread pool runs the check. Shutting it down and awaiting termination waits until
     * the check is over, then idling runs what it posted to the main thread.
     */
    private static void runLogoCheck(ServiceController<UpdateService> service) throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        service.startCommand(0, 1);
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void checkComparesVersionsAndStartsLogoServiceWhenNothingNew() throws Exception {
        UpdateManage manage = UpdateManage.getInstance(app);
        serve("update/update.json", "{\"versionName\":\"2.0.9\",\"apk_version_hini\":1}");
        // State and name are joined: an older 2.0.9 gives "0 null", and 10.0.0 gives 1 because
        // each part is compared as a number.
        assertEquals("0 null", check(manage, 0));
        serve("update/update.json", "{\"versionName\":\"2.1.1\",\"apk_version_hini\":0}");
        assertEquals("6 2.1.1", check(manage, 0)); // newer, but not to be offered
        serve("update/update.json", "{\"versionName\":\"10.0.0\",\"apk_version_hini\":1}");
        assertEquals("1 10.0.0", check(manage, 0)); // compared as numbers: 10 is newer than 2

        app.getSpHelper().putString("sp_t_version", "A1-002-V1.0.3");
        serve("update/A1/002/update.json", "{\"ota_version\":\"A1-002-V1.0.4.bin\"}");
        // Type 1 compares ota_version with the stored device version: V1.0.4 is newer and gives 1,
        // while the same V1.0.3 gives 0.
        assertEquals("1 A1-002-V1.0.4.bin", check(manage, 1));
        serve("update/A1/002/update.json", "{\"ota_version\":\"A1-002-V1.0.3.bin\"}");
        assertEquals("0 null", check(manage, 1));

        // With no update.json the check reports nothing new, and UpdateService is started.
        // Draining first makes sure the started service came from this check.
        new File(folder.getRoot(), "update/update.json").delete();
        while (shadowOf(app).getNextStartedService() != null) ;
        assertEquals("0 null", check(manage, 0));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The callback may run on another thread, so the queue carries its answer back. poll returns
     * null after 20 seconds, and assertNotNull then fails the test.
     */
    private static String check(UpdateManage manage, int type) throws InterruptedException {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        manage.checkUpdate((state, name) -> result.add(state + " " + name), type);
        String answer = result.poll(20, TimeUnit.SECONDS);
        assertNotNull(answer);
        return answer;
    }
}
