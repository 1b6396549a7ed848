/*
 * Shows a map bitmap that can be panned and pinch-zoomed, with draggable labelled markers, an
 * adjustable extract rectangle with four edge handles, and edge strips that ask for neighbouring
 * tiles. Every touch goes through onTouch: pinches go to a ScaleGestureDetector, and other drags
 * move the map, the selected marker, one extract handle or the whole extract, depending on state.
 * Markers keep image-pixel coordinates (x, y) and view coordinates (viewX, viewY), converted
 * through the matrix zoom and translation. onDraw reads extractRect, which initExtract creates
 * during a changed onLayout. Results go to an OnMapViewListener.
 */
package ch.renlevio.rbp.journal_lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import ch.renlevio.rbp.journal_lib.R;

import java.util.ArrayList;
import java.util.List;

public class MapView extends MapImageView implements View.OnTouchListener
{
	/**
	 * Touch modes: DRAG is set on each first-finger ACTION_DOWN, ZOOM when a pinch begins, and
	 * NONE when a secondary pointer lifts or the gesture ends.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * Minimum thickness of a tile navigator strip in view pixels; OnMarginSizeChanged widens a
	 * strip to this size even when its margin is narrower.
	 */
	public static final int TILE_NAVIGATOR_SIZE = 50;

	private OnMapViewListener changeListener = null;
    private int mode = NONE;

    private Paint shadowPaint;

	/**
	 * lastPoint is the previous touch position, so each move applies only its increment;
	 * startPoint is where the gesture began and decides on ACTION_UP which tile navigator was
	 * tapped.
	 */
	private PointF lastPoint = new PointF();
	private PointF startPoint = new PointF();
	/**
	 * Matrix restored by onLayout while the user has not panned or zoomed; initScale 0 means no
	 * values were given, so fitMap is used instead.
	 */
	private float initLeft = 0;
	private float initTop = 0;
	private float initScale = 0;

	private Paint borderPaint;

	private ArrayList<MapViewMarker> markers = new ArrayList<MapViewMarker>();
	private MapViewMarker selectedMarker = null;
	private Context context;

	/**
	 * Reused for every marker in onDraw, then copied into that marker's movableArea.
	 */
	private RectF legendRect = new RectF();
	/**
	 * extractRect is in view pixels; initExtractRect holds the same extract in image pixels
	 * relative to the image origin.
	 */
	private RectF extractRect;
	private Paint extractRectPaint;
	private int extractRectBorder = 2;
	private RectF initExtractRect;

	/**
	 * Indexed by the EXTRACT_MOUNT_* constants: even indexes (top, bottom) move only vertically,
	 * odd ones (right, left) only horizontally.
	 */
	private ExtractMountRect[] extractMountRect = new ExtractMountRect[4];
	private int extractMountSelected = -1;
	/**
	 * Set once the user pans or zooms; onLayout then keeps the current matrix unless the
	 * orientation changed.
	 */
	private boolean imageMatrixModified = false;

	private List<TileNavigator> tileNavigators = new ArrayList<>();

	private ScaleGestureDetector scaleGestureDetector;
	private ScaleListener scaleListener;

	static final int EXTRACT_MOUNT_TOP = 0;
	static final int EXTRACT_MOUNT_RIGHT = 1;
	static final int EXTRACT_MOUNT_BOTTOM = 2;
	static final int EXTRACT_MOUNT_LEFT = 3;

	private boolean extractModificationEnabled = false;
	/**
	 * -1 until the first changed layout records the orientation, so that first layout is not
	 * treated as a rotation.
	 */
	private int currentOrientation = -1;

	/**
	 * Strip along one view edge whose delta pair is reported through OnTileChanged when a gesture
	 * starts inside it; its rect is set in OnMarginSizeChanged.
	 */
	class TileNavigator
	{
		private RectF rect = new RectF();
		private Paint paint = new Paint();
		private int deltaX;
		private int deltaY;
		private Bitmap arrowBitmap;

