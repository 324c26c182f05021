// Stand-in for the Flutter engine (which can't run here): a method call.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name and its arguments. */
public class MethodCall {
    public final String method;
    public final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Reads one argument, or null. */
    public Object argument(String key) {
        // Returns Object; Flutter's is generic, needing no cast.
        return arguments == null ? null : arguments.get(key);
    }
}
