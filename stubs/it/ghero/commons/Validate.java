// Stand-in for the outside library it.ghero.commons (not served by any registry): only the members this project calls.
package it.ghero.commons;

public final class Validate {

    private Validate() {
    }

    public static void notNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("The value must not be null");
        }
    }

    public static void isTrue(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException("The condition must be true");
        }
    }

    public static void noNullElements(Object[] array) {
        notNull(array);
        for (Object element : array) {
            if (element == null) {
                throw new IllegalArgumentException("The array must not contain null elements");
            }
        }
    }

    public static void notEmpty(Object[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("The array must not be empty");
        }
    }
}
