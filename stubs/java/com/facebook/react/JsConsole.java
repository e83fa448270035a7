// Part of the React Native stand-in: the JS console. It does the JS side's part and no more: a
// line calls a native module's @ReactMethod, reads its constants, or drives a view manager's view.
// Its page lines do the web pages' part (the host's too, with no JS engine): they call what the app
// added to a page, show the scripts the app runs there and answer them, and post on the page's port.
package com.facebook.react;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class JsConsole {
    private final ReactInstanceManager instance;
    private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "mqt_native_modules"));
    private final ExecutorService javaBridgeThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "JavaBridge"));
    private final Map<String, View> views = new HashMap<>();
    private int nextTag = 1;
    // The pages' side, as the app's WebViews report it (the test tree's ShadowPageWebView): the
    // objects added under a name (the newest wins), the scripts that wait for a result (the newest
    // is answered first) and the port the app last handed a page.
    private static final Map<String, Object> pageObjects = new ConcurrentHashMap<>();
    private static final Deque<ValueCallback<String>> pageResults = new ConcurrentLinkedDeque<>();
    private static volatile WebMessagePort pagePort;

    public JsConsole(ReactInstanceManager instance) {
        this.instance = instance;
    }

    private static void out(String line) {
        ReactContext.jsOutput.accept(line);
    }

    /**
     * Handles one console line; module calls run on the native modules thread, as in React Native.
     * The future is done when the module's method has returned (not its promise).
     */
    public Future<?> handle(String line) {
        line = line.trim();
        if (line.isEmpty()) return CompletableFuture.completedFuture(null);
        try {
            if (line.equals("modules")) {
                out("modules " + instance.getNativeModules().keySet() + " views " + instance.getViewManagers().keySet());
            } else if (line.startsWith("page ")) {
                page(line.substring(5).trim());
            } else if (line.startsWith("view ")) {
                String[] parts = line.split("\\s+", 4);
                List<JsonElement> args = parts.length > 3 ? parseArgs(parts[3]) : new ArrayList<>();
                runOnMain(() -> view(parts[1], parts[2], args.isEmpty() ? null : args.get(0)));
            } else {
                int space = line.indexOf(' ');
                String target = space < 0 ? line : line.substring(0, space);
                List<JsonElement> args = parseArgs(space < 0 ? "" : line.substring(space + 1));
                int dot = target.lastIndexOf('.');
                if (dot < 0) throw new IllegalArgumentException("expected Module.method, got " + target);
                String moduleName = target.substring(0, dot), methodName = target.substring(dot + 1);
                NativeModule module = instance.getNativeModules().get(moduleName);
                if (module == null) throw new IllegalArgumentException("no module " + moduleName);
                return nativeModulesThread.submit(() -> call(module, methodName, ReactMethod.class, args));
            }
        } catch (Exception e) {
            out("error " + e.getMessage());
        }
        return CompletableFuture.completedFuture(null);
    }

    private static List<JsonElement> parseArgs(String text) throws java.io.IOException {
        List<JsonElement> args = new ArrayList<>();
        if (text.isBlank()) return args;
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        while (reader.peek() != JsonToken.END_DOCUMENT) args.add(JsonParser.parseReader(reader));
        return args;
    }

    /** {@code page Name.method <json args…>}, {@code page result <json>}, {@code page post <json>}. */
    private void page(String line) throws java.io.IOException {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        if (target.equals("result")) {
            ValueCallback<String> result = pageResults.poll();
            if (result == null) throw new IllegalStateException("no script waits for a result");
            runOnMain(() -> {
                result.onReceiveValue(rest);
                out("done");
            });
        } else if (target.equals("post")) {
            WebMessagePort port = pagePort;
            if (port == null) throw new IllegalStateException("the page has no port");
            runOnMain(() -> {
                port.postMessage(new WebMessage(rest));
                out("done");
            });
        } else {
            int dot = target.lastIndexOf('.');
            Object object = dot < 0 ? null : pageObjects.get(target.substring(0, dot));
            if (object == null) throw new IllegalArgumentException("no window." + target);
            List<JsonElement> args = parseArgs(rest);
            javaBridgeThread.execute(() -> call(object, target.substring(dot + 1), JavascriptInterface.class, args));
        }
    }

    /** The app added an object to a page as window.<name>. */
    public static void pageObject(String name, Object object) {
        pageObjects.put(name, object);
    }

    /** The app runs a script in a page; a callback, if given, waits for the script's result. */
    public static void pageEval(String script, ValueCallback<String> result) {
        out("page eval " + script);
        if (result != null) pageResults.push(result);
    }

    /** The app posts a message to a page; a port it hands over becomes the page's port. */
    public static void pageMessage(WebMessage message) {
        out("page message " + message.getData());
        WebMessagePort[] ports = message.getPorts();
        if (ports == null || ports.length == 0) return;
        pagePort = ports[0];
        ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage posted) {
                pageMessage(posted);
            }
        });
    }

    private void call(Object target, String methodName, Class<? extends Annotation> marker, List<JsonElement> args) {
        try {
            if (methodName.equals("getConstants") && target instanceof com.facebook.react.bridge.ReactContextBaseJavaModule) {
                out("constants " + Arguments.toJson(((com.facebook.react.bridge.ReactContextBaseJavaModule) target).getConstants()));
                return;
            }
            Method method = null;
            for (Class<?> c = target.getClass(); c != null && method == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(methodName) && m.isAnnotationPresent(marker)) method = m;
                }
            }
            if (method == null) {
                String on = target instanceof NativeModule ? ((NativeModule) target).getName() : target.getClass().getSimpleName();
                throw new IllegalArgumentException("no @" + marker.getSimpleName() + " " + methodName + " on " + on);
            }
            method.setAccessible(true);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean hasPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            int jsArgs = hasPromise ? types.length - 1 : types.length;
            // Arguments the console line leaves out become null, or false or 0 for primitive
            // parameters, so the method still runs; React Native instead rejects a call whose
            // argument count differs from the method's JS parameters and never invokes the method.
            for (int i = 0; i < jsArgs; i++) values[i] = convert(i < args.size() ? args.get(i) : null, types[i]);
            if (hasPromise) values[jsArgs] = new ConsolePromise();
            Object result = method.invoke(target, values);
            if (method.getReturnType() != void.class) out("return " + Arguments.toJson(result));
            else if (!hasPromise) out("done");
        } catch (InvocationTargetException e) {
            out("error " + e.getCause());
        } catch (Exception e) {
            out("error " + e);
        }
    }

    private static Object convert(JsonElement json, Class<?> type) {
        Object value = Arguments.fromJson(json);
        if (value == null) return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == String.class && !(value instanceof String)) return json.toString();
        if (type == ReadableArray.class && !(value instanceof ReadableArray)) {
            JsonArray a = new JsonArray();
            a.add(json);
            return Arguments.fromJson(a);
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void view(String managerName, String name, JsonElement arg) {
        ViewManager manager = instance.getViewManagers().get(managerName);
        if (manager == null) throw new IllegalArgumentException("no view manager " + managerName);
        View view = views.get(managerName);
        if (view == null) {
            ReactContext context = instance.getCurrentReactContext();
            android.content.Context base = context.getCurrentActivity() != null ? context.getCurrentActivity() : context;
            view = manager.createView(nextTag++, new ThemedReactContext(instance.getCurrentReactContext(), base));
            views.put(managerName, view);
            // Mounted in the activity's window, as React Native mounts a view it creates.
            if (view.getParent() == null && context.getCurrentActivity() != null) {
                context.getCurrentActivity().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            out("view " + managerName + " " + view.getId());
        }
        for (Method m : manager.getClass().getMethods()) {
            ReactProp prop = m.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                try {
                    m.invoke(manager, view, convert(arg, m.getParameterTypes()[1]));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
                out("done");
                return;
            }
        }
        manager.receiveCommand(view, name, (ReadableArray) convert(arg, ReadableArray.class));
        out("done");
    }

    private static void runOnMain(Runnable r) {
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                out("error " + e.getMessage());
            }
        }, null);
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }

    public void shutdown() {
        nativeModulesThread.shutdownNow();
        javaBridgeThread.shutdownNow();
    }

    /** A promise whose outcome the console prints. */
    static class ConsolePromise implements Promise {
        @Override public void resolve(Object value) { out("resolve " + Arguments.toJson(value)); }
        @Override public void reject(String code, String message) { out("reject " + code + " " + message); }
        @Override public void reject(String code, Throwable t) { reject(code, t.getMessage()); }
        @Override public void reject(String code, String message, Throwable t) { reject(code, message); }
        @Override public void reject(Throwable t) { reject("EUNSPECIFIED", t.getMessage()); }
        /**
         * The message is also used as the error code here, whereas React Native's promise rejects
         * a message-only call with the code EUNSPECIFIED.
         */
        @Override public void reject(String message) { reject(message, message); }
    }
}
