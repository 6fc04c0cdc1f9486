/*
 * Date pickers whose value travels as a PGN date text (yyyy.MM.dd): the picker shows the date in
 * TextFormat's pattern, getPgnDate gives the PGN text ("" without a date) and setDate takes one back,
 * leaving the picker empty for a date that is missing or partly unknown ("2020.??.??"). Text that
 * isn't a real date (31/02) keeps the chosen date and stays in the field, and getCheckedText hands
 * it on for the check to refuse.
 */
package com.sytania;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/** Selettori di date con testo PGN. */
final class DatePickers {

    private static final DateTimeFormatter PGN_DATE = DateTimeFormatter.ofPattern("uuuu.MM.dd")
            .withResolverStyle(ResolverStyle.STRICT);
    // Strict resolving needs the proleptic year (u) instead of the year of era (y).
    private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter
            .ofPattern(TextFormat.DATE_PATTERN.replace('y', 'u')).withResolverStyle(ResolverStyle.STRICT);

    private DatePickers() {
    }

    static DatePicker create() {
        DatePicker picker = new DatePicker();
        picker.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate date) {
                return date == null ? "" : SHOWN_DATE.format(date);
            }

            @Override
            public LocalDate fromString(String text) {
                // Leaving the field with text that isn't a date keeps the chosen date and the text.
                LocalDate date = parse(text);
                return date == null && text != null && !text.isBlank() ? picker.getValue() : date;
            }
        });
        return picker;
    }

    /** La data scelta come testo PGN, vuota senza data. */
    static String getPgnDate(DatePicker picker) {
        // The typed text counts even before the editor commits it.
        LocalDate date = parse(picker.getEditor().getText());
        return date == null ? "" : PGN_DATE.format(date);
    }

    /** Come getPgnDate, ma un testo che non è una data vera resta com'è, perché il controllo lo rifiuti. */
    static String getCheckedText(DatePicker picker) {
        String date = getPgnDate(picker);
        return date.isEmpty() ? picker.getEditor().getText().trim() : date;
    }

    private static LocalDate parse(String text) {
        try {
            return text == null || text.isBlank() ? null : LocalDate.parse(text.trim(), SHOWN_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Imposta la data da un testo PGN; una data mancante o incompleta svuota il selettore. */
    static void setDate(DatePicker picker, String pgnDate) {
        LocalDate date;
        try {
            date = pgnDate == null ? null : LocalDate.parse(pgnDate.trim(), PGN_DATE);
        } catch (DateTimeParseException e) {
            date = null;
        }
        picker.setValue(date);
    }
}
