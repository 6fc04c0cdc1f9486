// Stand-in for the outside library it.ghero.commons (not served by any registry): only the members this project calls.
package it.ghero.commons;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Objects;

public final class ArrayLib {

    private ArrayLib() {
    }

    public static String[] getStringArray(Collection<String> values) {
        return values.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] getArray(Collection<? extends T> values, Class<T> type) {
        return values.toArray((T[]) Array.newInstance(type, values.size()));
    }

    public static boolean contains(Object[] array, Object value) {
        if (array != null) {
            for (Object element : array) {
                if (Objects.equals(element, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toString(Object[] array) {
        return toString(array, "[", "]", ", ", "null", "null");
    }

    /**
     * Text of an array: prefix, the elements between separators, suffix (null prefix or suffix: none);
     * nullArrayText stands for a null array, nullElementText for a null element.
     */
    public static String toString(Object[] array, String prefix, String suffix, String separator,
            String nullArrayText, String nullElementText) {
        if (array == null) {
            return nullArrayText;
        }
        StringBuilder sb = new StringBuilder(StringLib.safe(prefix));
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(StringLib.safe(separator));
            }
            sb.append(array[i] == null ? nullElementText : array[i].toString());
        }
        return sb.append(StringLib.safe(suffix)).toString();
    }
}
