package ch.renlevio.rbp.journal_lib;

import android.app.Activity;

import ch.renlevio.rbp.journal_lib.activities.StartActivity;

import java.io.File;

import journalstub.JournalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (not a test: no assertions, not part of the
 * test run). Starts the stand-in server of stubs/ at the app's default_host (unless
 * -Dstandin=false), then the launcher activity, lets the start-up thread finish, prints the activity it
 * ends on and saves a screenshot of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        JournalServer server = null;
        // The server starts unless the property is exactly "false"; an absent property starts it.
        if (!"false".equals(System.getProperty("standin"))) {
            server = new JournalServer(new File("stubs"), JournalServer.DEFAULT_PORT, "1.0").start();
        }
        AppRunner app = new AppRunner().start();
        long end = System.currentTimeMillis() + 60000;
        // Up to 60 s in 500 ms rounds while the start-up screen is still on top.
        while (System.currentTimeMillis() < end && app.current() instanceof StartActivity) {
            app.settle(null, 500);
        }
        // Two more seconds for the screen that follows to settle.
        Activity activity = app.settle(null, 2000);
        System.out.println("The app shows: " + (activity == null ? "nothing" : activity.getClass().getName()));
        System.out.println("Screenshot: " + app.screenshot(new File("target/start.png")).getAbsolutePath());
        // Stopped only when started here.
        if (server != null) {
            server.stop();
        }
    }
}
