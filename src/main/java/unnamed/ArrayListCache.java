/*
 * Calling the empty warmUp forces class loading, which runs the static block creating a
 * ThreadLocal.
 */
package unnamed;

import java.util.ArrayList;

public final class ArrayListCache {

    static {
        new ThreadLocal<ArrayList<?>>() {
            @Override
            protected final ArrayList<?> initialValue() { return new ArrayList<Object>(); }
        };
    }

    public static void warmUp() { }
}
