/*
 * Runs MainActivity's shop tab against a local platform server whose shop service fails the next
 * "busy" requests. It checks the lists that load, how often a failed load is retried, and which
 * screens item taps open. setUp starts the server, marks the app update as just checked and stores
 * a login without its password so no auto-login runs; tearDown stops the server. openShop sets the
 * failure count and opens the tab, and advanceUntil moves the looper clock 100 ms at a time so
 * delayed retries can run.
 */
package com.jaltato.dayangek;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jaltato.dayangek.activitys.MainActivity;
import com.jaltato.dayangek.activitys.ShopInfoActivity;
import com.jaltato.dayangek.activitys.WebViewActivity;
import com.jaltato.dayangek.bean.ShopInfo;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.http.HttpLink;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.PlatformServer;

import static com.jaltato.dayangek.LoginServerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4 job 5: the shop tab's lists from the server, its retry, and its item taps. */
@RunWith(RobolectricTestRunner.class)
public class ShopServerTest {

    /**
     * server.data "busy" counts down with each request the server fails, so what remains shows how
     * many shop requests arrived.
     */
    private PlatformServer server;
    private PhoneApplication app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startPlatform();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        // A last update check of now means the start does not run an update check.
        app.getSpHelper().putLong("sp_update_app_time", System.currentTimeMillis());
        // a stored login whose password was not kept: no auto-login, so no ads load the lists first
        AppDatabase.getInstance(app).updateLoginInfo(LoginServerTest.USER, "1001", "", "stored-token-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the shop tab while the shop service answers the next `busy` requests with an error. */
    private MainActivity openShop(int busy) throws Exception {
        // Set before the activity is built, so the tab's very first request already sees it.
        server.data.put("busy", busy);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.locus).performClick();
        return main;
    }

    /** Like waitFor, but lets the app's clock run on, so delayed retries happen. */
    private static void advanceUntil(Callable<Boolean> done) throws Exception {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return done.call();
        });
    }

    /**
     * The view holder exists only for laid-out positions; the tests read items only after idling
     * the looper.
     */
    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void shopTabListsRetriedOnceAndItemTaps() throws Exception {
        // With busy at 1, the first request fails and the one retry succeeds, so the lists fill.
        // Extra idle time lets the loading view hide.
        MainActivity main = openShop(1);
        advanceUntil(() -> !app.carShops.isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, main.findViewById(R.id.load_view).getVisibility());
        RecyclerView cars = main.findViewById(R.id.recyclerView_car);
        RecyclerView parts = main.findViewById(R.id.recyclerView_peijian);
        // The first child of a ViewPager2 is its inner RecyclerView, so banner items are found the
        // same way as list items.
        RecyclerView banner = (RecyclerView) ((ViewPager2) main.findViewById(R.id.viewPager)).getChildAt(0);
        assertEquals("行车记录仪", ((TextView) item(cars, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("9.9¥", ((TextView) item(parts, 0).findViewById(R.id.money)).getText().toString());

        // Drains activities started before the taps, so the next started activity is the one the
        // tap opened.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only the taps below count
        }
        item(banner, 0).findViewById(R.id.image).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://shop.example/spring", web.getStringExtra("web_url"));
        item(cars, 0).findViewById(R.id.image).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopInfoActivity.class.getName(), info.getComponent().getClassName());
        // Sets the class loader so the ShopInfo parcelable can be read out of the intent's bundle.
        info.setExtrasClassLoader(ShopInfo.class.getClassLoader());
        ShopInfo shop = info.getBundleExtra("bundle").getParcelable("shop_info");
        assertEquals("行车记录仪", shop.name);
    }

    @Test
    public void internalErrorRetriedOnlyOnce() throws Exception {
        // With busy at 3, the first request fails with the internal-error toast and its single
        // retry fails too.
        MainActivity main = openShop(3);
        advanceUntil(() -> "系统内部错误".equals(ShadowToast.getTextOfLatestToast()));
        // Three seconds of looper time give any further delayed retry the chance to be sent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        final boolean[] later = {false}; // a request after any further retry: the link answers in order
        HttpLink.getInstance(app).post("/shops/history", new JSONObject(), new HttpLink.Callback() {
            @Override
            public void success(Object data) {
                later[0] = true;
            }

            @Override
            public void fail(String msg) {
                later[0] = true;
            }
        });
        waitFor(() -> later[0]);
        // 3 minus the first request and one retry leaves 1; a second retry would have left 0. The
        // banner list stays empty and the loading view is hidden.
        assertEquals(1, server.data.getInt("busy"));
        assertTrue(app.bannerShops.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.load_view).getVisibility());
    }
}
