/*
 * Stand-in for the browser's LiveConnect: the page's window object. The host stand-in registers
 * the window it gives to each applet.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class JSObject {
    private static final Map<Applet, JSObject> windows =
            Collections.synchronizedMap(new IdentityHashMap<Applet, JSObject>());

    public abstract Object call(String methodName, Object[] args);

    public static JSObject getWindow(Applet applet) {
        // Unregistered applets get null here; LiveConnect throws JSException instead.
        return windows.get(applet);
    }

    public static void setWindow(Applet applet, JSObject window) {
        windows.put(applet, window);
    }
}
