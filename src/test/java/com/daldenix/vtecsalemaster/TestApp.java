package com.daldenix.vtecsalemaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.core.content.FileProvider;

import org.greenrobot.eventbus.EventBus;

import stub.backend.BackendServer;

/** Test support: one backend stand-in for the whole run, and a clean app state for each test. */
public final class TestApp {
    private static BackendServer server;
    private static Path data;

    private TestApp() {
    }

    /** Starts the stand-in on a copy of its sample data and points the app at it. */
    public static synchronized String backend() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("backend-data");
            copy(Paths.get("stubs/backend/data"), data);
            server = BackendServer.start(data);
            System.setProperty("backend.url", server.baseUrl());
        }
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
     * Runs the main looper, its clock moving on as the real one does, until the condition holds;
     * background threads post to it.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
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
            File dao = new File(TestApp.class.getClassLoader().getResource(base + "ORM/Dao").toURI());
            for (String name : dao.list()) {
                if (name.endsWith(".class") && !name.contains("$")) {
                    reset("com.daldenix.vtecsalemaster.Widget.ORM.Dao." + name.replace(".class", ""));
                }
            }
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    private static void reset(String className) throws ReflectiveOperationException {
        for (Field f : Class.forName(className).getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getName().equals("instance")) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
