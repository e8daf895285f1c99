/*
 * Starts a helper program as a child process, with stderr merged into stdout, while a daemon
 * thread copies each output line into a list guarded by the Service's monitor. The constructor
 * blocks until a line holding the ready text appears within 30 seconds, or throws with the output
 * read so far. Tests then await lines by substring and clear the list between cases; stop kills
 * the process and waits for it to exit.
 */
package com.peldato.callmonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A program that the tests start in its own process, as the README does; its output lines are kept.
 */
public class Service {
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    public Service(String ready, String... command) throws IOException, InterruptedException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = out.readLine()) != null) {
                    // Inside the lambda, this is the Service, so the reader locks the same monitor
                    // as await and its notifyAll wakes it.
                    synchronized (this) {
                        lines.add(line);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                return;
            }
        });
        // A daemon thread, so a reader blocked on a process that never closes its output does not
        // keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (!await(ready, 1)) {
            throw new IOException("not started: " + lines);
        }
    }

    /**
     * The Open Message Queue broker unpacked by the build, on 127.0.0.1:7676.
     */
    public static Service broker() throws IOException, InterruptedException {
        String home = System.getProperty("mq.home");
        return new Service("[B1039]", JAVA,
                "-cp", home + "/lib/imqbroker.jar" + File.pathSeparator + home + "/lib/imqutil.jar",
                "-Dimq.home=" + home, "-Dimq.libhome=" + home + "/lib", "-Dimq.etchome=" + home + "/etc",
                "-Dimq.varhome=target/mqvar", "com.sun.messaging.jmq.jmsserver.Broker", "-tty", "-port", "7676",
                "-Dimq.hostname=127.0.0.1", "-Dimq.jmx.hostname=127.0.0.1");
    }

    /**
     * The recording system's SIP server stand-in on 127.0.0.1 at the port, streaming the WAV file.
     */
    public static Service sipServer(int port, String wav) throws IOException, InterruptedException {
        // The SIP server runs from this JVM's class path, with the port and the WAV file as its
        // two arguments.
        return new Service("sipserver: listening", JAVA, "-cp", System.getProperty("java.class.path"),
                "recorder.SipServer", Integer.toString(port), wav);
    }

    /**
     * Waits up to 30 seconds for count lines that hold the text.
     */
    public synchronized boolean await(String text, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (count(text) < count && System.currentTimeMillis() < end) {
            wait(100);
        }
        // Checked once more after the loop, so a line that arrives right at the deadline still
        // counts.
        return count(text) >= count;
    }

    private int count(String text) {
        int n = 0;
        for (String line : lines) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    public synchronized void clear() {
        lines.clear();
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting for the exit means the process's ports are freed before the caller goes on.
        process.waitFor();
    }
}
