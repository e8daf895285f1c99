/*
 * Records each call the applet makes on the page as a string such as doDrawAudioMeter[L, 48], so
 * tests can filter the calls by name pattern or block until enough arrive. Every method locks the
 * page, and the notifyAll in call wakes a waiting await.
 */
package com.peldato.callmonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import netscape.javascript.JSObject;

/**
 * Page window for tests: keeps each call as "name[arg, arg]".
 */
public class RecordingPage extends JSObject {
    private final List<String> calls = new ArrayList<String>();

    @Override
    public synchronized Object call(String methodName, Object[] args) {
        calls.add(methodName + Arrays.asList(args));
        notifyAll();
        return null;
    }

    public synchronized void clear() {
        calls.clear();
    }

    /**
     * Waits up to 10 seconds for count calls to functions whose name starts with the pattern and
     * returns those made so far.
     */
    public synchronized List<String> await(String methodName, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<String> found = calls(methodName);
        // wait releases the lock, so call can record in the meantime. Past the deadline await
        // returns the shorter list instead of throwing, and callers assert on its size.
        while (found.size() < count && System.currentTimeMillis() < end) {
            wait(100);
            found = calls(methodName);
        }
        return found;
    }

    /**
     * The calls whose function name matches the pattern.
     */
    public synchronized List<String> calls(String namePattern) {
        List<String> found = new ArrayList<String>();
        for (String c : calls) {
            // The pattern is a regular-expression prefix: "on(Current|Listening)" matches
            // onCurrentCallChangeStatus[...], and "" matches every call.
            if (c.matches(namePattern + "\\w*\\[.*")) {
                found.add(c);
            }
        }
        return found;
    }
}
