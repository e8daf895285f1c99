/*
 * Stand-in for the browser and its Java plug-in, the applet's host: passes the applet its
 * parameters, gives it the page's window, runs its life cycle, and calls its public methods
 * for the page, one line of standard input a call ("setVolume 0.5"), as LiveConnect does.
 */
package browser;

import com.peldato.callmonitor.CallMonitor;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

public class PluginHost implements AppletStub {
    private final Map<String, String> params;

    /**
     * The page's window: prints each call the applet makes on it.
     */
    public static class Page extends JSObject {
        @Override
        public Object call(String methodName, Object[] args) {
            StringBuilder line = new StringBuilder("page: " + methodName + "(");
            for (int i = 0; i < args.length; i++) {
                line.append(i > 0 ? ", " : "").append(args[i]);
            }
            System.out.println(line.append(")"));
            return null;
        }
    }

    public PluginHost(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Arguments are the applet's parameters: configurl=... operator_id=... rooturl=...
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        CallMonitor applet = load(params, new Page());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                System.out.println("host: " + line.trim() + " -> " + invoke(applet, line));
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("host: error " + line.trim() + " -> " + cause);
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    public static CallMonitor load(Map<String, String> params, JSObject window) {
        CallMonitor applet = new CallMonitor();
        applet.setStub(new PluginHost(params));
        JSObject.setWindow(applet, window);
        applet.init();
        applet.start();
        return applet;
    }

    /**
     * Calls the applet's public method of that name and number of arguments.
     */
    public static Object invoke(Object applet, String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        for (Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(words[0]) && m.getParameterTypes().length == words.length - 1) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(words[i + 1], types[i]);
                }
                return m.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class) {
            return Integer.valueOf(word);
        } else if (type == float.class) {
            return Float.valueOf(word);
        } else if (type == Boolean.class) {
            return Boolean.valueOf(word);
        }
        return word;
    }

    @Override
    public boolean isActive() {
        // Always true here; under the Java Plug-in an applet is active only between start and
        // stop.
        return true;
    }

    @Override
    public URL getDocumentBase() {
        // Returns the rooturl code base, or null without it, where the Java Plug-in gives the URL
        // of the page that holds the applet.
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            return params.containsKey("rooturl") ? new URL(params.get("rooturl")) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        // Null here, so the applet gets no context from getAppletContext; the Java Plug-in always
        // provides one.
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
