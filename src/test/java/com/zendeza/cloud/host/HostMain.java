/*
 * Command line entry point for StartRun. When cloud.server is unset, it picks a free local port
 * and sets the server address and its upload, files and study addresses under it. It passes the
 * start form and its words as system properties, runs StartRun through JUnitCore, prints each
 * failure's trace, and exits with 0 on success or 1 otherwise.
 */
package com.zendeza.cloud.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program as a host app would: the cloud server stand-in, then StartRun under
 * Robolectric. Arguments: the CloudSdk start form (default startLogin) and its arguments.
 */
public class HostMain {
    public static void main(String[] args) throws java.io.IOException {
        // the app reads the setting when its Application starts, before the run starts the stand-in
        if (System.getProperty("cloud.server") == null) {
            // Port 0 lets the system choose a free port, and the socket closes at once so the port
            // is free again for the server.
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                System.setProperty("cloud.server", "http://127.0.0.1:" + free.getLocalPort());
            }
            System.setProperty("cloud.upload", System.getProperty("cloud.server") + "/upload");
            System.setProperty("cloud.files", System.getProperty("cloud.server") + "/files/");
            System.setProperty("cloud.study", System.getProperty("cloud.server") + "/app/page/selfstudy");
        }
        if (args.length > 0) {
            System.setProperty("start", args[0]);
            // The remaining arguments are joined by spaces and StartRun splits them again on
            // whitespace, so an argument that contains a space becomes several.
            System.setProperty("start.args", String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)));
        }
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
