/*
 * Drives PayManager's static entry points the way the game would, and checks what reaches the
 * game: log lines under the GameJNI tag, message codes at a main-looper Handler, and callbacks.
 * setUp clears PayManager's and AppHelper's statics, then inits AppHelper with a fresh activity
 * and a Handler that records each message's what. Platform updates are tested against a local
 * HttpServer that serves JAR, records every request with its Range header, and can fail the first
 * few. runDownloads plays the PayService starts that updatePlatform asks for. Outcomes are checked
 * in the cache folder and in the saved choice in the "pay" preferences.
 */
package com.galtenor.kxqp.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galtenor.kxqp.AppHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PayManager as the game calls it. Its state is static and Robolectric keeps one class loader for
 * all tests, so it is cleared before each; the pay cache goes to a folder of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * The jar the server hands out; its length is the size given in platformInfo, and jarMd5
     * hashes these bytes for the expected checksum.
     */
    private static final byte[] JAR = "the downloaded platform".getBytes();
    /**
     * Handler message codes in arrival order.
     */
    private final List<Integer> gameMessages = new ArrayList<Integer>();
    /**
     * Synchronized because server threads add entries while the test thread reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private File cache;
    private HttpServer server;
    /**
     * The number of first requests that get a 500; it stays 0 unless a test sets it before
     * starting the server.
     */
    private int failures;

    @Before
    public void setUp() throws Exception {
        // Each of these statics would otherwise carry one test's platform choice into the next.
        for (String field : new String[]{"instance", "currentPlatform", "defaultPlatform", "defaultPlatformName", "currentPlatformName", "currentPlatformInfo"}) {
            ReflectionHelpers.setStaticField(PayManager.class, field, null);
        }
        cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "paycache");
        // Puts downloaded jars under the app cache dir, where the tests look for them.
        ReflectionHelpers.setStaticField(PayManager.class, "payCachePath", cache.getPath());
        // Cleared so getInstance builds an AppHelper bound to this test's activity.
        ReflectionHelpers.setStaticField(AppHelper.class, "instance", null);
        // The stub reports unpaid unless a test sets paid.
        StubPayPlatform.setPaid(false);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.getInstance().init(game, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                gameMessages.add(msg.what);
            }
        });
    }

    /**
     * Runs after every test, which frees the port for the next server.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 that notes each request, fails the first failures ones with 500, and serves JAR, a part of it for a Range. */
    private int startServer(int port) throws Exception {
        // Port 0 lets the system pick a free port; the report test asks for 80.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // An entry reads like "/p.jar" or, with a Range, "/p.jar bytes=5-".
            requests.add(exchange.getRequestURI() + (range == null ? "" : " " + range));
            // The request was already added, so with failures = 1 the first request gets a 500 and
            // the rest are served.
            if (requests.size() <= failures) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(500, -1);
            } else if (range != null) {
                // Drops all non-digits, so "bytes=5-" gives 5; only an open-ended start offset is
                // handled.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                // 206 with the rest of the jar: from 5, that is JAR.length - 5 bytes.
                exchange.sendResponseHeaders(206, JAR.length - from);
                exchange.getResponseBody().write(Arrays.copyOfRange(JAR, from, JAR.length));
            } else {
                exchange.sendResponseHeaders(200, JAR.length);
                exchange.getResponseBody().write(JAR);
            }
            exchange.close();
        });
        server.start();
        // The bound port, which is needed when 0 was asked for.
        return server.getAddress().getPort();
    }

    /**
     * A fixed order in which only the order id changes.
     */
    private static HashMap<String, String> order(String id) {
        HashMap<String, String> order = new HashMap<String, String>();
        order.put("order", id);
        order.put("name", "gems");
        order.put("shopId", "7");
        order.put("amount", "600");
        order.put("payType", "1");
        order.put("productCount", "1");
        return order;
    }

    /**
     * The messages logged under GameJNI, which show what the game side was told, in order.
     */
    private static List<String> gameLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameJNI")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Runs the main looper repeatedly for the given time, sleeping 20 ms between passes so work
     * posted from other threads also runs; idle(300) makes about 15 passes.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the download services that PayManager asked for, as the system would, until none is left. */
    private void runDownloads() throws Exception {
        Intent download;
        // getNextStartedService takes each started intent off the queue, so a service started
        // during a run, such as a retry, is picked up on the next pass.
        while ((download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(PayService.class, download).create().startCommand(0, 1);
            // Gives the download started by this intent time to finish before the next intent is
            // taken.
            idle(300);
        }
    }

    private PayManager.PayPlatformInfo platformInfo(String name, int port, String md5) throws Exception {
        // The URL points at the local server and the size is JAR's length as a string.
        return new PayManager.PayPlatformInfo(name, "http://127.0.0.1:" + port + "/p.jar", String.valueOf(JAR.length), "2", md5);
    }

    private String jarMd5() throws Exception {
        // The expected checksum is AppHelper's own MD5 of the same bytes, so a complete download
        // matches it.
        File file = File.createTempFile("jar", null);
        Files.write(file.toPath(), JAR);
        return AppHelper.getInstance().getFileMD5(file.getPath());
    }

    private String savedPlatform() {
        // null when no platform choice has been saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pay", Context.MODE_PRIVATE).getString("currentPayPlatform", null);
    }

    @Test
    public void payResultReachesTheGame() throws Exception {
        // Before setPaid(true), this payment produces the "not paid" tip and a false result.
        PayManager.startPay(order("A1"));
        StubPayPlatform.setPaid(true);
        final List<String> platCallback = new ArrayList<String>();
        HashMap order = order("A2");
        // The platform passes its result and this param to the callback, which gives "true
        // slot-3".
        order.put(PayPlatform.KEY_PAY_PLAT_CALLBACK, (PayPlatCallback) (result, param) -> platCallback.add(result + " " + param));
        order.put(PayPlatform.KEY_PAY_PLAT_CALLBACK_PARAM, "slot-3");
        PayManager.startPayPlat(order);
        // Lets messages posted to the main looper reach the handler.
        idle(100);

        assertEquals(Arrays.asList("showTips: not paid: gems", "onPayResult: false", "onPayResult: true"), gameLog());
        assertEquals(Arrays.asList("true slot-3"), platCallback);
        // Progress shown and hidden for each payment.
        assertEquals(Arrays.asList(12, 13, 12, 13), gameMessages);
    }

    @Test
    public void handlePayResultGoesToThePlatform() {
        // With the stub platform current, the call returns true and the game is told the payment
        // was unpaid.
        assertTrue(PayManager.handlePayResult(1, Activity.RESULT_OK, new Intent()));
        assertEquals(Arrays.asList("onPayResult: false"), gameLog());
    }

    @Test
    public void gamerInfoKeepsOldValuesForEmptyOnes() {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("account", "player1");
        info.put("nickname", "Ace");
        info.put("userid", "42");
        PayManager.setGamerInfo(info);
        // An empty or null value keeps the earlier one, and a non-empty value replaces it: account
        // and nickname stay, userid becomes 43.
        info.put("account", "");
        info.put("nickname", null);
        info.put("userid", "43");
        PayManager.setGamerInfo(info);

        assertArrayEquals(new String[]{"player1", "Ace", "43"}, new String[]{PayPlatform.mAccount, PayPlatform.mNickName, PayPlatform.mUserId});
    }

    @Test
    public void payCallbackIsReportedToThePayServer() throws Exception {
        startServer(80); // the report's fixed host is 127.0.0.1 by the test JVM's hosts file
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("order", "A1");
        params.put("result", "1");
        PayManager.reportPayCallback(params);
        // An empty map sends no request; only the first report is expected.
        PayManager.reportPayCallback(new HashMap<String, String>());
        // Waits up to 100 × 50 ms for the first request, then 200 ms more so a second request
        // would have been recorded.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);

        // The query keeps the LinkedHashMap's insertion order.
        assertEquals(Arrays.asList("/payment/privatepaycallback.php?order=A1&result=1"), requests);
    }

    @Test
    public void platformChoiceComesFromTheSettingThenTheSavedChoice() {
        // With nothing saved, the current name equals the default.
        assertEquals("StubPayPlatform", PayManager.getDefaultPlatformName());
        assertEquals("StubPayPlatform", PayManager.getCurrentPlatformName());
        // Clearing the cached name makes getCurrentPlatformName read the saved choice.
        ReflectionHelpers.setStaticField(PayManager.class, "currentPlatformName", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("pay", Context.MODE_PRIVATE).edit().putString("currentPayPlatform", "Other").commit();
        assertEquals("Other", PayManager.getCurrentPlatformName());

        PayManager.preparePlatform();
        PayManager.destroyPlatform();
        // Even with "Other" saved, the first PayManager log line names StubPayPlatform.
        assertTrue(ShadowLog.getLogsForTag("PayManager").get(0).msg.endsWith("StubPayPlatform"));
    }

    @Test
    public void noPlatformFoundGivesUnpaid() {
        // No class by this name exists, so each call ends in an unpaid result, and handlePayResult
        // returns false.
        ReflectionHelpers.setStaticField(PayManager.class, "defaultPlatformName", "MissingPlatform");
        PayManager.startPay(order("A1"));
        assertFalse(PayManager.handlePayResult(1, 0, null));

        assertEquals(Arrays.asList("onPayResult: false", "onPayResult: false"), gameLog());
    }

    @Test
    public void updatedPlatformIsDownloadedVerifiedAndUsed() throws Exception {
        int port = startServer(0);
        // The right checksum, so the first download is accepted.
        PayManager.getInstance().updatePlatform(platformInfo("StubDownloadedPayPlatform", port, jarMd5()));
        runDownloads();

        // A single request with no Range, since no partial file existed.
        assertEquals(Arrays.asList("/p.jar"), requests);
        assertArrayEquals(JAR, Files.readAllBytes(new File(cache, "StubDownloadedPayPlatform.jar").toPath()));
        // Only the final jar remains; the .tmp file is not left behind.
        assertFalse(new File(cache, "StubDownloadedPayPlatform.jar.tmp").exists());
        assertEquals("StubDownloadedPayPlatform", savedPlatform());
        ShadowLog.clear();
        PayManager.startPay(order("A1"));
        // After the update, payments go through the downloaded platform.
        assertEquals("thirdparty = StubDownloadedPayPlatform", ShadowLog.getLogsForTag("PayManager").get(0).msg);
        assertEquals("onPayResult: false", gameLog().get(1));
    }

    @Test
    public void partialDownloadResumesAndServerErrorRetries() throws Exception {
        // The first request, the ranged one, gets a 500.
        failures = 1;
        int port = startServer(0);
        cache.mkdirs();
        // Five bytes of JAR act as a partial download, so the resume asks from byte 5.
        Files.write(new File(cache, "StubDownloadedPayPlatform.jar.tmp").toPath(), Arrays.copyOf(JAR, 5));
        PayManager.getInstance().updatePlatform(platformInfo("StubDownloadedPayPlatform", port, jarMd5()));
        runDownloads();

        // The failed ranged request is followed by a length check, then the resumed download.
        assertEquals(Arrays.asList("/p.jar bytes=5-", "/p.jar", "/p.jar bytes=5-"), requests);
        // The resumed bytes after the first five complete the file exactly.
        assertArrayEquals(JAR, Files.readAllBytes(new File(cache, "StubDownloadedPayPlatform.jar").toPath()));
        assertEquals("StubDownloadedPayPlatform", savedPlatform());
    }

    @Test
    public void wrongMd5RetriesUntilTheLimit() throws Exception {
        int port = startServer(0);
        // A checksum that no download can match.
        PayManager.getInstance().updatePlatform(platformInfo("StubDownloadedPayPlatform", port, "0123"));
        runDownloads();

        // Every attempt downloads the whole jar and fails the check; 21 requests are made in all
        // before no further service is started.
        assertEquals(21, requests.size());
        // Nothing is kept or saved after the last failure.
        assertFalse(new File(cache, "StubDownloadedPayPlatform.jar").exists());
        assertNull(savedPlatform());
    }

    @Test
    public void verifiedJarIsKeptAndFullNamesAreSavedSimple() throws Exception {
        cache.mkdirs();
        // A jar with the right checksum already sits in the cache; port 1 has no server, so a
        // download could not succeed.
        Files.write(new File(cache, "StubDownloadedPayPlatform.jar").toPath(), JAR);
        assertEquals("StubPayPlatform", PayManager.getCurrentPlatformName());
        // Given a full class name, the simple name is saved and no download is started.
        PayManager.getInstance().updatePlatform(platformInfo("com.galtenor.kxqp.pay.StubDownloadedPayPlatform", 1, jarMd5()));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals("StubDownloadedPayPlatform", savedPlatform());
        assertEquals("StubDownloadedPayPlatform", PayManager.getCurrentPlatformName());
        // With a null checksum, switching back still saves the simple name.
        PayManager.getInstance().updatePlatform(platformInfo("com.galtenor.kxqp.pay.StubPayPlatform", 1, null));
        assertEquals("StubPayPlatform", savedPlatform());
    }
}