		public TileNavigator(int deltaX, int deltaY, Bitmap arrowBitmap)
		{
			this.deltaX = deltaX;
			this.deltaY = deltaY;
			this.arrowBitmap = arrowBitmap;
			paint.setColor(getResources().getColor(R.color.map_bg_color));
		}

		public RectF getRect()
		{
			return this.rect;
		}

		public int getDeltaX()
		{
		    return this.deltaX;
        }

		public int getDeltaY()
		{
			return this.deltaY;
		}
	}

	/**
	 * Handle bitmap anchored at point p; offset is the anchor inside the bitmap, so the bitmap's
	 * top-left is p minus offset.
	 */
	class ExtractMountRect
	{
		private PointF p = new PointF();
		public Bitmap image = null;

		private float minX = 0;
		private float minY = 0;
		private float maxX = 0;
		private float maxY = 0;

		private int pos = -1;
		private Point offset;

		public ExtractMountRect(int pos, Bitmap bmp, float left, float top, Point offset)
		{
			this.pos = pos;
			this.image = bmp;
			this.offset = offset;

			p.x = left;
			p.y = top;

			updateData();
		}

		/**
		 * Example: a top handle 40 px wide with offset (20, 0) at p = (100, 50) gives minX 80,
		 * minY 50, maxX 120.
		 */
		private void updateData()
		{
			this.minX = p.x - offset.x;
			this.minY = p.y - offset.y;
			this.maxX = minX + image.getWidth();
			this.maxY = minY + image.getHeight();
		}

		public int getPos()
		{
			return this.pos;
		}

		public float getImageX()
		{
			return minX;
		}

		public float getImageY()
		{
			return minY;
		}

		/**
		 * Tests one axis only: top and bottom handles match any x inside their vertical band, left
		 * and right handles any y inside their horizontal band, so each band spans the whole view.
		 */
		public boolean contains(float x, float y)
		{
			boolean result = true;

			updateData();
			if (pos % 2 == 0)
			{
				if (!(y >= minY && y <= maxY))
				{
					result = false;
				}
			}
			else
			{
				if (!(x >= minX && x <= maxX))
				{
					result = false;
				}
			}

			return result;
		}

		public boolean canSetOffset(float offsetX, float offsetY)
		{
			return canSet(getX() + offsetX, getY() + offsetY);
		}

		/**
		 * Accepts every point, so set and the whole-extract move in onTouch never reject a
		 * position.
		 */
		public boolean canSet(final float x, final float y)
		{
			return true;
		}

		public void offset(float x, float y)
		{
			set(getX() + x, getY() + y);
		}

		public void set(final float x, final float y)
		{
			if (canSet(x, y))
			{
				p.set(x, y);
				updateData();
			}
		}

		/**
		 * setX and setY skip canSet; updateRectInformation uses them to re-centre handles.
		 */
		public void setX(final float x)
		{
			p.x = x;
			updateData();
		}

		public void setY(final float y)
		{
			p.y = y;
			updateData();
		}

		public float getX()
		{
			return p.x;
		}

		public float getY()
		{
			return p.y;
		}
	}

