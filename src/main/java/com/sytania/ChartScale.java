/*
 * The scales of the tactics chart: values and times of the samples turned into fractions of the
 * plot (0 at the bottom or left, 1 at the top or right), round value ticks covering the samples
 * and date ticks spread over the range.
 */
package com.sytania;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Scale del grafico della tattica.
 */
public final class ChartScale {

    /** Un campione del grafico in frazioni del riquadro. */
    public record ChartSample(double getX, double getY) {
    }

    private static final int[] STEPS= { 10, 20, 50, 100, 200, 500 };

    private final LocalDateTime start;
    private final LocalDateTime end;
    private final int min;
    private final int max;
    private final int step;

    private ChartScale(LocalDateTime start, LocalDateTime end, int min, int max, int step) {
        this.start= start;
        this.end= end;
        this.min= min;
        this.max= max;
        this.step= step;
    }

    /** Vero con almeno un campione in un intervallo non vuoto */
    public static boolean isRenderable(List<Stats.ChartEntry> data, LocalDateTime start, LocalDateTime end) {
        return !data.isEmpty() && start != null && end != null && start.isBefore(end);
    }

    /** Vero se il riquadro resta dentro i margini del grafico */
    public static boolean hasSize(double width, double height) {
        return width > 80 && height > 60;
    }

    public static ChartScale create(List<Stats.ChartEntry> data, LocalDateTime start, LocalDateTime end) {
        int low= data.stream().mapToInt(Stats.ChartEntry::value).min().orElseThrow();
        int high= data.stream().mapToInt(Stats.ChartEntry::value).max().orElseThrow();
        int step= STEPS[STEPS.length - 1];
        for (int candidate : STEPS) {
            if ((high - low) / candidate <= 4) {
                step= candidate;
                break;
            }
        }
        int min= Math.floorDiv(low, step) * step;
        return new ChartScale(start, end, min, Math.max(min + step, -Math.floorDiv(-high, step) * step), step);
    }

    public List<Integer> getValueTicks() {
        List<Integer> ticks= new ArrayList<>();
        for (int value= min; value <= max; value+= step) {
            ticks.add(value);
        }
        return ticks;
    }

    public double yOf(int value) {
        return (double) (value - min) / (max - min);
    }

    /** Al piu' sei giorni, a intervalli uguali, dal primo dopo l'inizio */
    public List<LocalDate> getDateTicks() {
        long days= ChronoUnit.DAYS.between(start.toLocalDate(), end.toLocalDate());
        long every= Math.max(1, (days + 5) / 6);
        List<LocalDate> ticks= new ArrayList<>();
        for (LocalDate day= start.toLocalDate().plusDays(1); !day.atStartOfDay().isAfter(end); day= day.plusDays(every)) {
            ticks.add(day);
        }
        return ticks;
    }

    public double xOf(LocalDateTime time) {
        return (double) Duration.between(start, time).toMillis() / Duration.between(start, end).toMillis();
    }

    public List<ChartSample> samples(List<Stats.ChartEntry> data) {
        return data.stream().map(entry-> new ChartSample(xOf(entry.time()), yOf(entry.value()))).toList();
    }

    public static String formatDateLabel(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("d/M"));
    }

    /** L'ultimo valore */
    public static String formatLatest(List<Stats.ChartEntry> data) {
        return String.valueOf(data.getLast().value());
    }

    /** L'etichetta sta sopra la fine della linea, o sotto se uscirebbe dall'alto del riquadro */
    public static double labelY(double endY, double labelHeight, double top) {
        return endY - labelHeight - 6 < top ? endY + 6 : endY - labelHeight - 6;
    }
}
