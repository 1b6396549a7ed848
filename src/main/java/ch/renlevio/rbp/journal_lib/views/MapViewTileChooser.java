/*
 * Shows a bitmap with a grid of tiles drawn over it, pans it by dragging and zooms it by pinching.
 * setImageBitmap creates tiles that know only their column, row and size as a percentage of the
 * image. Each time the image matrix changes, the image's on-screen rectangle is recomputed and
 * every tile is moved to match. A short tap on a tile marks it; tapping the marked tile again
 * selects it. Both events go to the listener, and onDraw outlines the other tiles and fills the
 * marked one.
 */
package ch.renlevio.rbp.journal_lib.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import ch.renlevio.rbp.journal_lib.R;

import java.util.ArrayList;
import java.util.List;

public class MapViewTileChooser extends MapImageView implements View.OnTouchListener {
	/**
	 * Gesture state: DRAG is set on finger down, ZOOM when a pinch begins, and NONE on any finger
	 * lift.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	private int mode = NONE;
	private Paint gridPaint;
	private Paint gridPaintSelected;
	private PointF lastPoint = new PointF();
	private PointF startPoint = new PointF();
	private ScaleGestureDetector scaleGestureDetector;
	private ScaleListener scaleListener;	
	private int currentOrientation = -1;
	private RectF imageRect = new RectF();	
	private OnMapViewTileChooserListener listener;
	private TileRect selectedTile = null;
	/**
	 * Filled column by column, so the hit test returns the first tile in that order that contains
	 * the point.
	 */
	private List<TileRect> tileRects = new ArrayList<TileRect>();
	private Context context;
	