	public MapView(Context context)
	{
		super(context, 50, 50);

		extractRectPaint = new Paint();
		extractRectPaint.setStyle(Paint.Style.STROKE);
		extractRectPaint.setColor(0xFFFFFF00);
		extractRectPaint.setStrokeWidth(this.extractRectBorder);

		super.setClickable(true);
		this.context = context;
		borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setAlpha(200);

		this.shadowPaint = new Paint();
		this.shadowPaint.setShadowLayer(10, 0, 2, 0xFF000000);

		this.scaleListener = new ScaleListener();
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
		setOnTouchListener(this);
		// MATRIX scale type makes the image placement come from the image matrix rather than from
		// a fit mode.
		this.setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void SetOnMapViewListener(OnMapViewListener listener)
	{
		changeListener = listener;
	}

	@Override
	protected void imageMatrixUpdated()
	{
		super.imageMatrixUpdated();
		// Redraws whenever the base class reports a matrix change, so markers and overlays follow
		// it.
		invalidate();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// While the extract is being edited a pinch changes nothing, though onScaleBegin has
			// already set ZOOM; otherwise the map zooms around the focus point and markers are
			// re-projected.
			if (!extractModificationEnabled)
			{
				zoomMatrixDelta(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				imageMatrixModified = true;
				updateMarkerPositions();
			}
			return true;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		MapViewMarker s = null;
		// The scale detector sees every event before the switch, so a pinch can set ZOOM before
		// ACTION_MOVE reads the mode.
		scaleGestureDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastPoint.set(event.getX(), event.getY());
				startPoint.set(lastPoint);
				for (MapViewMarker m : markers)
				{
					// Markers are grabbed by their label, since movableArea is the legend
					// rectangle set in onDraw; the first match in list order wins.
					if (m.movableArea.contains(event.getX(), event.getY()))
					{
						s = m;
						break;
					}
				}
				// Handles are checked in index order top, right, bottom, left, and the first hit
				// is taken; in this mode marker selection is left untouched.
				extractMountSelected = -1;
				if (true == extractModificationEnabled)
				{
					for (int i = 0; i < extractMountRect.length; i++)
					{
						if (extractMountRect[i].contains(event.getX(), event.getY()))
						{
							extractMountSelected = i;
							break;
						}
					}
				}
				else
				{

					// Touching empty space or another marker unmarks the previous one first;
					// touching the already selected marker keeps it and fires OnMarkerMarked
					// again.
					if (selectedMarker != null
							&& (s == null || s != selectedMarker))
					{
						if (changeListener != null)
						{
							changeListener.OnMarkerUnMarked(selectedMarker);
						}

						selectedMarker = null;
					}
					if (s != null)
					{
						if (changeListener != null)
						{
							changeListener.OnMarkerMarked(s);
						}

						selectedMarker = s;
					}
				}
				mode = DRAG;
				break;

			// Lifting a secondary finger ends dragging, so moves after a pinch are ignored until
			// the next ACTION_DOWN and the pan does not jump from an old lastPoint.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;

			case MotionEvent.ACTION_UP:
				// The marker stays selected after release, so every release while one is selected,
				// even a plain tap, stores its position and fires OnMarkerChanged.
				if (selectedMarker != null)
				{
					// View position back to image pixels: viewX 190, matrixX -50, offset.x 10 and
					// zoom 2 give (190 + 50 + 10) / 2 = 125.
					selectedMarker.x = getRealPixelValue(selectedMarker.viewX - getMatrixX() + selectedMarker.offset.x);
					selectedMarker.y = getRealPixelValue(selectedMarker.viewY - getMatrixY() + selectedMarker.offset.y);

					if (changeListener != null)
					{
						changeListener.OnMarkerChanged(selectedMarker);
					}
				}
				else if (mode == DRAG && !extractModificationEnabled)
				{
					if (changeListener != null)
					{
						int moveDeltaX = 0;
						int moveDeltaY = 0;

						// Only the gesture's start point counts, so a drag that begins inside a
						// strip also changes tile; overlapping corner strips add up, for example
						// to (-1, -1).
						for (TileNavigator tileNavigator : tileNavigators)
							if (tileNavigator.getRect().contains(startPoint.x, startPoint.y))
							{
							    moveDeltaX += tileNavigator.getDeltaX();
							    moveDeltaY += tileNavigator.getDeltaY();
							}

						if (moveDeltaX != 0 || moveDeltaY != 0)
						{
							changeListener.OnTileChanged(moveDeltaX, moveDeltaY);
							// Returns before fireOnChanges, the mode reset and invalidate.
							return true;
						}
					}

				}

				fireOnChanges();

				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG)
				{
					float deltaX = curr.x - lastPoint.x;
					float deltaY = curr.y - lastPoint.y;

					if (extractModificationEnabled)
					{
						if (extractMountSelected > -1)
						{
							// A handle follows only its own axis: left and right take deltaX, top
							// and bottom take deltaY.
							float mountDeltaX = ((extractMountSelected % 2) == 1) ? deltaX : 0;
							float mountDeltaY = ((extractMountSelected % 2) == 0) ? deltaY : 0;
							extractMountRect[extractMountSelected].offset(mountDeltaX, mountDeltaY);
							updateRectInformation();
						}
						else if (deltaX != 0 || deltaY != 0)
						{
							// With no handle grabbed the whole extract moves; every handle is
							// checked before any moves, so all four move together or none do.
							boolean valid = true;
							for (ExtractMountRect r : extractMountRect)
							{
								if (r.canSetOffset(deltaX, deltaY) == false)
								{
									valid = false;
								}
							}

							if (valid)
							{
								for (ExtractMountRect r : extractMountRect)
								{
									r.offset(deltaX, deltaY);
								}

								updateRectInformation();
							}
						}
					}
					else if (selectedMarker != null)
					{
						// Only the view position changes while dragging; image coordinates are
						// recomputed on ACTION_UP.
						selectedMarker.viewX = selectedMarker.viewX + deltaX;
						selectedMarker.viewY = selectedMarker.viewY + deltaY;
					}
					else
					{
						moveMatrixDelta(deltaX, deltaY);
						imageMatrixModified = true;
						updateMarkerPositions();
					}

					lastPoint.set(curr.x, curr.y);
				}
				break;
		}

		invalidate();

		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		boolean orientationChanged = false;

		// Work is done only when the layout changed; a rotation after the first layout drops the
		// stored extract so it resets to the full view, and refits the map.
		if (true == changed)
		{
			if (this.getResources().getConfiguration().orientation != this.currentOrientation)
			{
				if (this.currentOrientation != -1)
                {
					this.initExtractRect = null;
					orientationChanged = true;
                }
                this.currentOrientation = this.getResources().getConfiguration().orientation;
			}

			if (imageMatrixModified == false || orientationChanged)
			{
				if (this.initScale == 0 || orientationChanged)
				{
					fitMap();
				}
				else
				{
					setMatrix(this.initLeft, this.initTop, this.initScale);
				}
			}

			// Rebuilds extractRect and the handles from initExtractRect, then reports the state;
			// with a listener set, fireOnChanges also writes initExtractRect back.
			initExtract();
			updateMarkerPositions();
			fireOnChanges();
		}
	}

