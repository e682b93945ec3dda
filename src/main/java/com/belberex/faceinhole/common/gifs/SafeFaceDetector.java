package com.belberex.faceinhole.common.gifs;

import android.util.SparseArray;

import com.belberex.faceinhole.common.gifs.core.MyLog;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * Wraps a face detector so that a detector failure on an unusual picture reports no faces instead
 * of ending the task.
 */
public class SafeFaceDetector extends Detector<Face> {

    private final Detector<Face> delegate;

    public SafeFaceDetector(Detector<Face> delegate) {
        this.delegate = delegate;
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        try {
            return delegate.detect(frame);
        } catch (RuntimeException e) {
            MyLog.d("Face detection failed: " + e);
            return new SparseArray<Face>();
        }
    }

    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }

    @Override
    public void release() {
        delegate.release();
    }
}
