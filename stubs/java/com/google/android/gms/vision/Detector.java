/* Stand-in for Play services vision (not served): a detector of things of type T in a frame. */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T>{

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational(){
        return true;
    }

    public void release(){
    }
}