	/**
	 * The scale and position are only applied by a later changed onLayout, and only while the user
	 * has not moved the map.
	 */
	public void setImageBitmap(Bitmap bm, float scale, float left, float top)
	{
		super.setImageBitmap(bm);
		this.initScale = scale;
		this.initLeft = left;
		this.initTop = top;
	}

	public void setTileBitmaps(boolean bitmapXPrev, boolean bitmapYPrev, boolean bitmapXNext, boolean bitmapYNext)
	{
		Bitmap upArrowBitmap, rightArrowBitmap, downArrowBitmap, leftArrowBitmap;

		// Rotating the right arrow by 90 degrees three times in turn yields down, left and up;
		// arrows not needed are recycled. Each call appends to the existing navigator list.
		Matrix rotateMatrix = new Matrix();
		rotateMatrix.setRotate(90);
		rightArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
		downArrowBitmap = Bitmap.createBitmap(rightArrowBitmap, 0, 0, rightArrowBitmap.getWidth(), rightArrowBitmap.getHeight(), rotateMatrix, true);
		leftArrowBitmap = Bitmap.createBitmap(downArrowBitmap, 0, 0, downArrowBitmap.getWidth(), downArrowBitmap.getHeight(), rotateMatrix, true);
		upArrowBitmap = Bitmap.createBitmap(leftArrowBitmap, 0, 0, leftArrowBitmap.getWidth(), leftArrowBitmap.getHeight(), rotateMatrix, true);

		if (bitmapXPrev)
        {
            this.tileNavigators.add(new TileNavigator(-1, 0, leftArrowBitmap));
        }
        else
        {
            leftArrowBitmap.recycle();
        }

        if (bitmapYPrev)
        {
            this.tileNavigators.add(new TileNavigator(0, -1, upArrowBitmap));
        }
        else
        {
            upArrowBitmap.recycle();
        }

        if (bitmapXNext)
        {
            this.tileNavigators.add(new TileNavigator(1, 0, rightArrowBitmap));
        }
        else
        {
            rightArrowBitmap.recycle();
        }

        if (bitmapYNext)
        {
            this.tileNavigators.add(new TileNavigator(0, 1, downArrowBitmap));
        }
        else
        {
            downArrowBitmap.recycle();
        }
	}

