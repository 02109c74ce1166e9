package com.draranor.majdapp;

import android.content.Context;
import android.os.Looper;

import com.draranor.majdapp.Utils.Config;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in (stubs/server) once per JVM on a free port and points the app at it.
 */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    /** Starts the server if needed and sets the app's server setting to it. */
    public static synchronized void use(Context ctx) {
        if (server == null) {
            server = StubServer.start(0, Paths.get("stubs/data"));
        }
        Config.setServer(ctx, "http://127.0.0.1:" + server.port() + "/");
    }

    /** The running server (started by {@link #use}). */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0, Paths.get("stubs/data"));
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after about 10 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted while waiting");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            fail("condition not met within 10 s");
        }
    }
}
