package com.jaltato.dayangek;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity through PhoneApplication as Android would,
 * follows the activities it starts, and saves a picture of the screen the user ends on. The
 * stand-ins of stubs/servers (platform server, update FTP server, link server, the car's device) run meanwhile.
 * Not part of the test run; README: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Starts the launcher activity and each activity it hands on to; returns the last one. */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @Test
    public void start() throws Exception {
        // the stand-ins of stubs/servers that the app talks to, on this machine
        stubs.PlatformServer server = stubs.PlatformServer.start(new File("stubs/servers/stubs/platform.json"));
        System.setProperty("server.url", server.url());
        stubs.FtpFolderServer ftp = stubs.FtpFolderServer.start(new File("stubs/servers/stubs/ftp"));
        stubs.LinkServer link = stubs.LinkServer.start();
        System.setProperty("link.host.tcp.example", link.address());
        stubs.CarDevice car = new stubs.CarDevice("860000001234", "00:11:22:33:12:34");
        car.boundPhone = "13800000001";
        car.start();
        try {
            screenshot();
        } finally {
            car.stop();
            link.stop();
            ftp.stop();
            server.stop();
        }
    }

    private void screenshot() throws Exception {
        View root = launch().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
