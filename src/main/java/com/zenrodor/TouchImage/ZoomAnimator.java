/*
 * Drives the pop animation of a TouchImage from a background thread by polling its shared matrix
 * every 20 ms. It posts 1.02 zoom steps to the view's handler until the scale reaches maxZoom,
 * then 0.99 steps until it falls to minZoom, and stops by clearing animating. The loop only reads
 * the matrix; the posted runnables change it.
 */
package com.zenrodor.TouchImage;

import android.graphics.Matrix;

class ZoomAnimator implements Runnable {
	private int delay;
	final TouchImage image;

	ZoomAnimator(TouchImage image) {
		this.image = image;
	}
    public void run() {
    	while (image.animating) {
    		float[] values = new float[9];
    		image.matrix.getValues(values);
    		if (values[Matrix.MSCALE_X] < image.maxZoom && image.zoomingIn) {
    			image.handler.post(new Runnable() {
    			    public void run() {
    			    	image.zoomcenter(1.02f);
    			    }
    			});
    			delay = 20;
    	    } else {
    	    	image.zoomingIn = false;
    	    	if (values[Matrix.MSCALE_X] > image.minZoom) {
    	    		image.handler.post(new Runnable() {
        			    public void run() {
        			    	image.zoomcenter(0.99f);
        			    }
        			});
        	    	delay = 20;
    	    	} else {
    	    		delay = 0;
    	    		image.animating = false;
    	    	}
    	    }
    		try {
    			Thread.sleep(delay);
    		} catch (InterruptedException e) {
    			image.animating = false;
    		}
    	}
    }
}
