/*
 * Builds a fixed, insertion-ordered set of three integer status codes once, in the static
 * initializer, and publishes it as a shared constant.
 */
package app.player;

import java.util.LinkedHashSet;

import kotlin.collections.MapsKt;

/** The HTTP status codes 401, 403 and 406. */
public abstract class HttpStatusCodes {
    public static final LinkedHashSet<Integer> CODES;

    static {
        Integer[] codes = {401, 403, 406};
        LinkedHashSet<Integer> set = new LinkedHashSet<>(MapsKt.mapCapacity(codes.length));
        for (int i = 0; i < codes.length; i++) {
            set.add(codes[i]);
        }
        CODES = set;
    }
}
