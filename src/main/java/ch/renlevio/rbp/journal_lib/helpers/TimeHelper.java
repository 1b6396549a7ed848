/*
 * Renders a millisecond duration as h:mm:ss, prefixed by whole days when there are any.
 */
package ch.renlevio.rbp.journal_lib.helpers;

import java.util.Locale;

public abstract class TimeHelper {
    private static final long MILLISECONDS = 1000;
    private static final long SECONDS = 60;
    private static final long MINUTES = 60;

    public static String getMillisecondsHR(long ms) {
        Locale locale = Locale.ENGLISH;

        // The sub-second part is dropped; for example 90061000 ms gives 1 s, 1 min and 25 h, so 1
        // d and 1 h, printed as 1d1:01:01.
        ms = ms / MILLISECONDS;
        int s = (int) (ms % SECONDS);
        ms = ms / SECONDS;
        int m = (int) (ms % MINUTES);
        ms = ms / MINUTES;
        int h = (int) (ms % 24);
        int d = (int) (ms / 24);

        if (d == 0) {
            return String.format(locale, "%d:%02d:%02d", h, m, s);
        } else {
            return String.format(locale, "%dd%d:%02d:%02d", d, h, m, s);
        }
    }
}
