/*
 * Reports an emulator only when Build.PRODUCT exactly equals one of two fixed product names.
 */
package ch.renlevio.rbp.journal_lib.helpers;

import android.os.Build;

public abstract class EnvHelper {
    public static boolean isEmulator() {
        return (Build.PRODUCT.equals("full_x86") || Build.PRODUCT.equals("sdk"));
    }
}
