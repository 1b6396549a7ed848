/*
 * Draws a blurred glowing circle behind a centered microphone icon, and the glow's size follows
 * the last amplitude passed to setAmplitude. Each setAmplitude call triggers a redraw.
 */
package ch.renlevio.rbp.journal_lib.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ch.renlevio.rbp.journal_lib.R;

public class Microphone extends ImageView {

	private int currentAmplitude = 0;
	private Paint ampPaint = new Paint();
	private Bitmap microphone = null;
	
	public Microphone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public Microphone(Context context) {
		super(context);
		init();
	}
	
	public Microphone(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Software rendering is needed because hardware-accelerated canvases ignore
			// BlurMaskFilter.
			disableHardwareAcceleration();
		}
		
		ampPaint.setColor(getResources().getColor(R.color.gradient_light_color));
		ampPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.NORMAL));
		microphone = BitmapFactory.decodeResource(getResources(), R.drawable.microphone);
		// A blank bitmap twice as wide and three times as tall as the icon gives the view an
		// intrinsic size with room for the glow around the icon.
		setImageBitmap(Bitmap.createBitmap(microphone.getWidth() * 2, microphone.getHeight() * 3, Bitmap.Config.ARGB_8888));
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Integer division comes before the float conversion: a 200x300 view gives 66.
		float p100Size = Math.min(getHeight(), getWidth()) / 3;
		
		// glow radius grows with the amplitude, capped at p100Size
		float radius = Math.min(p100Size / 10000.0f * Math.max(currentAmplitude, 1), p100Size);
		
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, ampPaint);
		canvas.drawBitmap(microphone, (getWidth() - microphone.getWidth()) / 2, (getHeight() - microphone.getHeight()) / 2, null);
	}
	
	public void setAmplitude(int amp)
	{
		currentAmplitude = amp;
		invalidate();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void disableHardwareAcceleration() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
