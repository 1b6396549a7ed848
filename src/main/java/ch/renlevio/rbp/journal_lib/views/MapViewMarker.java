/*
 * Builds the drawing state for one map marker from a MapMarkerModel: label paints for the normal
 * and selected look, the two marker bitmaps, a pixel offset and a label position code. All of it
 * is set once in the constructor. The map coordinates, view bounds and movable area are not filled
 * in here, and isInitialized starts out false.
 */
package ch.renlevio.rbp.journal_lib.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.MapMarkerModel;

public class MapViewMarker {

    /**
     * Label position codes; the constructor matches the model's value against them.
     */
    public static final int LABEL_POSITION_CENTER = 0;
    public static final int LABEL_POSITION_TOP = 1;
    public static final int LABEL_POSITION_RIGHT = 2;
    public static final int LABEL_POSITION_BOTTOM = 3;
    public static final int LABEL_POSITION_LEFT = 4;

    /**
     * Not assigned in this class; they keep 0 until a caller sets them.
     */
    public float x, y;
    public Paint legendBackgroundPaint, legendBorderPaint, legendTextPaint, legendBackgroundSelectedPaint, legendBorderSelectedPaint, legendTextSelectedPaint;
    public Object key;
    public String name;
    public Bitmap bmp, bmpSelected;
    public Point offset;
    /**
     * Holds one of the LABEL_POSITION_* codes and is never null after construction.
     */
    public Integer labelPosition;


    public float viewX;
    public float viewY;
    public float viewWidth;
    public float viewHeight;

    /**
     * Starts as an empty rectangle (all zero).
     */
    public RectF movableArea;

    public boolean isInitialized;

    public MapViewMarker(MapMarkerModel mapMarker) {
        isInitialized = false;
        movableArea = new RectF();
        offset = new Point(0, 0);
        // Default kept when the model's position matches none of the five codes in the switch
        // below.
        labelPosition = LABEL_POSITION_CENTER;

        Context c = Context.getInstance();

        legendBackgroundPaint = new Paint();
        legendBackgroundPaint.setColor(Color.WHITE);

        legendBorderPaint = new Paint();
        legendBorderPaint.setColor(mapMarker.getLabelBorderColor());
        legendBorderPaint.setStyle(Style.STROKE);
        legendBorderPaint.setStrokeWidth(3);
        legendBorderPaint.setStrokeCap(Cap.ROUND);
        legendBorderPaint.setAntiAlias(true);

        legendTextPaint = new Paint();
        legendTextPaint.setColor(mapMarker.getLabelBorderColor());
        legendTextPaint.setTextAlign(Align.CENTER);
        legendTextPaint.setAntiAlias(true);
        // The dimension resource is read in whole pixels, so the text size follows screen density.
        legendTextPaint.setTextSize(c.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.default_text_size));

        legendBackgroundSelectedPaint = new Paint();
        legendBackgroundSelectedPaint.setColor(mapMarker.getLabelBorderColor());

        // Same Paint object, not a copy, so changing either field's settings changes both.
        legendBorderSelectedPaint = legendBorderPaint;

        legendTextSelectedPaint = new Paint();
        legendTextSelectedPaint.setColor(mapMarker.getLabelBorderColor());
        legendTextSelectedPaint.setTextAlign(Align.CENTER);
        legendTextSelectedPaint.setAntiAlias(true);
        legendTextSelectedPaint.setTextSize(c.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.default_text_size));
        // Overrides the border color set above, so selected text takes the background's white and
        // stands out on the border-colored selected background.
        legendTextSelectedPaint.setColor(legendBackgroundPaint.getColor());

        // Replaces the zero offset set above; intValue drops any fractional part of the model's
        // offsets.
        offset = new Point(mapMarker.getOffsetX().intValue(), mapMarker.getOffsetY().intValue());

        // BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded, so
        // either bitmap may be null.
        bmp = BitmapFactory.decodeFile(c.mapMarker().getPath(mapMarker));
        bmpSelected = BitmapFactory.decodeFile(c.mapMarker().getSelectedPath(mapMarker));

        // Values 0 to 4 map to the same constant; any other value leaves the CENTER default.
        switch(mapMarker.getLabelPosition())
        {
            case LABEL_POSITION_CENTER:
                labelPosition = LABEL_POSITION_CENTER;
                break;
            case LABEL_POSITION_TOP:
                labelPosition = LABEL_POSITION_TOP;
                break;
            case LABEL_POSITION_RIGHT:
                labelPosition = LABEL_POSITION_RIGHT;
                break;
            case LABEL_POSITION_BOTTOM:
                labelPosition = LABEL_POSITION_BOTTOM;
                break;
            case LABEL_POSITION_LEFT:
                labelPosition = LABEL_POSITION_LEFT;
                break;
        }
    }
}
