// Stand-in for the Flutter engine (which can't run here): a method call.
package s1;

import java.util.Map;

/** A method name and its arguments. */
public class m_2 {
    public final String method;
    public final Map<String, ?> arguments;

    public m_2(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Reads one argument, or null. */
    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
