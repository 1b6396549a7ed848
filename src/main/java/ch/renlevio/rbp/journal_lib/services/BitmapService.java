/*
 * Loads image files at reduced resolution by first reading only their bounds to pick a
 * power-of-two sample size. It then decodes with that size and applies a rotation. The result is
 * either written back as a JPEG file or returned as a Bitmap. getOrientation supplies the rotation
 * angle, read from the media store column or from the file's EXIF tag. Failures are swallowed, and
 * the methods report them through return values: 0, zeros, false, null or 0f.
 */
package ch.renlevio.rbp.journal_lib.services;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import ch.renlevio.rbp.journal_lib.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapService {

    /**
     * Doubles the sample size while both sides would still reach REQUIRED_SIZE, so the shorter
     * side ends up below it. Example: 4000x3000 with REQUIRED_SIZE 1000 goes 1 (4000, 3000), 2
     * (2000, 1500), then 4 (1000, 750), which stops the loop and returns 4. It returns 0 only when
     * the file cannot be opened, and both callers treat 0 as failure.
     */
    public int getSampleSize(String PATH, final int REQUIRED_SIZE) {
        File file = new File(PATH);
        int sampleSize = 0;

        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            sampleSize = 1;
            while (options.outWidth / sampleSize >= REQUIRED_SIZE
                    && options.outHeight / sampleSize >= REQUIRED_SIZE) {
                sampleSize *= 2;
            }
        } catch (IOException e) { }

        return sampleSize;
    }

    /**
     * Returns {width, height} read from the bounds only, or {0, 0} when the file cannot be opened.
     */
    public float[] getSize(String PATH) {
        float[] photoSize = new float[2];
        File file = new File(PATH);

        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);

            photoSize[0] = options.outWidth;
            photoSize[1] = options.outHeight;
        } catch (IOException e) { }

        return photoSize;
    }

    /**
     * Returns true only after the sampled and rotated image has been written to scaledFile as a
     * JPEG at quality 80. It returns false when sampling yields 0 or any step throws, in which
     * case scaledFile may already exist, empty or partly written.
     */
    public boolean resizeBitmapFileToFile(File originalFile, File scaledFile, final int REQUIRED_SIZE, float rotateAngle) {
        int sampleSize = getSampleSize(originalFile.getPath(), REQUIRED_SIZE);

        if(sampleSize > 0) {
            try (FileInputStream in = new FileInputStream(originalFile)) {
                if (!scaledFile.exists()) {
                    scaledFile.createNewFile();
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

                Matrix matrix = new Matrix();
                matrix.postRotate(rotateAngle);
                // The rotation is applied through the matrix, and the final true enables filtering
                // for smoother output when rotating.
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                try (FileOutputStream out = new FileOutputStream(scaledFile)) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

                    // Clean up
                    bitmap.recycle();
                    scaledBitmap.recycle();
                    out.flush();
                }
                return true;
            } catch (Exception e) { }
        }

        return false;
    }

    /**
     * Same decode-and-rotate steps as resizeBitmapFileToFile, but the bitmap is returned to the
     * caller, who then owns it. The result is null when sampling yields 0 or decoding throws.
     */
    public Bitmap createSampledBitmap(File sourceFile, int maxSize, float rotateAngle) {
        int sampleSize = getSampleSize(sourceFile.getPath(), maxSize);
        Bitmap scaledBitmap = null;

        if(sampleSize > 0) {
            try (FileInputStream in = new FileInputStream(sourceFile)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

                Matrix matrix = new Matrix();
                matrix.postRotate(rotateAngle);
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may hand back the decoded bitmap itself, which is then kept.
                if (scaledBitmap != bitmap) bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return scaledBitmap;
    }

    /**
     * The rotation is returned in degrees. For content URIs it comes from the media store
     * ORIENTATION column. For file URIs it comes from EXIF, where only the three pure rotations
     * map to 90, 180 or 270. Missing data, flips, other schemes and EXIF read errors all give 0f.
     */
    public float getOrientation(Context context, Uri photoUri) {
        if(photoUri.getScheme().equals("content")) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            try (Cursor c = context.getAndroidContext().getContentResolver().query(photoUri, projection, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    // The integer column value is widened to float as is, so whatever the media
                    // store holds is returned unchanged.
                    return c.getInt(0);
                }
            }
        } else if(photoUri.getScheme().equals("file")) {
            try {
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                // A missing tag defaults to 1, the EXIF normal orientation, which falls through to
                // 0f.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90f;
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180f;
                } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270f;
                }
            } catch (Exception e) { }
        }

        return 0f;
    }
}
