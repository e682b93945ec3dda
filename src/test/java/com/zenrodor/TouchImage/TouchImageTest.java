/*
 * Drives TouchImage under Robolectric with made-up touch events and direct calls, then checks its
 * transform matrix, image rect, colour filter and sampled colours. setUp gives each test a 50 × 40
 * red bitmap in a view 200 × 100 wide with the transform reset, and the expected numbers are
 * worked from those sizes. The listener only counts its calls in stops.
 */
package com.zenrodor.TouchImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchImageTest {
    private TouchImage image;
    /**
     * JUnit builds a new instance for each test, so this count starts at 0 in every test.
     */
    private int stops;

    @Before
    public void setUp() {
        image = new TouchImage(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        image.setImageBitmap(bitmap);
        image.layout(0, 0, 200, 100);
        // Afterwards the image rect is (0, 0, 50, 40), as the pan test also checks at its end.
        image.reset();
        image.listener = () -> stops++;
    }

    /** A touch with one pointer per x, y pair. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event and down times, meta and button state, device, edge flags, source and flags
        // are all 0 and both precisions are 1; dispatch runs at once, so the matrix can be read
        // right after.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private float value(int index) {
        float[] values = new float[9];
        // The nine values are the 3 × 3 matrix row by row, and the Matrix.M* constants index into
        // them.
        image.matrix.getValues(values);
        return values[index];
    }

    @Test
    public void multiTouchDragsPinchesAndRotates() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 90);
        assertEquals(30, value(Matrix.MTRANS_X), 0.01);
        assertEquals(-10, value(Matrix.MTRANS_Y), 0.01);
        touch(MotionEvent.ACTION_UP, 130, 90);
        assertEquals(1, stops);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Pointer index 1 is packed into the action's upper bits, which marks the second finger as
        // the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // The gap between the fingers grows from 100 to 200 px with no turn, so the expected
        // result is scale 2 with no skew.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        assertEquals(2, value(Matrix.MSCALE_X), 0.01);
        assertEquals(0, value(Matrix.MSKEW_X), 0.01);
        // The gap stays 200 px but the line between the fingers turns 90°, so the matrix becomes 2
        // × a 90° rotation: MSKEW_X is ±2, with the sign set by the direction of the turn.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
        assertEquals(2, Math.abs(value(Matrix.MSKEW_X)), 0.01);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 300);
        assertEquals(2, stops);
    }

    @Test
    public void oneFingerToolsPanZoomAndRotate() {
        image.setMode(TouchImage.MODE_UNITOUCH);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 40, 30);
        assertEquals(30, value(Matrix.MTRANS_X), 0.01);
        assertEquals(20, value(Matrix.MTRANS_Y), 0.01);

        image.reset();
        image.setTool(TouchImage.TOOL_ZOOM);
        touch(MotionEvent.ACTION_DOWN, 8, 8);
        touch(MotionEvent.ACTION_MOVE, 32, 32);
        assertEquals(2, value(Matrix.MSCALE_X), 0.01);
        touch(MotionEvent.ACTION_MOVE, 32, 32); // the finger held still: no further zoom
        assertEquals(2, value(Matrix.MSCALE_X), 0.01);
        // This matches scaling by 2 about the view's horizontal centre of 100: 100 − 2 × 100 =
        // −100.
        assertEquals(-100, value(Matrix.MTRANS_X), 0.01);

        image.reset();
        image.setTool(TouchImage.TOOL_ROTATE);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 47, 0);
        assertEquals(4, image.currentRotate, 0.01);
        // At scale 1, a pure rotation by θ puts sin θ in MSKEW_Y.
        assertEquals(Math.sin(Math.toRadians(4)), value(Matrix.MSKEW_Y), 0.001);
        touch(MotionEvent.ACTION_MOVE, 47, 0); // held still: no further turn
        touch(MotionEvent.ACTION_MOVE, 54, 0); // the remainder adds up: 54 px in all turn 5 degrees
        assertEquals(5, image.currentRotate, 0.01);
        assertEquals(Math.sin(Math.toRadians(5)), value(Matrix.MSKEW_Y), 0.001);
        // No finger lifts in this test.
        assertEquals(0, stops);
    }

    private float[] filter() {
        ColorMatrix matrix = new ColorMatrix();
        image.getCurrentColorFilter().getColorMatrix(matrix);
        // The array is the 4 × 5 colour matrix row by row: [0] is the red gain and [4] is the red
        // offset.
        return matrix.getArray();
    }

    @Test
    public void colourFiltersAreNeutralAtFifty() {
        image.setBrightness(80);
        // Brightness 80 gives an offset of 80 − 50 = 30.
        assertEquals(30, filter()[4], 0.001);
        image.setContrast(75);
        assertEquals(1.5, filter()[0], 0.001);
        // After setContrast the offset reads 0, so the brightness set before no longer shows in
        // it.
        assertEquals(0, filter()[4], 0.001);
        image.setSaturation(0);
        // 0.213 is the red luminance weight that ColorMatrix.setSaturation(0) uses.
        assertEquals(0.213, filter()[0], 0.001);
        image.setColor(50);
        // At 50 the red gain matches the identity's, so the saturation of 0 set just before no
        // longer shows either.
        assertEquals(new ColorMatrix().getArray()[0], filter()[0], 0.001);
        image.setColor(75);
        assertEquals(0, filter()[0], 0.001);
    }

    @Test
    public void panZoomFlipAndResetMoveTheImageRect() {
        image.pan(10, 20);
        // pan(10, 20) shifts the rect by (−10, −20) from (0, 0, 50, 40).
        assertEquals(new RectF(-10, -20, 40, 20), image.getImageRect());
        image.zoom(2);
        // This matches scaling by 2 about the view centre (100, 50): left is 100 + 2 × (−10 − 100)
        // = −120 and top is 50 + 2 × (−20 − 50) = −90.
        assertEquals(new RectF(-120, -90, -20, -10), image.getImageRect());
        image.reset();
        image.pan(-10, -10);
        image.zoomlefttop(2);
        // From (10, 10, 60, 50), the rect doubles about its left-top corner (10, 10).
        assertEquals(new RectF(10, 10, 110, 90), image.getImageRect());
        assertEquals(2, image.getZoom(), 0.001);
        image.zoomanchor(0.5f, 10, 10);
        image.flipH();
        // zoomanchor halves the rect back to (10, 10, 60, 50) about (10, 10); flipH then mirrors x
        // across the 200 px width: 200 − 60 = 140 and 200 − 10 = 190.
        assertEquals(new RectF(140, 10, 190, 50), image.getImageRect());
        image.reset();
        assertEquals(new RectF(0, 0, 50, 40), image.getImageRect());
    }

    @Test
    public void popZoomsInAndBackOut() throws InterruptedException {
        image.pop();
        float peak = 0;
        long end = System.currentTimeMillis() + 10000;
        while (image.animating && System.currentTimeMillis() < end) {
            // Idling the main looper runs the queued animation steps, and the scale is sampled
            // between them; the 10 s limit ends the loop if animating never clears.
            shadowOf(Looper.getMainLooper()).idle();
            peak = Math.max(peak, value(Matrix.MSCALE_X));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(peak >= 1.12f);
        assertEquals(1, value(Matrix.MSCALE_X), 0.1);
        assertTrue(value(Matrix.MSCALE_X) <= 1);
    }

    @Test
    public void theColourUnderAPointIsReadFromTheImage() {
        image.setDrawingCacheEnabled(true);
        assertEquals(Color.RED, image.getColorTouch(10, 10));
        // (100, 80) lies outside the 50 × 40 image, and that point reads as 0.
        assertEquals(0, image.getColorTouch(100, 80));
        image.setBrightness(0);
        // The sampled colour includes the colour filter, not just the bitmap.
        assertNotEquals(Color.RED, image.getColorTouch(10, 10));
    }
}
