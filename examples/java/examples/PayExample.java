package examples;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galtenor.kxqp.AppHelper;
import com.galtenor.kxqp.pay.PayManager;
import com.galtenor.kxqp.pay.PayService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part of paying: its activity hands itself and a Handler to AppHelper, then it calls
 * PayManager as a game would and prints what comes back (GameJNI's lines are the stand-in's log).
 * A local HTTP server on 127.0.0.1:80 takes the pay reports (the reports' host is pointed at it by
 * the hosts file that the build gives the JVM) and serves a platform jar for the update.
 * Run: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    public static class GameActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final byte[] jar = "a pay platform's jar".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            System.out.println("server got: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean platformJar = exchange.getRequestURI().getPath().endsWith(".jar");
            exchange.sendResponseHeaders(200, platformJar ? jar.length : -1);
            if (platformJar) {
                exchange.getResponseBody().write(jar);
            }
            exchange.close();
        });
        server.start();

        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        AppHelper.getInstance().init(game, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("game handler got message what=" + msg.what);
            }
        });
        System.out.println("default platform: " + PayManager.getDefaultPlatformName());

        HashMap<String, String> gamer = new HashMap<String, String>();
        gamer.put("account", "player1");
        gamer.put("nickname", "Ace");
        gamer.put("userid", "42");
        PayManager.setGamerInfo(gamer);

        HashMap<String, String> order = new HashMap<String, String>();
        order.put("order", "A1001");
        order.put("name", "100 gems");
        order.put("shopId", "7");
        order.put("amount", "600");
        order.put("payType", "1");
        order.put("productCount", "1");
        PayManager.startPay(order);
        idle(1000);

        // Update to a platform that downloads as a jar; the host runs the service that was asked for.
        File file = File.createTempFile("platform", ".jar");
        java.nio.file.Files.write(file.toPath(), jar);
        String md5 = AppHelper.getInstance().getFileMD5(file.getPath());
        PayManager.getInstance().updatePlatform(new PayManager.PayPlatformInfo("StubDownloadedPayPlatform",
                "http://127.0.0.1:80/StubDownloadedPayPlatform.jar", String.valueOf(jar.length), "2", md5));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("asked for: " + download);
        if (download != null) { // null when a verified jar from an earlier run is kept
            Robolectric.buildService(PayService.class, download).create().startCommand(0, 1);
        }
        idle(3000);
        System.out.println("current platform: " + PayManager.getCurrentPlatformName());

        order.put("order", "A1002");
        PayManager.startPay(order);
        idle(1000);
        server.stop(0);
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
