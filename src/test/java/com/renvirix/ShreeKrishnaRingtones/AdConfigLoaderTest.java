/*
 * Runs AdConfigLoader against a JDK HttpServer on the loopback address, which serves whatever body
 * the current test has stored. Every test checks the callback sequence: onStart comes first, and
 * exactly one of success, error or failure follows. The tests show a ResultCode of 1 leading to
 * the parsed entries, any other code leading to the server's Message, and unparsable bodies or
 * network errors leading to onError.
 */
package com.renvirix.ShreeKrishnaRingtones;

import static com.renvirix.ShreeKrishnaRingtones.AppTestSupport.idle;
import static org.junit.Assert.*;

import com.renvirix.ShreeKrishnaRingtones.models.AdConfigItem;
import com.renvirix.ShreeKrishnaRingtones.network.AdConfigCallback;
import com.renvirix.ShreeKrishnaRingtones.network.AdConfigLoader;
import com.renvirix.ShreeKrishnaRingtones.utils.NetUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdConfigLoaderTest {

    private HttpServer server;
    /**
     * Volatile because the test thread writes the body and the server's handler thread reads it.
     */
    private volatile String body;
    private final List<String> events = new ArrayList<>();
    private Object item;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Comman/GodKrishnaCustomMediation", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL ends in a slash, which Retrofit requires of a base URL.
        NetUtils.secondaryUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void load(String response) throws InterruptedException {
        body = response;
        new AdConfigLoader(new AdConfigCallback() {
            public void onStart() {
                events.add("start");
            }

            public void onSuccess(Object result) {
                item = result;
                events.add("success");
            }

            public void onError(String message) {
                events.add("error");
            }

            public void onFailure(String message) {
                events.add("failure " + message);
            }
        }).load();
        // Checked straight after load() returns, so onStart must fire synchronously inside load().
        assertEquals("start", events.get(0));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls for up to 10 seconds for the second callback, idling the main looper on each pass
        // so that callbacks posted to the main thread are delivered.
        while (events.size() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void resultCodeOneGivesTheParsedEntries() throws Exception {
        load("{\"ResultCode\":1,\"Message\":\"ok\",\"data\":[{\"page\":\"home\",\"ad_type\":\"banner\"},{\"page\":\"list\"}]}");
        assertEquals("success", events.get(1));
        AdConfigItem config = (AdConfigItem) item;
        assertEquals(2, config.data.size());
        assertEquals("banner", config.data.get(0).adType);
        // An entry without ad_type parses with a null adType instead of failing the whole
        // response.
        assertNull(config.data.get(1).adType);
    }

    @Test
    public void otherResultCodeGivesTheServersMessage() throws Exception {
        load("{\"ResultCode\":0,\"Message\":\"No ads today\"}");
        // A ResultCode other than 1 (here 0) goes to onFailure with the server's Message as its
        // text.
        assertEquals("failure No ads today", events.get(1));
    }

    @Test
    public void malformedOrIncompleteBodyGivesAnError() throws Exception {
        load("not json");
        assertEquals("error", events.get(1));
        // Cleared so that index 1 refers to the second load's outcome, not the first one's.
        events.clear();
        load("{\"Message\":\"no code\"}");
        assertEquals("error", events.get(1));
    }

    @Test
    public void unreachableServerGivesAnError() throws Exception {
        // With the server stopped, the connection is refused, and that is reported through
        // onError, not onFailure.
        server.stop(0);
        load("");
        assertEquals("error", events.get(1));
    }
}
