/*
 * Formats byte counts as readable sizes in powers of 1024.
 */
package ch.renlevio.rbp.journal_lib.helpers;

import java.io.File;
import java.util.Locale;

public abstract class FileHelper {
    public static String getSizeHR(File file) {
        return getSizeHR(file.length());
    }

    public static String getSizeHR(long size) {
        String hr = "";

        int unit = 1024;
        if (size < unit) {
            hr = size + " B";
        } else {
            // The exponent picks the prefix: 1536 gives exp 1, so 'k' and 1536/1024, printed as
            // 1.5 kB in the default locale.
            int exp = (int) (Math.log(size) / Math.log(unit));
            char pre = "kMGTPE".charAt(exp - 1);
            hr = String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
        }

        return hr;
    }
}
