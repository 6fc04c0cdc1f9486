/*
 * Formats numbers and dates for display. Grouping and decimal separators come from the locale of
 * the current application language. Fixed-point rounding and zero padding are done by hand in
 * formatFixed so the digit count is exact.
 */
package com.sytania;

import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Number and date formatting for the current application language. */
public final class TextFormat {

    /** The date pattern used for formatted dates. */
    public static final String DATE_PATTERN = "dd/MM/yyyy";

    private TextFormat() {
    }

    /** Formats a whole number with the grouping separator of the current language. */
    public static String groupThousands(long value) {
        char separator = DecimalFormatSymbols.getInstance(AppLanguage.getCurrent().getLocale())
            .getGroupingSeparator();
        String digits = Long.toString(Math.abs(value));
        StringBuilder result = new StringBuilder(digits.length() + digits.length() / 3 + 1);
        // The first group takes the leftover digits, or a full three when the length divides
        // evenly. Example: 1234567 gives head 1 and the groups 1, 234, 567; 123456 gives head 3.
        int head = digits.length() % 3 == 0 ? 3 : digits.length() % 3;
        result.append(digits, 0, head);
        for (int index = head; index < digits.length(); index += 3) {
            result.append(separator).append(digits, index, index + 3);
        }
        // The sign is added after grouping so it never counts toward a group.
        return value < 0 ? "-" + result : result.toString();
    }

    /** Formats a date as dd/MM/yyyy; {@code null} gives an empty string. */
    public static String formatDate(LocalDate date) {
        if (date == null) {
            return "";
        }
        return date.format(DateTimeFormatter.ofPattern(DATE_PATTERN));
    }

    /**
     * Formats {@code value} with exactly {@code places} fractional digits and '.' as
     * decimal separator, optionally with a '+' sign for non-negative values.
     */
    public static String formatFixed(double value, int places, boolean explicitSign) {
        // Math.round rounds halves upward, so 2.5 with 0 places gives 3 and -2.5 gives -2. A value
        // that rounds to zero, such as -0.004 with 2 places, prints 0.00, or +0.00 with
        // explicitSign.
        long rounded = Math.round(value * Math.pow(10.0, places));
        boolean positive = rounded >= 0;
        StringBuilder digits = new StringBuilder(String.valueOf(Math.abs(rounded)));
        // Example: 0.05 with 3 places rounds to 50, is padded to 0050, and the point goes three
        // from the end, giving 0.050.
        int padding = places + 1 - digits.length();
        for (int index = 0; index < padding; index++) {
            digits.insert(0, "0");
        }
        if (!positive) {
            digits.insert(0, "-");
        } else if (explicitSign) {
            digits.insert(0, "+");
        }
        // The point is counted from the end, so the sign in front does not move it.
        int point = digits.length() - places;
        return digits.substring(0, point) + (places > 0 ? "." : "") + digits.substring(point);
    }

    /** Like {@link #formatFixed} without sign, using the decimal separator of the current language. */
    public static String formatLocalized(double value, int places) {
        char separator = DecimalFormatSymbols.getInstance(AppLanguage.getCurrent().getLocale())
            .getDecimalSeparator();
        // One replace is enough because formatFixed writes at most one '.' and no grouping.
        return formatFixed(value, places, false).replace('.', separator);
    }
}
