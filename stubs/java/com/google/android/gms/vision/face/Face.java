/* Stand-in for Play services vision (not served): a detected face, its box and landmarks. */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.List;

/**
 * The library's Face also reports an id, angles and smile and eye-open probabilities, which this
 * stub lacks.
 */
public class Face{
    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    public Face(PointF position,float width,float height,Landmark... landmarks){
        this.position=position;
        this.width=width;
        this.height=height;
        this.landmarks=Arrays.asList(landmarks);
    }

    public PointF getPosition(){
        return position;
    }

    public float getWidth(){
        return width;
    }

    public float getHeight(){
        return height;
    }

    public List<Landmark> getLandmarks(){
        return landmarks;
    }
}
