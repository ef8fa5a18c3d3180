package io.display.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.display.sdk.ads.supers.RewardedVideoAd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app for tests: starts the library with itself as the listener, and serves creatives and
 * beacons from a local HTTP server on 127.0.0.1, recording each request.
 */
public class HostFixture extends ExternalResource implements Controller.AdEventListener {

    /** "action:placementId" of each event the host heard. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** Path and query of each request the server got. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The last reward an event came with. */
    public volatile RewardedVideoAd.Reward lastReward;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null && body.length > 0 ? body.length : -1);
            if (body != null && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Controller.getInstance().init(RuntimeEnvironment.getApplication(), this);
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    @Override
    public void onAdEvent(String action, String placementId, RewardedVideoAd.Reward reward) {
        events.add(action + ":" + placementId);
        if (reward != null) {
            lastReward = reward;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the bytes at the path (an empty body answers 200 with nothing) and gives its URL. */
    public String serve(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    public String servePng(String path, int width, int height) {
        return serve(path, png(width, height));
    }

    public static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean requested(String pathAndQuery) {
        return requests.contains(pathAndQuery);
    }

    /** Runs the main looper until the condition holds, as downloads and beacons end off it. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; events " + events + ", requests " + requests);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