	public MapViewTileChooser(Context context) {
		super(context);
		super.setClickable(true);
		
		this.context = context;
		Resources res = context.getResources();
		gridPaint = new Paint();	
		gridPaint.setColor(res.getColor(R.color.map_bg_color));
		gridPaint.setStrokeWidth(3);
		gridPaint.setStyle(Paint.Style.STROKE);
		
		gridPaintSelected = new Paint();
		gridPaintSelected.setColor(res.getColor(R.color.map_bg_color));
		// Alpha is set after the color because setColor replaces alpha. With the default FILL
		// style, the marked tile is drawn as a translucent fill, not an outline.
		gridPaintSelected.setAlpha(50);
		
		scaleListener = new ScaleListener();
		
		scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
		
		setOnTouchListener(this);
		
		// MATRIX scale type lets the image matrix alone decide where the bitmap is drawn.
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	@Override
	protected void imageMatrixUpdated()
	{
		super.imageMatrixUpdated();
		updateImageRect();
	}
	
	private void updateImageRect()
	{
		float x = this.getMatrixX();
		float y = this.getMatrixY();				
		float zoom = this.getMatrixZoom();
		
		// Example: matrix offset (10, 20), zoom 2 and a 500x300 image give the rectangle 10,20 to
		// 1010,620.
		imageRect.set(x, y, this.getImageWidth() * zoom + x, this.getImageHeight() * zoom + y);		
		
		
		// Tiles must follow every matrix change, or drawing and hit tests would use old positions.
		for(TileRect r : tileRects)
		{
			r.update(imageRect);
		}
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// The detector sees each event first, so onScaleBegin can switch the mode to ZOOM before
		// the switch below reads it.
		scaleGestureDetector.onTouchEvent(event);
		
		PointF curr = new PointF(event.getX(), event.getY());
	    	    
	    switch (event.getActionMasked()) {	        	        
	        case MotionEvent.ACTION_DOWN:
	            lastPoint.set(event.getX(), event.getY());
	            startPoint.set(lastPoint);
	            mode = DRAG;
	            break;
	       
	        // The hit test uses the last drag point rather than the up position; a pinch, a lifted
	        // second finger and a pan that moved beyond the touch slop suppress tile selection.
	        case MotionEvent.ACTION_UP:
	            if(mode == DRAG && PointF.length(lastPoint.x - startPoint.x, lastPoint.y - startPoint.y) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
	            {
		            for(TileRect tileRect : tileRects)
		            {		            	
		            	if(tileRect.rect.contains(lastPoint.x, lastPoint.y))
		            	{
							selectTileRect(tileRect);
							break;
		            	}
		            }
	            }
	            mode = NONE;
	            break;
	       
	        // Drops to NONE, so after a pinch the remaining finger does not pan until a new
	        // ACTION_DOWN.
	        case MotionEvent.ACTION_POINTER_UP:
	            mode = NONE;
	            break;
	        
	        case MotionEvent.ACTION_MOVE:
	            if (mode == DRAG) { 
	                float deltaX = curr.x - lastPoint.x; 
	                float deltaY = curr.y - lastPoint.y;
	                // lastPoint moves on after each step, so each move applies only the distance
	                // since the previous event.
	                moveMatrixDelta(deltaX, deltaY);
	                lastPoint.set(curr.x, curr.y);
	            }
	            break;
	    }
	    
	    invalidate();
	    // Consuming every event keeps the rest of the gesture coming to this view.
	    return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Refits only when the layout bounds actually changed.
		if(true == changed)
		{
			fitMap();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		for(TileRect tr : tileRects)
		{
			// The marked tile is left out here and drawn after the loop, so its fill sits on top
			// of the other outlines.
			if(selectedTile != tr)
			{
				canvas.drawRect(tr.rect, gridPaint);
			}
		}
		
		if(selectedTile != null)
		{
			canvas.drawRect(selectedTile.rect, gridPaintSelected);
		}
	}
	
	public void setOnMapViewTileChooserListener(OnMapViewTileChooserListener listener)
	{
		this.listener = listener;
	}
	
	public void setImageBitmap(Bitmap bm, int tileCountX, int tileCountY)
	{
		super.setImageBitmap(bm);
		
		// Example: 4 columns give 25 percent each. A count of zero gives an infinite share but
		// creates no tiles.
		float widthInPercent = 100.0f / tileCountX;
		float heightInPercent = 100.0f / tileCountY;
		
		for(int x = 0; x < tileCountX; ++x)
		{
			for(int y = 0; y < tileCountY; ++y)
			{
				// Its screen rectangle stays empty until the next imageMatrixUpdated call
				// positions it.
				TileRect r = new TileRect(widthInPercent, heightInPercent, x, y);
				tileRects.add(r);
			}
		}
	}
	
	private void selectTileRect(TileRect tile)
	{
		// A tap on the already marked tile reports it as selected; a tap on any other tile reports
		// it as marked. The tile becomes the marked one either way, even with no listener.
		if(selectedTile != null && selectedTile == tile)
		{
			if(listener != null)
			{
				listener.OnTileSelected(tile.posX, tile.posY);
			}
		}
		else
		{
			if(listener != null)
			{
				listener.OnTileMarked(tile.posX, tile.posY);
			}
		}
		
		selectedTile = tile;
	}
	
	/**
	 * Goes through the same path as a tap, so calling it twice with the same position fires
	 * OnTileSelected the second time. A position with no tile does nothing.
	 */
	public void selectTile(int posX, int posY)
	{
		for(TileRect t : tileRects)
		{
			if(t.posX == posX && t.posY == posY)
			{
				selectTileRect(t);
				break;
			}
		}
	}
	
	private class TileRect {
		private RectF rect = new RectF();
		private int posX, posY;
		private float widthInPercent;
		private float heightInPercent;
		
		public TileRect(float widthInPercent, float heightInPercent, int posX, int posY)
		{
			this.widthInPercent = widthInPercent;
			this.heightInPercent = heightInPercent;
			this.posX = posX;
			this.posY = posY;
		}
		
		public void update(RectF imageRect)
		{
			float tileSizeWidth = imageRect.width() / 100.0f * this.widthInPercent;
			float tileSizeHeight = imageRect.height() / 100.0f * this.heightInPercent;
			// Example: an image rectangle from left 10, 1000 wide, with 25 percent tiles gives
			// 250-wide tiles, so column 2 spans 510 to 760.
			this.rect.set(imageRect.left + this.posX * tileSizeWidth, imageRect.top + this.posY * tileSizeHeight, imageRect.left + (this.posX + 1) * tileSizeWidth, imageRect.top + (this.posY + 1) * tileSizeHeight);	    
		}
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The scale factor is relative to the previous scale event, so the zoom is applied as
			// a step around the pinch focus.
			zoomMatrixDelta(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());			
			return true;
		}
	}
}