	public void addMarker(MapViewMarker m)
	{
		// The size comes from the unselected bitmap; the view position stays unset until onDraw
		// sees isInitialized false.
		m.viewHeight = m.bmp.getHeight();
		m.viewWidth = m.bmp.getWidth();

		markers.add(m);
		invalidate();
	}

	public void removeMarker(MapViewMarker m)
	{
		int index = markers.indexOf(m);
		if (index >= 0)
		{
			markers.remove(m);
		}

		invalidate();
	}

	public void extractModificationEnabled(boolean enabled)
	{
		extractModificationEnabled = enabled;
		invalidate();
	}

	/**
	 * Copied in image pixels relative to the image origin; initExtract applies it at the next
	 * changed layout.
	 */
	public void setExtractRect(RectF rect)
	{
		this.initExtractRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
	}

	@Override
	public void fitMap()
	{
		super.fitMap();
		updateMarkerPositions();
	}

	/**
	 * Builds the rectangle from the left handle's x, top's y, right's x and bottom's y; min and
	 * max let a handle dragged past its opposite flip the rectangle. Top and bottom are then
	 * centred horizontally and left and right vertically; left 100 and right 300 put top and
	 * bottom at x 200.
	 */
	private void updateRectInformation()
	{
		if (extractRect != null)
		{
			float x1 = extractMountRect[EXTRACT_MOUNT_LEFT].getX();
			float y1 = extractMountRect[EXTRACT_MOUNT_TOP].getY();

			float x2 = extractMountRect[EXTRACT_MOUNT_RIGHT].getX();
			float y2 = extractMountRect[EXTRACT_MOUNT_BOTTOM].getY();

			extractRect.set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));

			extractMountRect[EXTRACT_MOUNT_TOP].setX(extractRect.left + extractRect.width() / 2);
			extractMountRect[EXTRACT_MOUNT_RIGHT].setY(extractRect.top + extractRect.height() / 2);

