/*
 * Stand-in for android-gif-drawable, whose native decoder cannot load on the JVM: it shows the
 * GIF's first frame, decoded by the platform.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

public class GifDrawable extends BitmapDrawable{

    public GifDrawable(File file) throws IOException{
        super(Resources.getSystem(),firstFrame(file));
    }

    private static Bitmap firstFrame(File file) throws IOException{
        Bitmap frame=BitmapFactory.decodeFile(file.getPath());
        if(frame==null){
            throw new IOException("Not an image: "+file);
        }
        return frame;
    }
}
