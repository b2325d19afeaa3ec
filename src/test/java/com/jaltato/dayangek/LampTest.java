/*
 * Robolectric tests for the lamp page, LampActivity hosting LampFragment, against a LampDevice
 * stub started in setUp that records what it receives over Bluetooth. open() optionally links the
 * app's Bluetooth tools to the lamp first, then builds the page; idle() advances the main looper
 * 500 ms after steps so Bluetooth callbacks and posted UI work run. Tests check that sliders and
 * menus reach the lamp's fields, that a lost link shows a toast instead of sending, that swatches
 * and the picker fill the colour fields, and that a recreated fragment view keeps its list and
 * swatches consistent.
 */
package com.jaltato.dayangek;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltato.dayangek.activitys.LampActivity;
import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.activitys.MoreActivity;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.fragments.LampFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.LampDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the lamp page (LampActivity with LampFragment) and the lamp over Bluetooth; issue 15:
 * the way in from the car page.
 */
@RunWith(RobolectricTestRunner.class)
public class LampTest {

    static final String MAC = "00:11:22:33:77:01";
    PhoneApplication app;
    LampDevice lamp;
    LampActivity page;

    @Before
    public void setUp() {
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // Grants the runtime Bluetooth permissions so the app's scan and connect calls pass their
        // permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The terminal id is reused as the device serial in the stored user record of the first
        // test.
        lamp = new LampDevice("860000007701", MAC);
        lamp.start();
    }

    /** Opens the lamp page, linked to the lamp first or not. */
    void open(boolean linked) {
        if (linked) {
            app.getBleTools().connect(MAC);
            idle();
            // Both ends must agree the link is up before the page is built, or the menu test would
            // hit the not-connected path.
            assertTrue(lamp.isLinked() && app.getBleTools().isConnected());
        }
        page = Robolectric.buildActivity(LampActivity.class).setup().get();
        idle();
    }

    static void idle() {
        // Advances virtual time, so timed Bluetooth and UI work runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, dispatched straight to the view so its
        // own touch handling treats it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens the menu under the given row and taps its entry at position. */
    void pick(int row, int position) {
        page.findViewById(row).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Red, green and blue fields joined with commas, e.g. "0,0,255".
     */
    String rgb() {
        return ((EditText) page.findViewById(R.id.edi_color_red)).getText() + ","
                + ((EditText) page.findViewById(R.id.edi_color_green)).getText() + ","
                + ((EditText) page.findViewById(R.id.edi_color_blue)).getText();
    }

    @Test
    public void carPageMoreOpensTheLampPageWhoseSlidersReachTheLamp() throws Exception {
        // Keeps the previous server.url value for the finally block to restore.
        String earlier = TestSupport.serverAtClosedPort();
        TestSupport.storeLogin(app, "13800000007", "1007", "123456", "token-0123456789");
        // Links login 1007 to the lamp's MAC and terminal id, so MainActivity connects to this
        // lamp.
        AppDatabase.getInstance(app).saveUserMessage("13800000007", "1007", null, MAC, null, null, false, 0,
                lamp.terminalId, 10000, null, null, null, null, null, "1");
        // Started here and stopped in the finally block, even when an assertion fails.
        TestSupport.services(app);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until the app has linked to the lamp on its own.
            BleCarTest.waitFor(() -> lamp.isLinked());
            MainScreensTest.clickGrid(main, "更多功能");
            // Each page is built from the intent the previous one started: car page, then
            // MoreActivity, then the lamp page.
            MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity())
                    .setup().get();
            TestSupport.find(more.getWindow().getDecorView(), TextView.class, "灯光控制").performClick();
            page = Robolectric.buildActivity(LampActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
            idle();
        } finally {
            TestSupport.restoreProperty("server.url", earlier);
            TestSupport.stopServices();
        }
        // The fragment sits directly in the activity's content view.
        assertTrue(page.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LampFragment);
        SeekBar brightness = page.findViewById(R.id.lamp_seekbar_liangdu);
        SeekBar speed = page.findViewById(R.id.lamp_seekbar_sudu);
        // Taps at 30% and 80% of the widths give two different progress values, so each slider
        // must send its own.
        touch(brightness, brightness.getWidth() * 0.3f, brightness.getHeight() / 2f);
        touch(speed, speed.getWidth() * 0.8f, speed.getHeight() / 2f);
        assertTrue(brightness.getProgress() > 0);
        assertNotEquals(brightness.getProgress(), speed.getProgress());
        // The lamp must have received exactly the progress each slider shows.
        assertEquals(brightness.getProgress(), lamp.brightness);
        assertEquals(speed.getProgress(), lamp.speed);
    }

    @Test
    public void menusSendTheChosenEntryAndSayWhenNotConnected() {
        open(true);
        pick(R.id.rel_lamp_dir, 2);
        pick(R.id.rel_lamp_set, 1);
        pick(R.id.rel_lamp_mode, 5);
        // Entries map by index: direction 2 gives 3, effect 1 gives 2, mode 5 gives 9.
        assertEquals(3, lamp.direction);
        assertEquals(2, lamp.effect);
        assertEquals(9, lamp.mode);
        assertFalse(ShadowToast.showedToast("蓝牙未连接"));

        // Stopping the lamp drops the link; the next pick must show the toast and leave direction
        // at 3.
        lamp.stop();
        idle();
        pick(R.id.rel_lamp_dir, 0);
        assertTrue(ShadowToast.showedToast("蓝牙未连接"));
        assertEquals(3, lamp.direction);
    }

    @Test
    public void swatchAndPickerSetTheFieldsAndKeepTheTappedSwatch() {
        open(false);
        LinearLayout swatches = page.findViewById(R.id.lin_color);
        swatches.getChildAt(0).performClick();
        // The second tap wins: swatch 2 fills the fields with 0,0,255.
        swatches.getChildAt(2).performClick();
        idle();
        assertEquals("0,0,255", rgb());
        View picker = page.findViewById(R.id.color_picker_view);
        // The wheel's left edge is cyan.
        touch(picker, picker.getWidth() / 2f - Math.min(picker.getWidth(), picker.getHeight()) / 2f,
                picker.getHeight() / 2f);
        assertEquals("0,255,255", rgb());
        // Of the six swatches only the tapped one, index 2, stays selected, even after the picker
        // changed the colour.
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 2, swatches.getChildAt(i).isSelected());
        }

        ((EditText) page.findViewById(R.id.edi_color_red)).setText("256");
        // 256 is outside 0-255, so setting it shows the range toast.
        page.findViewById(R.id.grb_color_set).performClick();
        assertTrue(ShadowToast.showedToast("颜色范围必须是0-255"));
        ((EditText) page.findViewById(R.id.edi_color_red)).setText("");
        page.findViewById(R.id.grb_color_set).performClick();
        // With the red field empty, pressing set leaves all three fields at 255.
        assertEquals("255,255,255", rgb());
    }

    @Test
    public void aRecreatedViewListsEachModeOnceAndHighlightsItsOwnSwatches() {
        open(false);
        LampFragment fragment = (LampFragment) page.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // back from the back stack: the view is made again, the fragment stays
        page.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        page.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // The rebuilt view must list four modes, not a second copy of them.
        assertEquals(4, ((ListView) page.findViewById(R.id.list_anim)).getAdapter().getCount());
        LinearLayout swatches = page.findViewById(R.id.lin_color);
        swatches.getChildAt(0).performClick();
        swatches.getChildAt(2).performClick();
        idle();
        // Selection is checked on the rebuilt view's swatches, not the ones from the first view.
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 2, swatches.getChildAt(i).isSelected());
        }
    }
}
