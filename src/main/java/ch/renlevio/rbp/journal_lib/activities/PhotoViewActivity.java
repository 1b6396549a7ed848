/*
 * Loads the media whose id arrives in the "media_id" extra and shows its file in an ImageView,
 * downsampled to fit the screen and rotated by the file's orientation. Any failure while loading
 * is shown through showException, and the back menu item closes the screen.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.services.BitmapService;

import java.io.File;

public class PhotoViewActivity extends DefaultHeaderActivity {

    private MediaModel media = null;
    private ImageView imageView = null;
    private Bitmap photoBitmap = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.photo_view);

        this.setHomeButton(true);

        // Without the extra the id defaults to 0, and any failure from the lookup onward is caught
        // below.
        int mediaId = getIntent().getIntExtra("media_id", 0);

        Context c = Context.getInstance();
        imageView = (ImageView) this.findViewById(R.id.image_view);

        try {
            media = c.media().getById(mediaId);
            this.setSubject(media.getFilename());

            File file = c.media().getFile(media);

            Display display = getWindowManager().getDefaultDisplay();

            BitmapService bitmapService = new BitmapService();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // Half the larger screen side limits the decode size. For example, 1080 by 1920 pixels
            // gives max(540, 960) = 960.
            int maxSize = Math.max(metrics.widthPixels / 2, metrics.heightPixels / 2);

            float rotation = bitmapService.getOrientation(c, Uri.fromFile(file));

            photoBitmap = bitmapService.createSampledBitmap(file, maxSize, rotation);

            // If decoding yields no bitmap, the view is left empty and no error is shown.
            if (photoBitmap != null) {
                imageView.setImageBitmap(photoBitmap);
            }

        } catch (Exception x) {
            this.showException(x);
        }
    }

    @Override
    public void finish() {
        // Frees the view's drawing cache and drops the reference before the activity closes.
        if (imageView != null) {
            imageView.destroyDrawingCache();
            imageView = null;
        }

        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.back) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
