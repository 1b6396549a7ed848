/*
 * Sets up crash reporting when the application starts: the report address is built from a string
 * resource and set before ACRA.init, replacing the annotation's formUri.
 */
package ch.renlevio.rbp.journal_lib;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
formUri = "")
public class JournalApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// crash reports go to the configured default host
		String host = getResources().getString(R.string.default_host);
		ACRA.getConfig().setFormUri(host + "/acra/report/submit");
		ACRA.init(this);
	}

}
