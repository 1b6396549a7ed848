package ch.renlevio.rbp.journal_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the system's part for the app under Robolectric: starts the launcher activity of the
 * manifest, opens every activity the app starts, and hands results back when one finishes.
 */
public class AppRunner {

    /**
     * Pushed and popped together with requests: the top request is the one that opened the top
     * activity.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    /** Started intents that no activity of the app handles (another app's part). */
    private final Deque<ShadowActivity.IntentForResult> external = new ArrayDeque<>();

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public AppRunner start() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Request code -1: the launcher expects no result.
        open(new ShadowActivity.IntentForResult(launch, -1, null));
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void open(ShadowActivity.IntentForResult request) {
        Intent intent = request.intent;
        try {
            ComponentName component = intent.getComponent();
            // Needs an explicit component; step sends intents without one to external instead.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!stack.isEmpty()) {
                // Only the top activity is ever resumed; those below stay paused and stopped until
                // restarted.
                stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(controller);
            requests.push(request);
            // setup runs the activity through create, start and resume.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs posted work and background threads' results, opening started activities and closing
     * finished ones, for about the given time or until the top activity is of the given class and
     * the app has been quiet for a moment.
     */
    public Activity settle(Class<? extends Activity> until, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            boolean changed = step();
            if (changed) {
                // The 300 ms quiet span counts from the last round that changed something; with
                // until null the loop ends only on timeout or an empty stack.
                quietSince = System.currentTimeMillis();
            } else if (until != null && until.isInstance(current())
                    && System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            sleep(20);
        }
        // A last idle runs work posted in the final round before the top is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    /**
     * Activity.navigateUpTo as the system does it for a standard activity (Robolectric does
     * nothing): the activities from the top down to the target's instance finish, and a new
     * instance of the target starts (registered in robolectric.properties).
     */
    @Implements(Activity.class)
    public static class NavigateUpShadow extends ShadowActivity {
        private Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Only records the intent; step does the navigation on its next round.
            this.upIntent = upIntent;
            return true;
        }
    }

    private void navigateUp(Intent up) {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            requests.pop();
            controller.get().finish();
            if (top) {
                // Only the top was resumed; the others were already paused and stopped by open.
                controller.pause().stop();
                top = false;
            }
            controller.destroy();
            // Stops at the first instance of the target's class from the top; with none, the whole
            // stack is finished and the target still opens.
            if (controller.get().getClass().getName().equals(up.getComponent().getClassName())) {
                break;
            }
        }
        open(new ShadowActivity.IntentForResult(up, -1, null));
    }

    /** One round: idles the main looper, then opens a started activity or closes a finished one. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = current();
        if (top == null) {
            return false;
        }
        Object topShadow = Shadow.extract(top);
        // Up navigation goes before started activities and finishing, as it finishes the top
        // itself.
        if (topShadow instanceof NavigateUpShadow && ((NavigateUpShadow) topShadow).upIntent != null) {
            navigateUp(((NavigateUpShadow) topShadow).upIntent);
            return true;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            if (started.intent.getComponent() != null) {
                open(started);
            } else {
                // An intent without a component belongs to another app; the test answers it
                // through nextExternal and answer.
                external.add(started);
            }
            return true;
        }
        if (top.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            ShadowActivity.IntentForResult request = requests.pop();
            // Result read before destroy.
            int resultCode = shadow.getResultCode();
            Intent data = shadow.getResultIntent();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> parent = stack.peek();
                // Only a request code of 0 or more delivers a result, as with
                // startActivityForResult.
                if (request.requestCode >= 0) {
                    shadowOf(parent.get()).receiveResult(request.intent, resultCode, data);
                }
                // The result is received before resume, as the system orders it.
                parent.restart().resume();
            }
            return true;
        }
        return false;
    }

    /** The next intent the app started for another app, or null. */
    public ShadowActivity.IntentForResult nextExternal() {
        return external.poll();
    }

    /** Hands the result of another app's activity back to the top activity. */
    public void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Goes to whatever activity is on top, which must be the one that started the request.
        shadowOf(current()).receiveResult(request.intent, resultCode, data);
    }

    /** Steps until the condition holds or the time is up; tells whether it holds. */
    public boolean until(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
            sleep(20);
        }
        // One more round after the loop, then the condition is read again: the timeout round may
        // have made it true.
        step();
        return condition.getAsBoolean();
    }

    /** The back key on the top activity. */
    public void back() {
        current().onBackPressed();
    }

    /** Saves a picture of the top activity's window as PNG. */
    public File screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a window not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file must have a parent directory in its path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
