package com.welnevik.pilot;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

/** Starts stubs/StandIn.java once, unless something already answers on 127.0.0.1:443. */
final class StandInHost {
    private static boolean answering() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return new File("target/stand-in/trust.p12").isFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so that tests starting together launch a single process.
     */
    static synchronized void ensure() throws Exception {
        if (answering()) return;
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "stubs/StandIn.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Polls every 100 ms for up to 600 tries, about 60 s, then fails setup.
        for (int i = 0; i < 600 && !answering(); i++) Thread.sleep(100);
        if (!answering()) throw new IllegalStateException("stand-in did not start");
    }

    /** A WebView request as the page makes it. */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Fixed answers: never a redirect, always a gesture, no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
