// Stand-in for the Flutter engine's DartExecutor: it plays the Dart side of every channel. The
// Dart side calls the app's handlers by channel name (callApp), listens to and cancels event
// streams (listen, cancel), and keeps what the app invokes on a channel (invokedByApp).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> appCalls = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        appCalls.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(call);
    }

    /** Dart calls a method on the app's channel; the reply shows what the handler answered. */
    public Reply callApp(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, decoded(arguments)), reply);
        return reply;
    }

    /** Lists and maps reach the app as ArrayList and HashMap, as Flutter's message codec gives them. */
    private static Object decoded(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(decoded(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), decoded(entry.getValue()));
            }
            return map;
        }
        return value;
    }

    /** Dart listens to an event channel; the list grows with each event the app sends. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = new CopyOnWriteArrayList<>();
        streamHandlers.get(channel).onListen(arguments, events::add);
        return events;
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }

    /** The calls that the app made on a channel to the Dart side. */
    public List<MethodCall> invokedByApp(String channel) {
        return appCalls.getOrDefault(channel, new ArrayList<>());
    }

    /** What the app answered to one call: no reply, success with a value, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public String status = "no reply";
        public Object value;

        @Override
        public void success(Object result) {
            status = "success";
            value = result;
        }

        @Override
        public void notImplemented() {
            status = "notImplemented";
        }

        @Override
        public String toString() {
            return "success".equals(status) ? status + ": " + value : status;
        }
    }
}
