/*
 * Shows a non-cancelable dialog with no title bar, a status text, an optional progress bar and a
 * fading loading icon, stretched to the full window width. The progress bar starts hidden.
 * showProgressbar(max) reveals it and resets it to zero, progressUp advances it by one, and
 * hideProgressbar removes it from the layout.
 */
package ch.renlevio.rbp.journal_lib;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SplashDialog extends Dialog
{
    private TextView statusTextView = null;
    private ProgressBar progressBar = null;

    public SplashDialog(android.content.Context context)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        // Back presses and outside touches cannot close it, so it closes only through dismiss().
        setCancelable(false);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        statusTextView = (TextView) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        hideProgressbar();
    }

    /**
     * @param msg
     */
    public void setStatus(String msg)
    {
        statusTextView.setText(msg);
    }

    public void showProgressbar()
    {
        // With a max of 0 the ProgressBar clamps every value to 0, so progressUp shows no progress
        // until showProgressbar(int) sets a real maximum.
        showProgressbar(0);
    }

    public void progressUp()
    {
        // Reads the current value and sets it plus one; ProgressBar clamps at max, so calls past
        // max have no visible effect.
        setProgressbarValue(progressBar.getProgress() + 1);
    }

    /**
     * @param val
     */
    public void setProgressbarValue(int val)
    {
        progressBar.setProgress(val);
    }

    /**
     * @param max
     */
    public void showProgressbar(int max)
    {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(max);
        progressBar.setProgress(0);
    }

    public void hideProgressbar()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void show()
    {
        super.show();

        // The fade-in starts after super.show() on every show call, so reopening the reused dialog
        // replays the animation.
        ImageView loading_icon = (ImageView) findViewById(R.id.loading_icon);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        loading_icon.startAnimation(anim);
    }
}
