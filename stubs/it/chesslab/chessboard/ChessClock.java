// Stand-in for the outside library it.chesslab.chessboard (not served by any registry): only the members this project calls.
package it.chesslab.chessboard;

/** The remaining time of each colour, in milliseconds; it never goes below 0. */
public final class ChessClock {

    private final long[] time = new long[2];

    public ChessClock() {
    }

    /** Sets the time of a colour from {hours, minutes, seconds}. */
    public void setClock(int color, int[] hms) {
        time[color] = hms[0] * 3600000L + hms[1] * 60000L + hms[2] * 1000L;
    }

    public void incTime(int color, int millis) {
        time[color] += millis;
    }

    public void decTime(int color, int millis) {
        time[color] = Math.max(0, time[color] - millis);
    }

    public long getTime(int color) {
        return time[color];
    }

    /** {hours, minutes, seconds} of the remaining time. */
    public int[] getClock(int color) {
        long seconds = time[color] / 1000;
        return new int[] { (int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60) };
    }

    /**
     * The remaining time as three fields joined by the separator: format 1 gives hours, minutes and seconds
     * ("1|05|09"), format 2 gives minutes, seconds and tenths ("4|07|3").
     */
    public String getClockString(int color, int format, String separator) {
        int[] hms = getClock(color);
        if (format == 2)
            return (hms[0] * 60 + hms[1]) + separator + twoDigits(hms[2]) + separator + (time[color] / 100 % 10);
        return hms[0] + separator + twoDigits(hms[1]) + separator + twoDigits(hms[2]);
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
