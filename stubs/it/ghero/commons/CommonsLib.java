// Stand-in for the outside library it.ghero.commons (not served by any registry): only the members this project calls.
package it.ghero.commons;

import java.util.Objects;

public final class CommonsLib {

    private CommonsLib() {
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** True when c is ancestor itself, a subclass of it or an implementation of it. */
    public static boolean isDescendant(Class<?> c, Class<?> ancestor) {
        return ancestor.isAssignableFrom(c);
    }
}
