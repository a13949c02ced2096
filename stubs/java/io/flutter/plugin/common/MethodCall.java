// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments as Flutter's
// standard codec delivers them (HashMap, ArrayList, String, Boolean, Integer).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a map; null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's MethodCall also reads JSONObject arguments and throws ClassCastException for
        // other types; here those give null.
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        return null;
    }
}
