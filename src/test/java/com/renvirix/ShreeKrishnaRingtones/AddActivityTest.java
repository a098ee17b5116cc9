/*
 * Opens AddActivity under Robolectric with NetUtils.baseUrl pointed at a local server. The server
 * answers 404 to every path and records which paths were requested. The test checks the grid, the
 * icon requests, the placeholder left in place, and the browser intent that a tap starts.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvirix.ShreeKrishnaRingtones.ui.AddActivity;
import com.renvirix.ShreeKrishnaRingtones.utils.NetUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {

    private HttpServer server;
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // A 404 with length -1 sends no body, so no icon image can load and the placeholder
            // stays.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Only baseUrl is changed. secondaryUrl was built from baseUrl's earlier value when
        // NetUtils was initialised and keeps that value.
        NetUtils.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void listsTheBundledAppsLoadsTheirIconsAndOpensATappedOne() throws Exception {
        AddActivity screen = Robolectric.buildActivity(AddActivity.class).setup().get();
        // setup() carries the activity through onResume, so the flag is already true.
        assertTrue(screen.resumed);
        RecyclerView grid = screen.findViewById(R.id.recyclerApps);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Flute Sounds", ((TextView) grid.getChildAt(0).findViewById(R.id.TxtGameItemText)).getText().toString());
        ImageView icon = grid.getChildAt(1).findViewById(R.id.ImgGameItemImage);
        // Robolectric records the resource each bitmap was decoded from, which shows that the
        // failed load left R.drawable.placeholder.
        assertEquals(R.drawable.placeholder, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Icon requests arrive on other threads, so the test waits up to 10 seconds for three
        // requests, one for each bundled app.
        while (requested.size() < 3 && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        // The request path is the baseUrl path plus the "/more_apps/" folder and the icon name
        // from the array.
        assertTrue(requested.toString(), requested.contains("/more_apps/bells.png"));

        icon.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/apps/bells", opened.getDataString());
        // Tapping an icon clears resumed as well as starting the ACTION_VIEW intent for that app's
        // URL.
        assertFalse(screen.resumed);
    }
}
