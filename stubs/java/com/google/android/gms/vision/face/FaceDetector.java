/*
 * Stand-in for Play services face detection (not served; a device capability). It is operational
 * and reports the faces that a test hands it for the next detection, none otherwise.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face>{
    public static final int ALL_LANDMARKS=1;
    public static final int FAST_MODE=0;

    private static Face[] nextFaces=new Face[0];

    /** The faces that the next detection reports. */
    public static void setNextFaces(Face... faces){
        nextFaces=faces;
    }

    @Override
    public SparseArray<Face> detect(Frame frame){
        SparseArray<Face> faces=new SparseArray<>();
        for(int i=0;i<nextFaces.length;i++){
            faces.append(i,nextFaces[i]);
        }
        nextFaces=new Face[0];
        return faces;
    }

    public static class Builder{
        public Builder(Context context){
        }

        public Builder setLandmarkType(int landmarkType){
            return this;
        }

        public Builder setMode(int mode){
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled){
            return this;
        }

        public FaceDetector build(){
            return new FaceDetector();
        }
    }
}
