/*
 * Builds user-facing messages from the properties lookup. Every key gets the MSG_ prefix, a
 * missing message shows as the bracketed prefixed key, and %name% placeholders are filled from an
 * optional map. getPlural picks a _ONE or _MANY variant and puts the grouped count in front.
 */
package com.sytania;

import java.util.Map;

public final class Messages {

    private static final String MESSAGE_PREFIX = "MSG_";

    private Messages() {
    }

    /**
     * <p>Returns true if there is a message for the given key, false if not.</p>
     */
    public static boolean hasMessage(final String key) {
        // A message that exists but is empty still counts as present; only null means absent.
        final String localizedMessage = TranslationLookup.translate(MESSAGE_PREFIX + key);
        return localizedMessage != null;
    }

    /**
     * <p>Returns the message in current locale for the given key.</p>
     */
    public static String get(final String key) {
        return getWithParams(key, null);
    }

    /**
     * <p>Returns the message with parameters substituted in current locale for the given key,
     * or the prefixed key in square brackets when there is no message.</p>
     * @param key key of the text
     * @param params values for the {@code %name%} placeholders of the message, may be null
     */
    public static String getWithParams(final String key, final Map<String, String> params) {
        final String rawMessageKey = MESSAGE_PREFIX + key;
        final String localizedMessage = TranslationLookup.translate(rawMessageKey);
        // Example: a missing key HELLO yields [MSG_HELLO]; placeholders are filled only in a
        // message that was found.
        return localizedMessage != null ? substitute(localizedMessage, params) : "[" + rawMessageKey + "]";
    }

    public static String getPlural(int quantity, final String plural) {
        // Only exactly 1 takes the _ONE key, while 0, negatives and every other count take _MANY.
        // Example: 1500 with GAMES gives the grouped 1500, a space, then MSG_GAMES_MANY.
        final String localizedMessage = TextFormat.groupThousands(quantity) + " " + get(plural + (quantity == 1 ? "_ONE" : "_MANY"));
        return localizedMessage;
    }

    /**
     * <p>Replaces every {@code %name%} placeholder with the value given for {@code name};
     * null values are skipped.</p>
     *
     * @param message message with placeholders
     * @param params values for the placeholders, may be null
     */
    private static String substitute(final String message, final Map<String, String> params) {
        if (message.isEmpty() || params == null || params.isEmpty()) {
            return message;
        }

        final StringBuilder sb = new StringBuilder(message);
        for (Map.Entry<String, String> entry: params.entrySet()) {
            final String placeholder = "%" + entry.getKey() + "%";
            final String replacement = entry.getValue();
            if (replacement == null) {
                continue;
            }
            int idx;
            // Every occurrence is replaced, searching again from the start after each one.
            // Example: "%n% of %n%" with n=3 becomes "3 of 3".
            while ((idx = sb.indexOf(placeholder)) != -1) {
                sb.replace(idx, idx + placeholder.length(), replacement);
            }
        }
        return sb.toString();
    }
}
