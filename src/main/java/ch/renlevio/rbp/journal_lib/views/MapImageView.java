package ch.renlevio.rbp.journal_lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

public class MapImageView extends ImageView {
	private float[] 				matrixValues=new float[9];
	private Matrix					matrix=new Matrix();
	private float					borderXMargin;
	private float					borderYMargin;
	private float					maximalXBorder;
	private float					maximalYBorder;
	private float					imageWidth;
	private float					imageHeight;

	//The margins of the image
	//They are updated if the margin size updates
	private float					marginLeft=0;
	private float					marginTop=0;
	private float					marginRight=0;
	private float					marginBottom=0;
		

	public MapImageView(final Context context) {
		super(context);
		// Fill the cached values from the identity matrix so the getters return zoom 1 and offset
		// 0 before any matrix is applied.
		matrix.getValues(matrixValues);
		// Only the MATRIX scale type makes ImageView draw with the matrix set in setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		super.setClickable(true);
	}

	public MapImageView(final Context context, float borderXMargin, float borderYMargin) {
		this(context);
		//the distance of the image to its borders
		this.borderXMargin=borderXMargin;
		this.borderYMargin=borderYMargin;
	}	

	/**
	 * The argument is never read; clamping always starts from this view's own matrix, which
	 * setMatrix, moveMatrixDelta and zoomMatrixDelta change before calling here.
	 */
	@Override public void setImageMatrix(final Matrix matrix) {
		this.matrix.getValues(matrixValues);

		float x=matrixValues[2];
		float y=matrixValues[5];
		// Only the X scale is read, so the scale is treated as uniform for both axes.
		float factor=matrixValues[0];

		float w=imageWidth*factor;
		float h=imageHeight*factor;

		// Until a bitmap is set, nothing is clamped and the matrix is applied as it is.
		if(Math.min(imageWidth, imageHeight)>0) {
			float viewWidth=getWidth()-2*borderXMargin;
			float viewHeight=getHeight()-2*borderYMargin;

			// An image at or below the fit size is always enlarged to fit, so the user can't zoom
			// out past it. With a 1000x600 view, margins of 20 and a 480x200 bitmap, the scales
			// are 960/480=2 and 560/200=2.8, so the zoom is 2, x=20 and y=(560-400)/2+20=100.
			if(w <= viewWidth&&h<=viewHeight) {
				//This makes that the map image doesn't overflow the screen

				final float scaleX=viewWidth/imageWidth;
				final float scaleY=viewHeight/imageHeight;

				matrixValues[0]=Math.min(scaleX, scaleY);
				matrixValues[4]=Math.min(scaleX, scaleY);

				//It is set so that it is exactly in the center
				matrixValues[2]=(viewWidth-imageWidth*matrixValues[0])/2+borderXMargin;
				matrixValues[5]=(viewHeight-imageHeight*matrixValues[0])/2+borderYMargin;

				//the limits are only needed if a margin is set
				maximalXBorder=matrixValues[2];
				maximalYBorder=matrixValues[5];
			} else {
				//calculation of the distance from the view
				//to the scaled image
				//this value is used for the distances to the borders
				//of the entire image
				maximalXBorder=Math.max((viewWidth-w)/2, 0)+borderXMargin;
				maximalYBorder=Math.max((viewHeight-h)/2, 0)+borderYMargin;

				if(x>maximalXBorder) {
					matrixValues[2]=maximalXBorder;
				}
				if(y>maximalYBorder) {
					matrixValues[5]=maximalYBorder;
				}

				// The gap between the image's right edge and the view's right edge.
				float lowerXBorder=getWidth()-(matrixValues[2]+w);
				float lowerYBorder=getHeight()-(matrixValues[5]+h);

				if(lowerXBorder>maximalXBorder) {
					//we have to check, if the maximalXBorder is > than the
					//the margin. (For example, if the scale factor is too small)
					if(maximalXBorder>borderXMargin) {
						matrixValues[2]=maximalXBorder;
					} else {
						//This aligns the right edge of the image with the margin
						matrixValues[2]=getWidth()-w-borderXMargin;
					}
				}

				if(lowerYBorder>maximalYBorder) {
					if(maximalYBorder>borderYMargin) {
						matrixValues[5]=maximalYBorder;
					} else {
						matrixValues[5]=getHeight()-h-borderYMargin;
					}
				}
			}
			
			//If one of the borders is set...
			if(borderYMargin>0||borderXMargin>0) {
				//we will calculate the size of the margins
				marginLeft=matrixValues[2];
				marginTop=matrixValues[5];
				// These can be negative while the image extends past the view.
				marginRight=getWidth()-w-matrixValues[2];
				marginBottom=getHeight()-h-matrixValues[5];

				//The margins are limited by the maximalX/Y border
				marginLeft=Math.min(marginLeft, maximalXBorder);
				marginTop=Math.min(marginTop, maximalYBorder);
				marginRight=Math.min(marginRight, maximalXBorder);
				marginBottom=Math.min(marginBottom, maximalYBorder);
				
				//Derived classes can adapt their views to the new margins
				OnMarginSizeChanged(marginLeft, marginTop, marginRight, marginBottom);
			}


			// Write the clamped values back so later delta moves start from the corrected
			// position.
			matrix.setValues(matrixValues);
		}

		super.setImageMatrix(matrix);		

		//Derived classes can react to the new matrix
		imageMatrixUpdated();
		
		invalidate();

	};
	//This can be overridden in derived classes
	protected void imageMatrixUpdated() {
		//this is only for allowing sub-classes to work
		//with the info of a new Matrix
	}
	//This can be overridden in derived classes
	protected void OnMarginSizeChanged(float marginLeft,float marginTop,float marginRight,float marginBottom) {
		//this is only for allowing sub-classes to work
		//with the info of new margins
	}

	@Override public void setImageBitmap(final Bitmap bm) {
		super.setImageBitmap(bm);
		// A null bitmap clears the view and leaves no image size.
		imageWidth=bm==null?0:bm.getWidth();
		imageHeight=bm==null?0:bm.getHeight();
	}
	
	public void fitMap() {
		// A zoom of 0 always takes the fit branch, which fits and centers the image.
		setMatrix(0, 0, 0);
	}
	
	protected float getImageWidth() {
		return imageWidth;
	}
	protected float getImageHeight() {
		return imageHeight;
	}
	protected float getMatrixX() {
		return matrixValues[2];
	}
	public float getMatrixY() {
		return matrixValues[5];
	}	
	
	protected float getMatrixZoom() {
		return matrixValues[0];
	}
	protected void setMatrix(float newX,float newY,float newZoom) {
		this.matrix.getValues(matrixValues);
		matrixValues[2]=newX;
		matrixValues[5]=newY;
		matrixValues[0]=newZoom;
		matrixValues[4]=newZoom;
		this.matrix.setValues(matrixValues);
		// This passes the view's own matrix and relies on setImageMatrix to clamp it.
		setImageMatrix(matrix);
	}
	
	protected void moveMatrixDelta(float dx,float dy) {
		matrix.postTranslate(dx, dy);
		
		setImageMatrix(matrix);
	}
	
	protected void zoomMatrixDelta(float factor,float factorX,float factorY) {
		matrix.postScale(factor, factor,factorX,factorY);
		
		setImageMatrix(matrix);
	}
	

	protected float getMarginLeft() {
		return marginLeft;
	}

	protected float getMarginTop() {
		return marginTop;
	}

	protected float getMarginRight() {
		return marginRight;
	}

	protected float getMarginBottom() {
		return marginBottom;
	}
	

}
