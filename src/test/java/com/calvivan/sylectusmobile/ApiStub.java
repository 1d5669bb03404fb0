package com.calvivan.sylectusmobile;

import android.content.Context;

import com.calvivan.sylectusmobile.data.Preferences;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Test helper: runs the mobile API stub (stubs/server) as its own process on port 443, once per
 * test JVM, and reads the lines it prints. The set-up host and localhost reach it through the
 * hosts file and trust store that surefire's argLine names.
 */
public final class ApiStub {
    public static final String HOST = "www.fleetlink.example";
    private static final File LOG = new File("target/stub.log");

    private ApiStub() {
    }

    /** Starts the stub unless this JVM already did; returns once it listens. */
    public static synchronized void start() throws Exception {
        // System properties are shared by every Robolectric sandbox of the JVM.
        if (System.getProperties().get("mobileapi.stub") != null) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process process = new ProcessBuilder(java, "stubs/server/MobileApiStub.java", "443",
                "target/stub.p12", HOST, "stubs/server/mobileapi-data.txt")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        System.getProperties().put("mobileapi.stub", process);
        for (int i = 0; i < 300 && !log().contains("listening"); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("stub ended: " + log());
            }
            Thread.sleep(100);
        }
    }

    /** Everything the stub printed so far. */
    public static String log() throws Exception {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The lines the stub printed after the first `skip` ones. */
    public static List<String> linesAfter(int skip) throws Exception {
        List<String> lines = Files.readAllLines(LOG.toPath());
        return lines.subList(Math.min(skip, lines.size()), lines.size());
    }

    public static int lineCount() throws Exception {
        return Files.readAllLines(LOG.toPath()).size();
    }

    /**
     * Points the app at a server that takes the connection and never answers, runs the step and
     * fails if it held its thread for 5 s. The server then closes, so the request fails.
     */
    public static void whileSilent(Context context, String step, Runnable action) throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            Preferences.setWebURL(context, "localhost:" + silent.getLocalPort());
            long start = System.nanoTime();
            action.run();
            if (System.nanoTime() - start >= 5_000_000_000L) {
                throw new AssertionError(step + " held the screen");
            }
        }
    }

    /** Stores what set-up stores for the stub's phone with this id (see its data file). */
    public static void setUpPhone(Context context, int phoneId, int corp, boolean bidding) {
        Preferences.setCorpID(context, corp);
        Preferences.setDeviceCode(context, phoneId);
        Preferences.setDeviceName(context, "Truck");
        Preferences.setWebURL(context, HOST);
        Preferences.setPartnerLoad(context, false);
        Preferences.setVLVLoad(context, false);
        Preferences.setDriverBidding(context, bidding);
        Preferences.setSetup(context, true);
    }
}
