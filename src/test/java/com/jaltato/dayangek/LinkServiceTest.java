/*
 * Drives LinkService's channel 0 under Robolectric against a local LinkServer, which records in
 * link.serials the serial each connection sends and counts its open connections. setUp sends the
 * app's platform and FTP calls to the port from TestSupport.closedPort(), points the link host at
 * the LinkServer, and creates the service the way Android would. Each test sets the session and
 * the Bluetooth flag, opens or leaves BindingDeviceActivity or MainActivity, then polls
 * linkState(), which reads channel 0's entry in the static LinkService.ipInfoMap. tearDown must
 * undo that static state, the Bluetooth tools and the properties, so the next test starts with no
 * channel.
 */
package com.jaltato.dayangek;

import android.Manifest;
import android.content.ComponentName;

import com.jaltato.dayangek.activitys.BindingDeviceActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.binding.BindingHelper;
import com.jaltato.unistepnet.main.LinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stubs.LinkServer;
import stubs.PlatformServer;

import static com.jaltato.dayangek.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: LinkService's channel 0, opened after a bind and closed by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinkServiceTest {

    PhoneApplication app;
    /**
     * Tests read link.serials in arrival order, check open sockets with openConnections(), and end
     * every live connection with dropAll().
     */
    LinkServer link;
    ServiceController<LinkService> service;

    @Before
    public void setUp() throws Exception {
        // One port serves both the platform URL and the FTP port, so calls the screens make in
        // these tests need no running server.
        int closed = TestSupport.closedPort();
        System.setProperty("server.url", "http://127.0.0.1:" + closed);
        System.setProperty("ftp.host", "127.0.0.1");
        System.setProperty("ftp.port", String.valueOf(closed));
        link = LinkServer.start();
        // This property lets the host name tcp.example, which the tests pass to setTcpParams,
        // reach the LinkServer.
        System.setProperty("link.host.tcp.example", link.address());
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // the service as Android creates it when MainActivity starts it
        service = Robolectric.buildService(LinkService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        // LinkService keeps channel state in statics that outlive destroy(), so they are reset
        // here; the next test's linkState() then starts at -1.
        TestSupport.resetLinkService();
        app.getBleTools().release(false); // drops the link and the bind screens' listeners
        link.stop();
        // Clears every property setUp set, so later test classes do not inherit the closed port or
        // the link host.
        for (String key : Arrays.asList("server.url", "ftp.host", "ftp.port", "link.host.tcp.example")) {
            System.clearProperty(key);
        }
    }

    /**
     * Returns -1 when channel 0 has no map entry at all, otherwise its linkState; the tests treat
     * 1 as connected and 0 as not connected.
     */
    static int linkState() {
        LinkService.IpInfo info = LinkService.ipInfoMap.get(0);
        return info == null ? -1 : info.linkState;
    }

    /** A bound device over a live Bluetooth link: leaving the bind screen opens channel 0. */
    BindingDeviceActivity leaveBindScreen(String serial) throws Exception {
        // A bound device and a live Bluetooth link are both needed;
        // leavingBindScreenWithoutBoundDeviceOrBluetoothOpensNoChannel checks each missing case.
        app.session.deviceBound = true;
        app.session.deviceNumber = serial;
        app.getBleTools().connected = true;
        BindingDeviceActivity activity = Robolectric.buildActivity(BindingDeviceActivity.class).setup().get();
        activity.findViewById(R.id.back).performClick();
        // Waits up to 10 s for the connected state and for this serial to reach the server, so
        // callers can count connections at once.
        await(() -> linkState() == 1 && link.serials.contains(serial), 10000);
        return activity;
    }

    @Test
    public void bindThenFinishOpensChannelZero() throws Exception {
        File data = File.createTempFile("platform", ".json");
        // Gives the platform server one account with loginId 8, the device SN0008 and no bindings,
        // so the bind request below can succeed.
        Files.write(data.toPath(), ("{accounts:[{userName:'13800000008',password:'pw',loginId:8,memberId:'m8'}],"
                + "devices:[{serial:'SN0008',deviceId:'d8'}],bindings:[]}").getBytes(StandardCharsets.UTF_8));
        PlatformServer platform = TestSupport.startPlatform(data);
        try {
            // The session is logged in, but deviceBound is left unset, so the channel can only
            // open because of the bind.
            app.session.loggedIn = true;
            app.session.loginId = "8";
            app.session.userName = "13800000008";
            app.getBleTools().connected = true;
            BindingDeviceActivity activity = Robolectric.buildActivity(BindingDeviceActivity.class).setup().get();
            // the device accepted the bind (state 6/1): the screen binds on the server with its own helper
            Field helper = BindingDeviceActivity.class.getDeclaredField("bindingHelper");
            helper.setAccessible(true);
            ((BindingHelper) helper.get(activity)).bindingDevice(8, "SN0008", "car");
            // The screen finishing shows the bind succeeded; the channel must then open with the
            // bound serial.
            await(activity::isFinishing, 10000);
            await(() -> linkState() == 1 && !link.serials.isEmpty(), 10000);
            // Exactly one serial arrived, and it is the device just bound.
            assertEquals(Collections.singletonList("SN0008"), link.serials);
        } finally {
            platform.stop();
            data.delete();
        }
    }

    @Test
    public void mainActivityDestroyClosesConnectedChannel() throws Exception {
        // MainActivity is set up first, because its destroy is the step under test.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        leaveBindScreen("SN0001");
        // One open connection proves the channel is up before the close is checked.
        assertEquals(1, link.openConnections());
        main.destroy();
        await(() -> link.openConnections() == 0, 10000);
        assertEquals(0, linkState());
    }

    @Test
    public void mainActivityBindsLinkServiceWhenPermitted() throws Exception {
        ComponentName name = new ComponentName(app, LinkService.class);
        // Registers the binder of the service built in setUp, so MainActivity's bindService
        // connects to that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        // All three Bluetooth permissions are granted; the next test shows that without them no
        // binding is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        app.session.deviceNumber = "SN0003";
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work that setup posted, so the service start and the binding are recorded before
        // the assertions.
        ShadowLooper.idleMainLooper();
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // the service was handed the application: with no serial given it sends the session's device number
        LinkService.socketClient.setTcpParams(0, "tcp.example", 5051, "", 0);
        LinkService.socketClient.createSocket(0);
        await(() -> link.serials.contains("SN0003"), 10000);
    }

    @Test
    public void mainActivityWithoutPermissionsDoesNotBindLinkService() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void leavingBindScreenWithoutBoundDeviceOrBluetoothOpensNoChannel() {
        // a rescan or no bind: no device bound
        app.getBleTools().connected = true;
        Robolectric.buildActivity(BindingDeviceActivity.class).setup().get().findViewById(R.id.back).performClick();
        // Leaving an unbound screen creates no entry for channel 0, not merely a disconnected one.
        assertNull(LinkService.ipInfoMap.get(0));
        // bound, but the device's Bluetooth link is down
        app.session.deviceBound = true;
        app.session.deviceNumber = "SN0002";
        app.getBleTools().connected = false;
        Robolectric.buildActivity(BindingDeviceActivity.class).setup().get().findViewById(R.id.back).performClick();
        // Bound but with Bluetooth down: still no entry.
        assertNull(LinkService.ipInfoMap.get(0));
    }

    @Test
    public void channelEndedByServerIsNotClosedAndComesBack() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        leaveBindScreen("SN0004");
        // The server ends every connection; the client marks channel 0 as 0 but keeps the entry.
        link.dropAll();
        await(() -> linkState() == 0, 10000);
        // MainActivity leaves a channel that is not connected to its retry
        main.destroy();
        // After the destroy a second connection with the same serial reaches state 1, so serials
        // holds the serial twice.
        await(() -> link.serials.size() == 2 && linkState() == 1, 12000);
        assertEquals(Arrays.asList("SN0004", "SN0004"), link.serials);
    }
}
