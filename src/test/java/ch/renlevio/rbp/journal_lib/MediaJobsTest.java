/*
 * Tests photos and recordings on the second and third tabs of a new Plant sightings entry. Taking
 * a photo goes through an external camera activity that the tests register and then answer
 * themselves, after writing a JPEG to the file the app named. Recording reads a generated tone
 * through ShadowAudioRecord, and playback uses ShadowMediaPlayer with given media info. Each test
 * checks what reaches the media store and the files on disk, the list rows, and removal through
 * the long-press menu or checked rows. One test makes the database reject the photo's row and
 * expects an error dialog instead of a crash.
 */
package ch.renlevio.rbp.journal_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.activities.EntryActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryTabAudiosActivity;
import ch.renlevio.rbp.journal_lib.activities.EntryTabPhotosActivity;
import ch.renlevio.rbp.journal_lib.activities.PhotoViewActivity;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.views.Microphone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Photos and recordings of an entry. The camera app, microphone and player are the host's: the
 * tests play their part (a capture activity that writes a JPEG, an AudioRecord source, media info).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest extends StandInTest {

    private EntryModel entry() throws Exception {
        // Reloads the entry shown on top from the store, through the "entity_id" extra, so its
        // saved flag is current.
        return Context.getInstance().entry().getById(app.current().getIntent().getIntExtra("entity_id", 0));
    }

    /**
     * The host's media scanner, which a legacy app's file: capture Uri goes through: it answers
     * with the file's own Uri, so the camera app writes the file itself.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with the Uri of the file whose path is passed as arg.
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return result;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider count as loaded; the other methods do nothing.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void installCamera() {
        // The provider is registered under the media store authority, so the app's calls to it
        // reach MediaScanner.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The app checks for the camera feature before offering capture; without it the no-camera
        // dialog appears instead.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // The default category is needed because implicit intents passed to startActivity only
        // match filters that declare it.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capture);
    }

    /** The camera app's part: writes a JPEG to the EXTRA_OUTPUT file and answers OK. */
    private void takePhoto() throws Exception {
        clickMenu(R.id.new_photo);
        // One looper step lets the app start the capture request, which is then taken as the next
        // activity started for a result.
        app.step();
        ShadowActivity.IntentForResult request = app.nextExternal();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 320 by 240 solid blue picture, so the photo view can later check a 4:3 size and a blue
        // pixel.
        Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The answer carries no data, so the app has to find the photo in the file it named
        // itself.
        app.answer(request, Activity.RESULT_OK, null);
    }

    /** A new entry of Plant sightings on a device with a camera, showing its photos tab. */
    private EntryTabPhotosActivity photosOfANewEntry() {
        // The camera must be installed before the list opens.
        installCamera();
        openList(0, 0);
        newEntry();
        return tab(EntryTabPhotosActivity.class, 1);
    }

    private void takePhotoListed(int photos) throws Exception {
        takePhoto();
        // Storing runs in the background, so the test waits until the list shows the expected
        // total number of photos.
        assertTrue(app.until(() -> count(R.id.entry_photo_list) == photos, 10000));
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutCameraTheNewPhotoMenuSaysSo() {
        openList(0, 0);
        newEntry();
        tab(EntryTabPhotosActivity.class, 1);
        // No camera is installed here, so the menu item only explains that there is none.
        clickMenu(R.id.new_photo);
        assertEquals(app.current().getString(R.string.no_camera), message());
    }

    @Test
    public void aPhotoIsStoredListedShownAndRemoved() throws Exception {
        EntryTabPhotosActivity photos = photosOfANewEntry();

        takePhotoListed(1);
        MediaModel photo = Context.getInstance().media().getPhotosByEntry(entry()).get(0);
        File file = Context.getInstance().media().getFile(photo);
        assertTrue(file.getName().endsWith(".jpg") && file.exists());
        // The thumbnail lies next to the photo and is named by the media id plus "_thumbnail.jpg".
        assertTrue(new File(file.getParent(), photo.getId() + "_thumbnail.jpg").exists());
        assertTrue(entry().getIsSaved());
        assertNotNull(((ImageView) row(R.id.entry_photo_list, 0).findViewById(R.id.image)).getDrawable());
        // Two lines: date and time as dd.MM.yyyy HH:mm:ss, then the size in B or kB.
        assertTrue(rowText(R.id.entry_photo_list, 0, R.id.photo_infos).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d\\n[\\d.,]+ k?B"));

        clickItem(R.id.entry_photo_list, 0);
        Activity view = app.settle(PhotoViewActivity.class, 10000);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        // width * 3 == height * 4 holds for a 4:3 picture, such as the 320 by 240 one written
        // above.
        assertEquals(shown.getWidth() * 3, shown.getHeight() * 4);
        // The thresholds leave room for JPEG's colour loss.
        assertTrue(Color.blue(shown.getPixel(10, 10)) > 200 && Color.red(shown.getPixel(10, 10)) < 50);
        clickMenu(R.id.back);
        app.settle(EntryActivity.class, 10000);

        photos.onContextItemSelected(contextMenuItem(R.id.entry_photo_list, 0, 1));
        confirm();
        app.settle(null, 300);
        assertEquals(0, count(R.id.entry_photo_list));
        // Removing the photo deletes its file too.
        assertFalse(file.exists());
    }

    @Test
    public void checkedPhotosAreRemovedTogether() throws Exception {
        EntryTabPhotosActivity photos = photosOfANewEntry();
        takePhotoListed(1);
        takePhotoListed(2);

        deleteChecked(photos, R.id.entry_photo_list, 0, 1);

        assertEquals(0, count(R.id.entry_photo_list));
        assertEquals(0, Context.getInstance().media().getPhotosByEntry(entry()).size());
    }

    @Test
    public void anErrorWhileStoringAPhotoIsShownNotACrash() throws Exception {
        photosOfANewEntry();
        android.content.Context context = RuntimeEnvironment.getApplication();
        for (String name : context.databaseList()) {
            // Each of the user's databases gets the trigger; the "-journal" files SQLite keeps
            // beside them are skipped because they are not databases.
            if (name.startsWith("DB_anna") && !name.endsWith("-journal")) {
                context.openOrCreateDatabase(name, 0, null)
                    .execSQL("CREATE TRIGGER full BEFORE INSERT ON media BEGIN SELECT RAISE(ABORT, 'disk full'); END");
            }
        }

        takePhoto();

        // A progress dialog may show while storing, so the wait is for another dialog that is
        // showing.
        assertTrue(app.until(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog), 10000));
        assertTrue(message().contains("disk full"));
        assertEquals(0, count(R.id.entry_photo_list));
    }

    /** The microphone's part: a steady tone of the given peak, delivered in real time. */
    private void microphone(final short peak) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int requested, boolean blocking) {
                // At most 1764 bytes per read: 882 16-bit samples, 20 ms of audio at 44100 Hz.
                int size = Math.min(requested, 1764);
                // Samples alternate between +peak and -peak and are written low byte first. The
                // bound keeps each two-byte sample inside the requested size.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short sample = (i / 2) % 2 == 0 ? peak : (short) -peak;
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Sleeps as long as the bytes last at 44100 two-byte samples per second: 1764
                    // * 1000 / 88200 = 20 ms.
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private int amplitude(Microphone microphone) throws Exception {
        // The microphone view keeps its level in a private field, read here through reflection.
        Field field = Microphone.class.getDeclaredField("currentAmplitude");
        field.setAccessible(true);
        return field.getInt(microphone);
    }

    private AlertDialog record() throws Exception {
        clickMenu(R.id.new_audio);
        AlertDialog dialog = dialog();
        final Microphone microphone = (Microphone) dialog.findViewById(R.id.microphone);
        final int[] peak = {0};
        // Waits until the loudest level seen equals the tone's peak of 6000, so real audio has
        // been read before the dialog is answered.
        assertTrue(app.until(() -> {
            try {
                peak[0] = Math.max(peak[0], amplitude(microphone));
            } catch (Exception e) {
                // The lambda cannot throw checked reflection exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
            return peak[0] == 6000;
        }, 10000));
        return dialog;
    }

    @Test
    public void aRecordingIsStoredAsWavPlayedStoppedAndRemoved() throws Exception {
        microphone((short) 6000);
        // Every source the player opens reports 60000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        openList(0, 0);
        newEntry();
        EntryTabAudiosActivity audios = tab(EntryTabAudiosActivity.class, 2);

        // Cancelling stores nothing.
        record().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(null, 300);
        AlertDialog first = record();
        // Closing with back also stores nothing and leaves the entry unsaved. The next recording
        // opens a new dialog, not the one closed before, and it is cancelled too.
        first.onBackPressed();
        app.settle(null, 300);
        assertEquals(0, count(R.id.entry_audio_list));
        assertFalse(entry().getIsSaved());
        assertNotSame(first, record());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(null, 300);

        // Accepting stores the recording and saves the entry.
        record().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(null, 300);
        assertEquals(1, count(R.id.entry_audio_list));
        assertTrue(entry().getIsSaved());
        MediaModel audio = Context.getInstance().media().getAudiosByEntry(entry()).get(0);
        File file = Context.getInstance().media().getFile(audio);
        assertTrue(file.getName().endsWith(".wav"));
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            wav.readFully(header);
            assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
            // The RIFF size field is little-endian and counts the file minus its first 8 bytes;
            // readInt reads big-endian, so the bytes are reversed.
            assertEquals(file.length() - 8, Integer.reverseBytes(readInt(header, 4)));
            assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
        }
        String[] infos = rowText(R.id.entry_audio_list, 0, R.id.audio_infos).split("\n");
        // The row's info text has three lines.
        assertEquals(3, infos.length);

        clickItem(R.id.entry_audio_list, 0);
        app.settle(null, 300);
        // The first tap plays and the second stops; after stopping, the player captured from the
        // adapter item has reached END.
        assertEquals(View.VISIBLE, row(R.id.entry_audio_list, 0).findViewById(R.id.image_playing).getVisibility());
        android.media.MediaPlayer player = ((MediaModel) ((android.widget.ListView) app.current().findViewById(R.id.entry_audio_list)).getAdapter().getItem(0)).getPlayingInfo().player;
        clickItem(R.id.entry_audio_list, 0);
        app.settle(null, 300);
        assertEquals(View.VISIBLE, row(R.id.entry_audio_list, 0).findViewById(R.id.image_stopped).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Item 1 of the long-press menu removes the recording, and its file is deleted too.
        audios.onContextItemSelected(contextMenuItem(R.id.entry_audio_list, 0, 1));
        confirm();
        app.settle(null, 300);
        assertEquals(0, count(R.id.entry_audio_list));
        assertFalse(file.exists());
    }

    private static int readInt(byte[] b, int off) {
        // Builds a big-endian int from four bytes. Each byte is masked with 0xff so a negative
        // byte does not spread its sign into the higher bits.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    @Test
    public void checkedRecordingsAreRemovedTogether() throws Exception {
        microphone((short) 6000);
        openList(0, 0);
        newEntry();
        EntryTabAudiosActivity audios = tab(EntryTabAudiosActivity.class, 2);
        // Each recording waits for the full tone level before it is accepted, so both are stored
        // before the two rows are removed together.
        record().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(null, 300);
        record().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(null, 300);
        assertEquals(2, count(R.id.entry_audio_list));

        deleteChecked(audios, R.id.entry_audio_list, 0, 1);

        assertEquals(0, count(R.id.entry_audio_list));
    }
}
