/*
 * Extends ImageView so touches move the image through one Matrix, which is set as the image matrix
 * again after each change. In multitouch mode one finger drags, while two fingers scale by their
 * spacing ratio and rotate by the change in the angle between them. In unitouch mode the chosen
 * tool pans, zooms or rotates from one finger. Each gesture restores savedMatrix, taken when it
 * began, before applying the new transform, so move events do not stack. Public methods also zoom,
 * pan, flip and recolor, and pop hands the scale to a ZoomAnimator thread that posts steps back
 * through the handler.
 */
package com.zenrodor.TouchImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImage extends ImageView implements View.OnTouchListener {

	/**
	 * Values for setMode; any value other than MODE_MULTITOUCH takes the single-finger tool path
	 * in onTouch.
	 */
	public static final int MODE_UNITOUCH 		= 529;
	public static final int MODE_MULTITOUCH 	= 528;
	public static final int TOOL_ZOOM 			= 1;
	public static final int TOOL_PAN 			= 2;
	public static final int TOOL_ROTATE 		= 3;
	/**
	 * Told when a finger lifts in multitouch mode; may be null.
	 */
	public TouchImageListener listener;
	/**
	 * Last view height reported by onSizeChanged.
	 */
	public int actualH;

	private int mode = MODE_MULTITOUCH;
	private int tool = TOOL_PAN;
	public RectF clipArea;

	/**
	 * Each color setter replaces this filter, so only the latest brightness, contrast, saturation
	 * or hue setting is in force.
	 */
	private ColorMatrixColorFilter colorFilter;
	public Matrix matrix = new Matrix();
	/**
	 * Matrix as it stood when the current gesture began; move events start from a copy of it.
	 */
	Matrix savedMatrix = new Matrix();
	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int touchState = NONE;
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float startDistance = 1f;
	float minZoom;
	float maxZoom;
	/**
	 * Pointer positions at the second finger's down, as x0, x1, y0, y1; non-null means a live
	 * two-finger gesture, which lets rotation apply.
	 */
	float[] pointerCoords = null;
	float startAngle = 0.0f;
	float currentAngle = 0.0f;
	public boolean canDrag = true;
	public float currentRotate = .0f;
	float startRadius = .0f;

	public boolean useRotate = true;
	/**
	 * Bound to the looper of the thread that builds the view; ZoomAnimator posts matrix changes
	 * through it.
	 */
	Handler handler = new Handler();
	/**
	 * zoomingIn and animating are written both here and by the ZoomAnimator thread.
	 */
	boolean zoomingIn = true;
	boolean animating = true;



	public TouchImage(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);
	}

	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);
	}

	public TouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(this);
		this.setScaleType(ScaleType.MATRIX);
		matrix.setTranslate(1f, 1f);
		this.setImageMatrix(matrix);
	}

	/**
	 * Keeps the caller's Matrix object itself, so later gestures change it in place.
	 */
	public void setMatrix(Matrix newMatrix) {
		matrix = newMatrix;
		this.setImageMatrix(matrix);
	}

	public void setMode(int newMode) {
		mode = newMode;
	}

	public void setTool(int newTool) {
		tool = newTool;
	}

	public int getMode() {
		return mode;
	}

	@SuppressLint("FloatMath")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// With canDrag false the event is left unconsumed.
		if (!canDrag) return false;

		// Handle touch events here...

		WrapMotionEvent motionEvent = WrapMotionEvent.wrap(event);

		if (mode == MODE_MULTITOUCH) {
			// ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
			// extra finger.
			switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				savedMatrix.set(matrix);

				startPoint.set(motionEvent.getX(), motionEvent.getY());
				touchState = DRAG;
				pointerCoords = null;

				break;
			// Lifting either of two fingers ends the whole gesture, so the finger left down does
			// not drag until a fresh down.
			case MotionEvent.ACTION_POINTER_UP:
				touchState = NONE;
				pointerCoords = null;
				if (listener != null) listener.didStopTouching();
				break;
			case MotionEvent.ACTION_UP:
				touchState = NONE;
				pointerCoords = null;
				if (listener != null) listener.didStopTouching();
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Spacing at the second finger's down is the baseline for the scale factor at each
				// move.
				startDistance = getSpacing(motionEvent);
				savedMatrix.set(matrix);
				computeMidpoint(midPoint, motionEvent);

				touchState = ZOOM;
				pointerCoords = new float[4];
				pointerCoords[0] = motionEvent.getX(0);
				pointerCoords[1] = motionEvent.getX(1);
				pointerCoords[2] = motionEvent.getY(0);
				pointerCoords[3] = motionEvent.getY(1);

				startAngle = getRotationAngle(motionEvent);
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(motionEvent.getX() - startPoint.x, motionEvent.getY() - startPoint.y);
				} else if (touchState == ZOOM) {

					if (motionEvent.getPointerCount() != 2) break;

					if (getDrawable() == null) break;

					float scale = 1.0f;
					float newDistance = getSpacing(motionEvent);
					matrix.set(savedMatrix);

					Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();

					// ignore very small finger spacing
					if (newDistance > 10f) {
						// Scale is measured against the starting spacing, e.g. 120 px now over 80
						// px at start gives 1.5, pivoted on the first pointer's position.
						scale = newDistance / startDistance;
						matrix.postScale(scale, scale, motionEvent.getX(), motionEvent.getY());
					}
					if (useRotate && pointerCoords != null) {

						currentAngle = getRotationAngle(motionEvent);
						// Change since the second finger went down, e.g. the line between fingers
						// going from 10 to 40 degrees turns the image 30 degrees about its mapped
						// centre, after the scaling above.
						float angleRD = currentAngle - startAngle;

						rotateAroundCenter(angleRD);
					}
				}
				break;
			}
			// Applied after every multitouch event, including down and up.
			this.setImageMatrix(matrix);
		} else {
			
			int action = motionEvent.getAction();
			
			float X = motionEvent.getX();
			float Y = motionEvent.getY();

			// The raw action is compared without masking, so only single-pointer DOWN and MOVE
			// codes match.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				startPoint.set(motionEvent.getX(), motionEvent.getY());
				// Baseline for the zoom tool; each move computes the same expression from the new
				// position.
				startRadius = (float) Math.sqrt(X+Y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (tool == TOOL_PAN){
					matrix.set(savedMatrix);
					matrix.postTranslate(motionEvent.getX() - startPoint.x, motionEvent.getY() - startPoint.y);
					this.setImageMatrix(matrix);
				}
				else if (tool == TOOL_ZOOM) {

					matrix.set(savedMatrix);

					float rad = (float) Math.sqrt(X + Y);
					// Factor is the current value over the previous one, e.g. 12 over 10 scales by
					// 1.2 about the view centre.
					float factor = rad / startRadius;

					matrix.postScale(factor, factor, this.getWidth() / 2, this.getHeight() / 2);

					this.setImageMatrix(matrix);

					// The saved matrix and radius move on after each move, so the factors of the
					// events multiply up to the finger's distance ratio since it went down.
					savedMatrix.set(matrix);
					startRadius = rad;

				} else {
					matrix.set(savedMatrix);
					int delta = (int) (motionEvent.getX() - startPoint.x);
					
					// Integer division: a 47 px offset rotates 4 degrees, and under 10 px rotates
					// none. savedMatrix is updated, so the start point moves on by the offset used
					// and only the rest carries to the next move.
					delta /= 10;
					startPoint.x += delta * 10;
					currentRotate += delta;
					
					// Turns about the view centre; currentRotate keeps the running total in
					// degrees.
					matrix.postRotate(delta, v.getWidth()/2, v.getHeight()/2);
					this.setImageMatrix(matrix);
					
					savedMatrix.set(matrix);
					
				}
				break;
			}
		}

		// Every event is consumed once canDrag is true.
		return true;
	}

	public ColorMatrixColorFilter getCurrentColorFilter() {
		return colorFilter;
	}

	/**
	 * Recalculate brightness.
	 * 
	 * @param brightness
	 *            Brightness value, where 50 is normal.
	 */
	public void setBrightness(int brightness) {
		// Shifts the slider so 50 adds nothing; e.g. 80 adds 30 to red, green and blue on the 0 to
		// 255 channel scale, leaving alpha untouched.
		brightness -= 50;
		float[] brightnessSet = new float[] {1, 0, 0, 0, brightness,
				0, 1, 0, 0, brightness,
				0, 0, 1, 0, brightness,
				0, 0, 0, 1, 0};

		colorFilter = new ColorMatrixColorFilter(brightnessSet);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	/**
	 * Recalculate contrast.
	 * 
	 * @param contrast
	 *            Contrast value, where 50 is normal.
	 */
	public void setContrast(int contrast) {
		// Each color channel is multiplied by contrast/50, so 50 keeps it, 100 doubles and 25
		// halves it; with no offset, values scale away from black.
		float f = contrast * 1.0f;
		float[] contrastSet = new float[] {
				f / 50f, 0, 0, 0, 0, 
				0, f / 50f, 0, 0, 0,
				0, 0, f / 50f, 0, 0,
				0, 0, 0, 1, 0};

		colorFilter = new ColorMatrixColorFilter(contrastSet);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	/**
	 * Change saturation.
	 * 
	 * @param saturation
	 *            Saturation value, where 50 is normal.
	 */
	public void setSaturation(int saturation) {
		ColorMatrix cMatrix = new ColorMatrix();
		// Maps 0..100 onto 0..2, so 50 gives 1 (unchanged) and 0 gives greyscale.
		float f = saturation * 2.0f / 100.0f;
		cMatrix.setSaturation(f);

		colorFilter = new ColorMatrixColorFilter(cMatrix);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	/**
	 * Change color.
	 * 
	 * @param hue
	 *            Hue value, where 50 is normal.
	 */
	public void setColor(int hue) {

		float value = 0;

		ColorMatrix cMatrix = new ColorMatrix(); 

		// Integer arithmetic: hue 75 gives 25*360/100 = 90 degrees and hue 0 gives -180; the
		// result is clamped to ±180 next.
		value = (hue - 50) * 360 / 100;

		// Luminance weights of the hue-rotation matrix; at angle 0, with cos 1 and sin 0, each row
		// reduces to the identity.
		float aLumR = 0.213f;
		float aLumG = 0.715f;
		float aLumB = 0.072f;
		float aCos = 0;
		float aSin = 0;

		value = cleanValue(value, 180f);

		float angle = value / 180 * (float) Math.PI;
		aCos = (float) Math.cos(angle);
		aSin = (float) Math.sin(angle);

		float[] mat = new float[] { 
				aLumR + aCos * (1 - aLumR) + aSin * (-aLumR),
				aLumG + aCos * (-aLumG) + aSin * (-aLumG),
				aLumB + aCos * (-aLumB) + aSin * (1 - aLumB),
				0, 0,

				aLumR + aCos * (-aLumR) + aSin * (0.143f),
				aLumG + aCos * (1 - aLumG) + aSin * (0.140f),
				aLumB + aCos * (-aLumB) + aSin * (-0.283f),
				0, 0,

				aLumR + aCos * (-aLumR) + aSin * (-(1 - aLumR)), 
				aLumG + aCos * (-aLumG) + aSin * (aLumG), 
				aLumB + aCos * (1 - aLumB) + aSin * (aLumB),
				0, 0,

				0, 0, 0, 1, 0,
				0, 0, 0, 0, 1 }; 


		// Create a new color matrix with the hue rotate matrix 
		ColorMatrix hueMatrix = new ColorMatrix(mat); 

		// Concat the hue matrix with the image matrix 
		cMatrix.postConcat(hueMatrix);

		colorFilter = new ColorMatrixColorFilter(cMatrix);
		this.setColorFilter(null);
		this.setColorFilter(colorFilter);
	}

	/**
	 * Clamps a value to the range [-border, border].
	 */
	public static float cleanValue(float value, float border) {
		return Math.min(border, Math.max(-border, value));
	}

	public void reset() {
		// Swaps in a fresh identity, dropping any matrix passed to setMatrix, and syncs
		// savedMatrix so a gesture in progress restarts from it.
		matrix = new Matrix();
		savedMatrix.set(matrix);
		this.setImageMatrix(matrix);
	}

	public void resetPan() {
		// Translating by minus the current translation brings the translation entries to zero
		// while scale and rotation stay.
		PointF currentPan = this.getPan();
		this.pan(currentPan.x,currentPan.y);
	}

	public void pan(float x, float y) {
		// Moves the image by minus the given amounts, in view coordinates.
		matrix.postTranslate(-x, -y);  
		this.setImageMatrix(matrix);
	}

	public PointF getPan() {
		PointF pan = new PointF();
		float[] values = new float[9];
		matrix.getValues(values);

		pan.x = values[Matrix.MTRANS_X];
		pan.y = values[Matrix.MTRANS_Y];
		return pan;
	}

	public PointF getImageSize() {
		float[] f = new float[9];
		matrix.getValues(f);

		// Uses only the scale entries, so a horizontally flipped image gives a negative width.
		Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();

		PointF size = new PointF();
		size.x = b.getWidth() * f[Matrix.MSCALE_X];
		size.y = b.getHeight() * f[Matrix.MSCALE_Y];

		return size;
	}   

	public void zoom(float scale) {
		// Pivot is the view centre in whole pixels.
		matrix.postScale(scale, scale, this.getWidth()/2, this.getHeight()/2);  
		this.setImageMatrix(matrix);
	}

	public void zoomanchor(float scale, float x, float y) {

		matrix.postScale(scale, scale, x, y);  
		this.setImageMatrix(matrix);
	}


	public void zoomlefttop(float scale) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);

		// The translation entries are where the bitmap's origin is drawn, so that corner stays put
		// while the rest scales.
		matrix.postScale(scale, scale, matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);

		this.setImageMatrix(matrix);
	}

	private void rotateAroundCenter(float angle) {

		Matrix mat = this.matrix;
		
		Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();
		
		// Pivot is the centre of the mapped bitmap bounds, so the image spins in place; the caller
		// applies the matrix.
		RectF rect = new RectF(0,0,b.getWidth(),b.getHeight());
		mat.mapRect(rect);
		mat.postRotate(angle, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
	}
	
	/**
	 * Returns an empty rect when there is no drawable.
	 */
	public RectF getImageRect() {
		
		Bitmap b = null;
		RectF rect = new RectF(0,0,0,0);
		
		if (getDrawable() != null) {
			 b = ((BitmapDrawable) getDrawable()).getBitmap();
			rect = new RectF(0,0,b.getWidth(),b.getHeight());
			matrix.mapRect(rect);
		}
		
		return rect;
	}

	public void zoomcenter(float scale) {

		Matrix mat = this.matrix;

		Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();

		RectF rect = new RectF(0,0,b.getWidth(),b.getHeight());
		mat.mapRect(rect);
		// Same centre pivot as rotateAroundCenter, but applies the matrix right away.
		mat.postScale(scale, scale, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
		setImageMatrix(matrix);
	}

	public void pop() {
		zoomingIn = true;
		final float[] values = new float[9];
		matrix.getValues(values);
		// Bounds from the current scale, e.g. 1.0 gives a peak of 1.12; the animator grows by 1.02
		// steps until reaching it, then shrinks by 0.99 steps to at most the start.
		minZoom = values[Matrix.MSCALE_X];
		maxZoom = minZoom * 1.12f;
		animating = true;
		final ZoomAnimator anim = new ZoomAnimator(this);
		// Runs off the UI thread; only the posted steps change the matrix.
		Thread thread = new Thread(anim);
		thread.start();
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {  
      super.onSizeChanged(w, h, oldw, oldh);
      this.actualH = h;
    } 
	
	public int getColorTouch(int x, int y) {
		int color = 0;
		
		// The point is tested in view coordinates against the mapped image bounds; the cache is
		// dropped before reading so it shows current drawing, and after to free it.
		if (getImageRect().contains(x, y)) {
			this.destroyDrawingCache();
			Bitmap bitmap = this.getDrawingCache();
			if (bitmap != null) {
				color = bitmap.getPixel(x,y);
			}
			this.destroyDrawingCache();
		}		
		
		return color;
	}
	
	public float getZoom() {
		float[] f = new float[9];
		matrix.getValues(f);
		// Negative after a single horizontal flip.
		return f[Matrix.MSCALE_X];
	}
	
	public void flipH() {
		
		if (getDrawable() == null) return;
		
		// Scaling by -1 about x=0 and shifting by the view width sends x to width - x, mirroring
		// about the view's vertical centre line.
		matrix.postScale(-1, 1);
		matrix.postTranslate(this.getWidth(), 0);
		
		this.setImageMatrix(matrix);
	}
	
	public void flipV() {
		// Same mirroring about the horizontal centre line: y becomes height - y.
		matrix.postScale(1, -1);
		matrix.postTranslate(0, this.getHeight());
		this.setImageMatrix(matrix);
	}
	
	@SuppressLint("FloatMath")
	private float getSpacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}

	private void computeMidpoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// Midpoint of the first two pointers.
		point.set(x / 2, y / 2);
	}

	private float getRotationAngle(WrapMotionEvent event) {
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		// Angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180.
		double radians = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radians);
	}

}
