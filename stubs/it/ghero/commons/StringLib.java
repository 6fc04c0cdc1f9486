// Stand-in for the outside library it.ghero.commons (not served by any registry): only the members this project calls.
package it.ghero.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class StringLib {

    private StringLib() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String safe(String s) {
        return s == null ? "" : s;
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String capitalize(String s) {
        return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String uncapitalize(String s) {
        return isEmpty(s) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    public static String substringAfterLast(String s, String separator) {
        if (s == null) {
            return null;
        }
        int i = s.lastIndexOf(separator);
        return i < 0 ? "" : s.substring(i + separator.length());
    }

    public static String substringAfter(String s, String separator) {
        if (s == null) {
            return null;
        }
        int i = s.indexOf(separator);
        return i < 0 ? "" : s.substring(i + separator.length());
    }

    public static String substringBefore(String s, String separator) {
        if (s == null) {
            return null;
        }
        int i = s.indexOf(separator);
        return i < 0 ? s : s.substring(0, i);
    }

    public static String[] getTokens(String s, String delimiters) {
        List<String> tokens = new ArrayList<>();
        if (s != null) {
            StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
            while (tokenizer.hasMoreTokens()) {
                tokens.add(tokenizer.nextToken());
            }
        }
        return tokens.toArray(new String[0]);
    }

    public static String[] getTokens(String s, char delimiter) {
        return getTokens(s, String.valueOf(delimiter));
    }

    /** Joins parts[from..to], both ends included. */
    public static String join(String[] parts, String separator, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to && i < parts.length; i++) {
            if (i > from) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String paddingLeft(String s, int length, char c) {
        String text = safe(s);
        return text.length() >= length ? text : repeat(c, length - text.length()) + text;
    }

    public static String paddingRight(String s, int length, char c) {
        String text = safe(s);
        return text.length() >= length ? text : text + repeat(c, length - text.length());
    }

    public static String repeat(char c, int count) {
        return count <= 0 ? "" : String.valueOf(c).repeat(count);
    }
}
