package com.peldato.callmonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the Open Message Queue broker unpacked by the build, on 127.0.0.1:7676, as the README does.
 */
public class Broker {

    public static Process start() throws IOException {
        String home = System.getProperty("mq.home");
        Process broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", home + "/lib/imqbroker.jar" + File.pathSeparator + home + "/lib/imqutil.jar",
                "-Dimq.home=" + home, "-Dimq.libhome=" + home + "/lib", "-Dimq.etchome=" + home + "/etc",
                "-Dimq.varhome=target/mqvar", "com.sun.messaging.jmq.jmsserver.Broker", "-tty", "-port", "7676",
                "-Dimq.hostname=127.0.0.1", "-Dimq.jmx.hostname=127.0.0.1").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(broker.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !(line.contains("[B1039]") && line.contains("ready"))) {
            continue;
        }
        if (line == null) {
            throw new IOException("broker ended before it was ready");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    continue;
                }
            } catch (IOException e) {
                return;
            }
        });
        drain.setDaemon(true);
        drain.start();
        return broker;
    }
}
