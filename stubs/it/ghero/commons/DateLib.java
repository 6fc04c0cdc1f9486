// Stand-in for the outside library it.ghero.commons (not served by any registry): only the members this project calls.
package it.ghero.commons;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateLib {

    private DateLib() {
    }

    public static String format(Date date, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /** Parses the whole text in the default time zone; a text that does not match the pattern fails. */
    public static Date parse(String text, String pattern, Locale locale) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = text == null ? null : format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new ParseException("Unparseable date: " + text, position.getErrorIndex());
        }
        return date;
    }
}