			extractMountRect[EXTRACT_MOUNT_BOTTOM].setX(extractMountRect[EXTRACT_MOUNT_TOP].getX());
			extractMountRect[EXTRACT_MOUNT_LEFT].setY(extractMountRect[EXTRACT_MOUNT_RIGHT].getY());
		}
	}

	private void updateMarkerPositions()
	{
		for (MapViewMarker mapViewMarker : markers)
		{
			// Example: x 120, zoom 2, matrixX -40 and offset.x 16 give viewX 240 - 40 - 16 = 184.
			float newx = getViewPixelValue(mapViewMarker.x) + getMatrixX();
			float newy = getViewPixelValue(mapViewMarker.y) + getMatrixY();
			mapViewMarker.viewX = newx - mapViewMarker.offset.x;
			mapViewMarker.viewY = newy - mapViewMarker.offset.y;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Layers drawn in order: image, markers with labels, dimming outside the extract, tile
		// navigators, then the extract outline and handles.
		super.onDraw(canvas);

		// draw markers
		if (markers.size() > 0)
		{
			for (MapViewMarker mapViewMarker : markers)
			{
				Bitmap bmp;
				boolean selected = selectedMarker == mapViewMarker;
				bmp = selected ? mapViewMarker.bmpSelected : mapViewMarker.bmp;

				if (!mapViewMarker.isInitialized)
				{
					float newx = getViewPixelValue(mapViewMarker.x) + getMatrixX();
					float newy = getViewPixelValue(mapViewMarker.y) + getMatrixY();
					mapViewMarker.viewX = newx - mapViewMarker.offset.x;
					mapViewMarker.viewY = newy - mapViewMarker.offset.y;
					mapViewMarker.isInitialized = true;
				}
				canvas.drawBitmap(bmp, mapViewMarker.viewX, mapViewMarker.viewY, null);

				float textWidth;
				float frameHeight;
				float frameWidth;
				float textPositionX;
				float textPositionY;
				final float legendMargin = 10;

				String legendText = context.getString(R.string.entry_map_marker_number) + mapViewMarker.name;
				// The label width is estimated as character count times text size, at least 50:
				// six characters at size 20 give 120; the frame is twice the text size tall.
				textWidth = Math.max(50, legendText.length() * mapViewMarker.legendTextPaint.getTextSize());
				frameHeight = mapViewMarker.legendTextPaint.getTextSize() * 2;
				frameWidth = textWidth;
				textPositionX = mapViewMarker.viewX + bmp.getWidth() / 2;
				textPositionY = mapViewMarker.viewY + bmp.getHeight() / 2;

				// By default the label is centred on the marker bitmap; each position moves it
				// along one axis by half the frame plus the 10 px margin.
				switch (mapViewMarker.labelPosition)
				{
					case MapViewMarker.LABEL_POSITION_TOP:
						textPositionY = mapViewMarker.viewY - frameHeight / 2 - legendMargin;
						break;
					case MapViewMarker.LABEL_POSITION_RIGHT:
						textPositionX = mapViewMarker.viewX + bmp.getWidth() + frameWidth / 2 + legendMargin;
						break;
					case MapViewMarker.LABEL_POSITION_BOTTOM:
						textPositionY = mapViewMarker.viewY + bmp.getHeight() + frameHeight / 2 + legendMargin;
						break;
					case MapViewMarker.LABEL_POSITION_LEFT:
						textPositionX = mapViewMarker.viewX - frameWidth / 2 - legendMargin;
						break;
				}

				legendRect.set(textPositionX - frameWidth / 2, textPositionY - frameHeight / 2, textPositionX + frameWidth / 2, textPositionY + frameHeight / 2);
				canvas.drawRoundRect(legendRect, frameHeight / 5, frameHeight / 5, selected ? mapViewMarker.legendBackgroundSelectedPaint : mapViewMarker.legendBackgroundPaint);
				canvas.drawRoundRect(legendRect, frameHeight / 5, frameHeight / 5, selected ? mapViewMarker.legendBorderSelectedPaint : mapViewMarker.legendBorderPaint);
				// Baseline sits at centre + frameHeight / 2 - textSize / 2, which is centre +
				// textSize / 2: text size 20 gives centre + 10.
				canvas.drawText(legendText, textPositionX, textPositionY + frameHeight / 2 - mapViewMarker.legendTextPaint.getTextSize() / 2, selected ? mapViewMarker.legendTextSelectedPaint : mapViewMarker.legendTextPaint);
				// Sets the area that ACTION_DOWN hit-tests, so a marker can only be grabbed after
				// it has been drawn once.
				mapViewMarker.movableArea.set(legendRect);
			}
		}

		// darken the areas outside the extract
		canvas.drawRect(0, 0, extractRect.left, getHeight(), this.borderPaint);
		// The left and right strips span the full height, and the top and bottom ones only the
		// extract width, so corners are not dimmed twice.
		canvas.drawRect(extractRect.left, 0, extractRect.left + extractRect.width(), extractRect.top, this.borderPaint);
		canvas.drawRect(extractRect.left + extractRect.width(), 0, getWidth(), getHeight(), this.borderPaint);
		canvas.drawRect(extractRect.left, extractRect.top + extractRect.height(), extractRect.left + extractRect.width(), getHeight(), this.borderPaint);

		// Draw tile navigators shadow
		for (TileNavigator tileNavigator : this.tileNavigators)
		{
			// All shadows go in a first pass so no strip's shadow falls over a neighbouring
			// strip's background.
			canvas.drawRect(tileNavigator.getRect(), this.shadowPaint);
		}

		// Draw tile navigators bg
		for (TileNavigator tileNavigator : this.tileNavigators)
		{
			canvas.drawRect(tileNavigator.getRect(), tileNavigator.paint);
			canvas.drawBitmap(tileNavigator.arrowBitmap,
					tileNavigator.getRect().centerX() - tileNavigator.arrowBitmap.getWidth() / 2,
					tileNavigator.getRect().centerY() - tileNavigator.arrowBitmap.getHeight() / 2, null);
		}

		if (true == extractModificationEnabled)
		{
			canvas.drawRect(extractRect, extractRectPaint);
			// Handles are hidden during any drag, including the handle being dragged.
			if (mode != DRAG)
			{
				for (int i = 0; i < extractMountRect.length; i++)
				{
					canvas.drawBitmap(extractMountRect[i].image, extractMountRect[i].getImageX(), extractMountRect[i].getImageY(), null);
				}
			}
		}
	}

	@Override
    protected void OnMarginSizeChanged(float left, float top, float right, float bottom)
    {
		super.OnMarginSizeChanged(left, top, right, bottom);

        int w = this.getWidth();
		int h = this.getHeight();

        for (TileNavigator tn : this.tileNavigators)
        {
            RectF r = tn.getRect();

            // A left strip spans max(left, 50) px; with a narrower margin it is shifted off-screen
            // so only the margin width shows: left 20 turns 0..50 into -30..20. The top strip
            // works the same way vertically.
            if (tn.deltaX == -1 && tn.deltaY == 0)
            {
            	r.set(0, 0, Math.max(left, TILE_NAVIGATOR_SIZE), this.getHeight());
                if (left < TILE_NAVIGATOR_SIZE)
                {
                	r.offsetTo(left - TILE_NAVIGATOR_SIZE, r.top);
                }
            }
            else if (tn.deltaX == 0 && tn.deltaY == -1)
            {
            	r.set(r.left, 0, this.getWidth(), Math.max(top, TILE_NAVIGATOR_SIZE));
                if (top < TILE_NAVIGATOR_SIZE)
                {
                    r.offsetTo(r.left, top - TILE_NAVIGATOR_SIZE);
                }
            }
            else if (tn.deltaX == 1 && tn.deltaY == 0)
            {
            	float offsetValue = w - right;
            	// The right and bottom strips are not shifted, so a narrow margin shows the strip
            	// reaching past the view edge.
            	r.set(offsetValue, 0, offsetValue + Math.max(right, TILE_NAVIGATOR_SIZE), this.getHeight());
            }
            else if (tn.deltaX == 0 && tn.deltaY == 1)
            {
            	float offsetValue = h - bottom;
            	r.set(r.left, offsetValue, this.getWidth(), offsetValue + Math.max(bottom, TILE_NAVIGATOR_SIZE));
            }
        }
    }

	private void initExtract()
	{
		// With no stored extract the whole view is used; otherwise image pixels are shifted by
		// matrix / zoom and scaled by zoom, giving left * zoom + matrixX: left 100, matrixX -50,
		// zoom 2 give (100 - 25) * 2 = 150.
		if (this.initExtractRect == null)
		{
			extractRect = new RectF(0, 0, getWidth(), getHeight());
		}
		else
		{
			extractRect = new RectF(this.initExtractRect.left, this.initExtractRect.top,
					this.initExtractRect.right, this.initExtractRect.bottom);

			extractRect.offset(getRealPixelValue(getMatrixX()), getRealPixelValue(getMatrixY()));

			extractRect.left = getViewPixelValue(extractRect.left);
			extractRect.top = getViewPixelValue(extractRect.top);
			extractRect.right = getViewPixelValue(extractRect.right);
			extractRect.bottom = getViewPixelValue(extractRect.bottom);
		}

		float border = 0;
		float w = extractRect.width();
		float h = extractRect.height();
		float x = extractRect.left;
		float y = extractRect.top;

		Bitmap bitmap;
		Point offset;
		// Bitmaps are decoded again on each call. The anchor offsets hang each handle inward from
		// its edge: top below its point, right to its left, bottom above, left to its right.
		for (int i = 0; i < extractMountRect.length; i++)
		{
			bitmap = null;
			offset = new Point();
			switch (i)
			{
			case EXTRACT_MOUNT_TOP:
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_extract_mount_up);
				offset.set(bitmap.getWidth() / 2, 0);
				break;

			case EXTRACT_MOUNT_RIGHT:
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_extract_mount_right);
				offset.set(bitmap.getWidth(), bitmap.getHeight() / 2);
				break;

			case EXTRACT_MOUNT_BOTTOM:
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_extract_mount_down);
				offset.set(bitmap.getWidth() / 2, bitmap.getHeight());
				break;

			case EXTRACT_MOUNT_LEFT:
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_extract_mount_left);
				offset.set(0, bitmap.getHeight() / 2);
				break;
			}

			extractMountRect[i] = new ExtractMountRect(i, bitmap, 0, 0, offset);
		}

		// Handles are built at the origin and then offset to the midpoints of their edges; border
		// is 0, so nothing else is added.
		extractMountRect[EXTRACT_MOUNT_TOP].offset(w / 2 + border + x, border + y);
		extractMountRect[EXTRACT_MOUNT_RIGHT].offset(w - border + x, h / 2 + border + y);
		extractMountRect[EXTRACT_MOUNT_BOTTOM].offset(w / 2 + border + x, h - border + y);
		extractMountRect[EXTRACT_MOUNT_LEFT].offset(x + border, h / 2 - border + y);
		updateRectInformation();
	}

	/**
	 * Converts view distances to image distances by zoom alone; callers handle translation
	 * themselves.
	 */
	private float getRealPixelValue(float viewPixelValue)
	{
		return viewPixelValue / getMatrixZoom();
	}

	private float getViewPixelValue(float realPixelValue)
	{
		return realPixelValue * getMatrixZoom();
	}

	public PointF getRealCurrentCenterPoint()
	{
		// Example: width 800, matrixX -100 and zoom 2 give x (400 + 100) / 2 = 250.
		return new PointF(getRealPixelValue(getWidth() / 2 - getMatrixX()), getRealPixelValue(getHeight() / 2 - getMatrixY()));
	}

	private void fireOnChanges()
	{
		if (changeListener != null)
		{
			changeListener.OnPositionChanged(getMatrixX(), getMatrixY(), getMatrixZoom());
			// Inverse of initExtract: divide by zoom, then subtract matrix / zoom. Without a
			// listener initExtractRect keeps its old value.
			initExtractRect = new RectF(getRealPixelValue(extractRect.left), getRealPixelValue(extractRect.top),
					getRealPixelValue(extractRect.right), getRealPixelValue(extractRect.bottom));
			initExtractRect.offset(getRealPixelValue(getMatrixX()) * -1, getRealPixelValue(getMatrixY()) * -1);
			changeListener.OnExtractChanged(initExtractRect);
		}
	}
}
