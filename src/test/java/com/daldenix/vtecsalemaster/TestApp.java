/*
 * Shared setup for the Robolectric tests. One BackendServer is started lazily on a temporary copy
 * of the sample data and reused for the whole run, and every backend() call clears static
 * singletons so each test's new application is used. through, offline and emptyBodies swap the
 * JVM-wide ProxySelector only for the length of one step. idleUntil drives the paused main looper
 * while background threads finish their work.
 */
package com.daldenix.vtecsalemaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;

import stub.backend.BackendServer;

/** Test support: one backend stand-in for the whole run, and a clean app state for each test. */
public final class TestApp {
    /**
     * server and data are set together on the first backend() call and never cleared. Tokens,
     * stored records and edited files therefore carry over from one test to the next.
     */
    private static BackendServer server;
    private static Path data;

    private TestApp() {
    }

    /** Starts the stand-in on a copy of its sample data and points the app at it. */
    public static synchronized String backend() throws IOException {
        if (server == null) {
            // Tests that rewrite data files change this temporary copy, never stubs/backend/data
            // itself.
            data = Files.createTempDirectory("backend-data");
            copy(Paths.get("stubs/backend/data"), data);
            server = BackendServer.start(data);
            System.setProperty("backend.url", server.baseUrl());
        }
        // This runs on every call, not only the first, because each test gets a new application
        // and data folder.
        resetSingletons();
        return server.baseUrl();
    }

    public static BackendServer server() {
        return server;
    }

    /** The stand-in's data folder: a test may change a file and must put it back. */
    public static Path data() {
        return data;
    }

    /**
     * Files.walk yields a directory before its contents, so each folder exists before files are
     * copied into it, and existing files are overwritten. The relative path is resolved as a
     * string, so the two trees may come from different file systems.
     */
    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Works like Runnable but may throw any exception, so test bodies with checked calls can be
     * passed as lambdas.
     */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step with every request of the app sent to the HTTP proxy at that address. */
    public static void through(InetSocketAddress proxy, Step step) throws Exception {
        // ProxySelector is global to the JVM. The previous selector is saved here and restored in
        // finally, even when the step throws.
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            step.run();
        } finally {
            ProxySelector.setDefault(normal);
        }
    }

    /** Runs the step with every request of the app failing, as when the network drops. */
    public static void offline(Step step) throws Exception {
        // Port 1 on loopback normally has no listener, so each connection to the proxy is refused.
        through(new InetSocketAddress("127.0.0.1", 1), step);
    }

    /** Runs the step with every request of the app answered with an empty body. */
    public static void emptyBodies(Step step) throws Exception {
        // Port 0 lets the system choose a free port. Length -1 in sendResponseHeaders means the
        // 200 response carries no body at all.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            through(empty.getAddress(), step);
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            empty.stop(0);
        }
    }

    /**
     * Runs the main looper, its clock moving on as the real one does, until the condition holds;
     * background threads post to it.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Each round moves the main looper's clock on by 20 ms, then sleeps 20 ms of real time so
        // background threads can post. The condition is checked before the deadline, so a timeout
        // of 0 still runs one full round, and a condition still false after the deadline fails
        // with "timed out".
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The ORM helpers, DAOs and DataGetter keep the first Context they get in static fields; each
     * Robolectric test has a new application and data folder, so they are dropped between tests.
     * So are EventBus's default bus and FileProvider's paths.
     */
    public static void resetSingletons() {
        try {
            // base is the resource path of the app's Widget package, which is used below to find
            // the Dao classes on disk.
            String base = "com/daldenix/vtecsalemaster/Widget/";
            reset("com.daldenix.vtecsalemaster.Widget.ORM.DBHelper");
            reset("com.daldenix.vtecsalemaster.Widget.BackendData.DataGetter");
            // the fragments of earlier tests are never stopped: their subscriptions go too
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            // FileProvider keeps the first data folder it sees for its authority
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // Lists the compiled classes in the Dao package folder that the class loader finds.
            // new File(URI) accepts only file: URIs, so this needs the classes in a directory, not
            // in a jar.
            File dao = new File(TestApp.class.getClassLoader().getResource(base + "ORM/Dao").toURI());
            for (String name : dao.list()) {
                // Names containing $ belong to nested or anonymous classes, which are skipped.
                if (name.endsWith(".class") && !name.contains("$")) {
                    reset("com.daldenix.vtecsalemaster.Widget.ORM.Dao." + name.replace(".class", ""));
                }
            }
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets to null a static field named exactly instance. A class without such a field is left
     * unchanged.
     */
    private static void reset(String className) throws ReflectiveOperationException {
        for (Field f : Class.forName(className).getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getName().equals("instance")) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
