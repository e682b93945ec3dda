/*
 * Builds an animated GIF by placing a face into every frame of a scenario. The face comes from a
 * single photo (processStillImage) or from frames sampled out of a video (processVideo). Each
 * frame is positioned and rotated so its eyes match the hole's eye points, tinted toward the
 * scenario colour, drawn with optional colour adjustments, and then covered by the under layer,
 * the masked scenario frame, the top layer and an optional caption. Callers read the output file
 * names from lastGif, lastFrame1 and lastFrame1Scenario. prepareCaption must fill the caption
 * layouts before any frame is drawn, and processVideo must set videoPath and scenarioId before
 * computeFrameTimestamps runs.
 */
package com.belberex.faceinhole.common.gifs.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaMetadataRetriever;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.Swatch;
import android.support.v7.graphics.Target;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.belberex.faceinhole.common.gifs.model.ImageSettings;
import com.belberex.faceinhole.common.gifs.model.MyColor;
import com.belberex.libs.MagicGif.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VideoManager {

	private static VideoManager instance;
	/**
	 * The instance is created on the first call and the same object is returned on every later
	 * call, so the fields below are shared by all callers.
	 */
	public static VideoManager sharedInstance()
	{
		if(instance == null)
		{
			instance = new VideoManager();
		}
		return instance;
	}
	
	private String videoPath;
	private int scenarioId;
	
	/**
	 * Holds one millisecond timestamp per scenario frame. computeFrameTimestamps rebuilds it and
	 * processVideo iterates over it.
	 */
	private ArrayList<Long> frameTimes = new ArrayList<>();
	
	/**
	 * lastGif gets a new timestamped name on each run, while the two preview names are fixed, so
	 * each run overwrites frame.png and scenario.png in destDir.
	 */
	public String lastGif;
	public String lastFrame1;
	public String lastFrame1Scenario;
	
	/**
	 * Set by prepareCaption and read while frames are drawn. textHeight is the outline layout's
	 * height and places the caption's bottom edge 6 px above the canvas bottom.
	 */
	private StaticLayout textLayout, outlineLayout;
	private int textHeight;
	
	
	
	
	/**
	 * The crop starts half an eye distance left of and above the left eye, and is two eye
	 * distances wide and one tall, all multiplied by scale. Example: eyes at (100,200) and
	 * (160,200) with scale 2 give distance 60, so x=140, y=340, width 240 and height 120. The
	 * right eye must lie to the right of the left eye, because Bitmap.createBitmap throws on a
	 * non-positive width.
	 */
	private Bitmap cropAroundEyes(Bitmap full, Point leftEyeRef, Point rightEyeRef, double scale)
	{
		int eyesDistance = rightEyeRef.x - leftEyeRef.x;
		int half=eyesDistance/2;
		return Bitmap.createBitmap(full, (int)((leftEyeRef.x-half)*scale), (int)((leftEyeRef.y-half)*scale), (int)(eyesDistance*scale*2), (int)(eyesDistance*scale));
	}
	
	
	/**
	 * Limits value to the symmetric range [-max, max]. For example, clamp(200,180) is 180 and
	 * clamp(-190,180) is -180.
	 */
	private float clamp(float value,float max)
	{
	    float min=-max;
	    return Math.min(max, (Math.max(min, value)));
	}
	
	/**
	 * Each slider maps so that 50 gives the identity. Brightness becomes an offset around 50,
	 * contrast a multiplier around 1, saturation a factor around 1 and hue an angle around 0. The
	 * hue rotation is applied last.
	 */
	private Paint createAdjustmentPaint(ImageSettings adjustData)
	{
		
	    ColorMatrix matrix=new ColorMatrix();
	    
	    float brightness,contrast,saturation,hue;
	    
	    brightness = adjustData.brightness;
	    contrast = adjustData.contrast;
	    hue = adjustData.hue;
	    saturation = adjustData.saturation;
	    // ColorMatrix offsets work on the 0-255 channel scale, so a brightness of 70 adds 20 to
	    // red, green and blue.
	    brightness = brightness-50;
	    // A contrast of 50 gives 1.0, 100 gives 2.0 and 0 gives 0, which multiplies every colour
	    // to black.
	    contrast = contrast/50.0f;
	    
	    // A saturation of 50 gives 1.0 (unchanged), 0 gives 0 (grayscale) and 100 gives 2.0.
	    float saturationFactor = 2.0f * saturation / 100;

	    matrix.setSaturation(saturationFactor);
	    
	    // scale the colour rows, the alpha row stays as it is
	    float[] matCopy = matrix.getArray().clone();
	    // Entries 0-14 are the R, G and B rows including their offset columns 4, 9 and 14. Entries
	    // 15-19 are the alpha row.
	    for(int i =0;i<15;i++)
	        matCopy[i] *= contrast;

	    // The brightness offset is added after the contrast scaling, so contrast never multiplies
	    // it.
	    matCopy[4] += brightness;
	    matCopy[9] += brightness;
	    matCopy[14] += brightness;
	    
	    matrix.set(matCopy);
	    
	    //hue
	    int hueAngle = (int)(hue - 50)*360/100; //get hue angle from slider
	    float hueRadians = (clamp(hueAngle, 180)  / 180f) * (float) Math.PI;
	    
	    float cosVal = (float) Math.cos(hueRadians);
	    float sinVal = (float) Math.sin(hueRadians);
	    // These luminance weights feed a rotation about the gray axis. At an angle of 0 (cos 1,
	    // sin 0) each row reduces to an identity row, for example 0.213 + 0.787 = 1 for red.
	    float lumR = 0.213f;
	    float lumG = 0.715f;
	    float lumB = 0.072f;  
	    float[] mat = new float[]
	    {
	    (lumR + cosVal * (1 - lumR) + sinVal * (-lumR)), (lumG + cosVal * (-lumG) + sinVal * (-lumG)), (lumB + cosVal * (-lumB) + sinVal * (1 - lumB)), 0, 0,
	    (lumR + cosVal * (-lumR) + sinVal * (0.143f)), (lumG + cosVal * (1 - lumG) + sinVal * (0.140f)), (lumB + cosVal * (-lumB) + sinVal * (-0.283f)), 0, 0,
	    (lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR))), (lumG + cosVal * (-lumG) + sinVal * (lumG)), (lumB + cosVal * (1 - lumB) + sinVal * (lumB)), 0, 0,
	    0, 0, 0, 1f, 0,
	    0, 0, 0, 0, 1f
	    };
	    ColorMatrix chue = new ColorMatrix(mat);
	    
		// postConcat makes the hue rotation act on the output of the saturation, contrast and
		// brightness matrix.
		matrix.postConcat(chue);
		Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(true);
	    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	    paint.setColorFilter(filter);
	    
	    return paint;
	}
	
	public VideoManager()
	{
		
	}
	
	
	/**
	 * Returns the population-weighted mean colour of at most the first 10 swatches, which after
	 * the callers' sort are the most populous. Example: (200,0,0) with population 3 and (0,0,100)
	 * with population 1 give (150,0,25). An empty list gives black, because all sums stay 0.
	 */
	private int averageColor(List<Swatch> swatches) {
		int red = 0;
		int green = 0;
		int blue = 0;
		int color;
		int red_pop =0, green_pop =0, blue_pop=0;
		
		int len= swatches.size() > 10 ? 10: swatches.size();
		
		for (int i = 0; i < len; i++)
		{
			Swatch sw = swatches.get(i);
			color = sw.getRgb();
			red += Color.red(color)* sw.getPopulation();
			red_pop +=sw.getPopulation();
			
			green+=Color.green(color)* sw.getPopulation();
			green_pop +=sw.getPopulation();
			
			blue+=Color.blue(color) * sw.getPopulation() ;
			blue_pop +=sw.getPopulation();
		}
		
		red = (red_pop > 0 ? red / red_pop : red);
		green = (green_pop > 0 ? green / green_pop : green);
        blue = (blue_pop > 0 ? blue / blue_pop : blue);

		return Color.rgb(red, green, blue);
	}
	
	
	/**
	 * A palette target that scores swatches by population alone. It is non-exclusive, so the
	 * swatch it picks can still be chosen by another target.
	 */
	public static final Target DOMINANT = new Target.Builder()
	        .setPopulationWeight(1.0f)
	        .setSaturationWeight(0f)
	        .setLightnessWeight(0f)
	        .setExclusive(false)
	        .build();

	
	/**
	 * Returns the per-channel offset that tintBitmap adds to each pixel. A black scenario colour
	 * gives a zero delta with isRefColorBW false, which leaves pixels unchanged. A near-gray
	 * colour, where red is within 5 of both green and blue, is measured against the eye colour's
	 * channel mean. Any other colour uses per-channel differences.
	 */
	private MyColor computeColorDelta(int eyesColor, int scenarioId)
	{
		int red = Color.red(eyesColor);
		int green = Color.green(eyesColor);
		int blue = Color.blue(eyesColor);
		
		
		MyColor colorToApply = ScenariosManager.sharedInstance().getScenarioColor(scenarioId);

		
		boolean isBlack = (colorToApply.red == 0 && colorToApply.green == 0 && colorToApply.blue == 0);
		
		boolean targetIsGray = Math.abs(colorToApply.red - colorToApply.green) <= 5 
				&& Math.abs(colorToApply.red - colorToApply.blue) <= 5 && !isBlack;
		
		MyColor ret = new MyColor();
		if (isBlack) {
			ret.red = 0;
			ret.green = 0;
			ret.blue = 0;
		}
		else if (targetIsGray) {
			// Example: eyes (120,90,80) have mean 96.67, truncated to 96, so a target of
			// (128,130,126) gives a delta of (32,34,30).
			double l = 1.0*(red + green + blue) / 3;
			ret.red = colorToApply.red - (int) (l);
			ret.green = colorToApply.green - (int) (l);
			ret.blue = colorToApply.blue - (int) (l);
		}
		else {
			// Example: eyes (120,90,80) with a target of (150,100,60) give a delta of (30,10,-20).
			ret.red = colorToApply.red - red;
			ret.green = colorToApply.green - green;
			ret.blue = colorToApply.blue - blue;
		}
		
		ret.isRefColorBW = targetIsGray;
		
		return ret;
	}


	/**
	 * Sizes are tried from largest to smallest and the loop stops at the first whose outline
	 * layout fits captionHeight. If none fits, the layouts built at 6 are kept. The fill and the
	 * outline share size and width, so their line breaks match and the stroke traces the glyphs.
	 */
	private void prepareCaption(Context cntxt, String caption, int captionWidth, int captionHeight)
	{
		
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(cntxt.getResources().getColor(AppUtils.getIDColor("WHITE", cntxt)));
		paint.setTypeface(AppSettings.fontBold);
		
		TextPaint outlinePaint = new TextPaint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setDither(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin (Paint.Join.ROUND);
		// The stroke width grows with AppSettings.appScale and is truncated to whole pixels.
		outlinePaint.setStrokeWidth((int)(2.0f * AppSettings.appScale));
		outlinePaint.setColor(cntxt.getResources().getColor(AppUtils.getIDColor("BLACK", cntxt)));
		outlinePaint.setTypeface(AppSettings.fontBold);
		
		
		ArrayList<Float> fontSizeArray = new ArrayList<Float>(Arrays.asList(36.0f, 32.0f, 24.0f, 20.0f, 18.0f, 12.0f, 6.0f));

		// try decreasing font sizes until the caption fits the height
		Iterator<Float> it = fontSizeArray.iterator();
		
		while (it.hasNext())
		{
			Float fs = it.next();
			
			paint.setTextSize(fs);
			outlinePaint.setTextSize(fs);
			
			textLayout = new StaticLayout(caption, paint, captionWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
			outlineLayout = new StaticLayout(caption, outlinePaint, captionWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
			
			textHeight = outlineLayout.getHeight(); 
			if (textHeight<=captionHeight)
				break;
		}
	
	}

	
	
	/**
	 * Returns false when the scenario has no raw size or when anything throws. On an exception the
	 * partial GIF is deleted, but preview PNGs and cached masked frames already written stay on
	 * disk.
	 */
	public boolean processStillImage(Context cntxt, Bitmap imgphoto, int scenarioId, File destDir, Point screenSize, ImageSettings imgSett, int alignedScenarioId, String caption)
	{
		
		Point scenarioRawSize = ScenariosManager.sharedInstance().getScenarioRawSize(scenarioId);
		if (scenarioRawSize == null)
		{
			return false;
		}
		
		lastGif = "fih_"+System.currentTimeMillis()+".gif";
		lastFrame1 = "frame.png";
		lastFrame1Scenario = "scenario.png";

		File outFile = new File(destDir, lastGif);

		File imgDir = cntxt.getFilesDir();
		FileOutputStream outFileOutputStream = null;
		
		try {

				outFileOutputStream = new FileOutputStream(outFile);
				
				AnimatedGifEncoder agf = new AnimatedGifEncoder();
				agf.start(outFileOutputStream);
				// In AnimatedGifEncoder a repeat of 0 loops forever. The frame-rate value times
				// 1000 becomes the per-frame delay in ms, so 0.1 gives 100 ms.
				agf.setRepeat(0);
				agf.setDelay((int)(ScenariosManager.sharedInstance().getScenarioFrameRate(scenarioId)*1000));
				
				Point leftEyeRef = ScenariosManager.sharedInstance().getLeftEyePositionRefForHole(scenarioId, 0);
				Point rightEyeRef = ScenariosManager.sharedInstance().getRightEyePositionRefForHole(scenarioId, 0);


				// The face was placed by the eyes of the scenario it was aligned to
				if (alignedScenarioId != scenarioId)
				{
					leftEyeRef = ScenariosManager.sharedInstance().getLeftEyePositionRefForHole(alignedScenarioId, 0);
					rightEyeRef = ScenariosManager.sharedInstance().getRightEyePositionRefForHole(alignedScenarioId, 0);
				}
				

				// Gives the reference eye distance in scenario reference units, and the eye line's
				// angle in degrees, where level eyes give 0.
				double leftRightEyesDistRef = Math.hypot(leftEyeRef.x-rightEyeRef.x, leftEyeRef.y-rightEyeRef.y);
				double eyesRotRef=Math.atan2(rightEyeRef.y-leftEyeRef.y, rightEyeRef.x-leftEyeRef.x)*180.0/Math.PI;


				// Converts reference coordinates to photo pixels. A 1080 px photo against a
				// reference width of 540 gives 2.0.
				float ratioScenarioFaceRef = 1.0f*imgphoto.getWidth()/AppSettings.scenarioRef.x;
				
				Bitmap croppedEyes = cropAroundEyes(imgphoto, leftEyeRef, rightEyeRef, ratioScenarioFaceRef);
				// The swatches are copied into an ArrayList so that Collections.sort reorders the
				// copy, not the list Palette returned.
				List<Swatch> swatches = Palette.from(croppedEyes).addTarget(Target.DARK_MUTED).addTarget(DOMINANT).generate().getSwatches();
				List<Swatch> swatchesList = new ArrayList<Palette.Swatch> (swatches);
				croppedEyes.recycle();
				// Sorts by population, largest first, so averageColor's 10-swatch cap keeps the
				// dominant colours.
				Collections.sort(swatchesList, new Comparator<Swatch>() {
			
					@Override
					public int compare(Swatch lhs, Swatch rhs) {
						return lhs.getPopulation() == rhs.getPopulation() ? 0 : lhs.getPopulation() > rhs.getPopulation() ? -1 : 1; 
					}
				});
				
				MyColor colorDelta = computeColorDelta(averageColor(swatchesList), scenarioId);
				
				
				Paint plainPaint = new Paint();
				plainPaint.setAntiAlias(true);
				plainPaint.setDither(true);
				Paint photoPaint;
				// When all four sliders are at 50 the colour matrix is skipped, and plainPaint becomes
				// the same Paint as photoPaint.
				if (imgSett.brightness == 50 && imgSett.saturation == 50 && imgSett.hue == 50 && imgSett.contrast == 50)
				{
					photoPaint = new Paint();
					photoPaint.setAntiAlias(true);
					photoPaint.setDither(true);
					plainPaint = photoPaint;
				}
				else
				{
					photoPaint =createAdjustmentPaint(imgSett);
				}
				
				if (caption !=null && !caption.equals(""))
				{
					// A width of raw width minus 50, together with the later translate(25, ...),
					// leaves a 25 px margin on each side. The caption is fitted to 50 px of
					// height.
					prepareCaption(cntxt, caption, scenarioRawSize.x-50, 50);
				}
				
				// One canvas bitmap is reused for every frame and is never cleared, so each frame
				// is drawn over the pixels left by the previous one.
				Bitmap canvasBmp = Bitmap.createBitmap(scenarioRawSize.x, scenarioRawSize.y, Bitmap.Config.ARGB_8888);
				
				int len= ScenariosManager.sharedInstance().getScenarioNumFrames(scenarioId);
				
				for (int i =0; i<len; i++) {
					
					
				
					Point leftEye = ScenariosManager.sharedInstance().getLeftHoleFramePosition(scenarioId, i, 0);
					Point rightEye = ScenariosManager.sharedInstance().getRightHoleFramePosition(scenarioId, i, 0);
					
					double leftRightEyesDist = Math.hypot(leftEye.x-rightEye.x, leftEye.y-rightEye.y);
					// Scales the face from reference to hole size. Reference eyes 60 apart and
					// hole eyes 90 apart give 1.5.
					float ratioEyesDist=(float) (leftRightEyesDist/leftRightEyesDistRef);
					
					double rotHole=Math.atan2(rightEye.y-leftEye.y, rightEye.x-leftEye.x)*180.0/Math.PI;
					
					
					if (i == 0)
					{
					 // Scaling by ratioEyesDist/ratioScenarioFaceRef puts a reference point x at
					 // x*ratioEyesDist photo pixels. That is why drawing at leftEye minus
					 // ratioEyesDist*leftEyeRef lands the photo's left eye on the hole's left eye.
					 // For example, a ratio of 2.0 and an eye ratio of 1.5 scale a 1080 px photo
					 // to 810 px. This runs on frame 0 only, so frame 0's eye distance sets the
					 // face size for all frames.
					 imgphoto = Bitmap.createScaledBitmap(imgphoto, (int) (imgphoto.getWidth()*(ratioEyesDist/ratioScenarioFaceRef)), (int) (imgphoto.getHeight()*(ratioEyesDist/ratioScenarioFaceRef)), true );
					 
					 imgphoto = tintBitmap(imgphoto, colorDelta, colorDelta.isRefColorBW);
					}
				
				
					Canvas canvas = new Canvas(canvasBmp);
					

					Bitmap frameBmp = null;
					// Masked frames are cached in internal storage under the scenario id and
					// 1-based frame number. The first run builds and writes them, and later runs
					// only decode the PNG.
					File f= new File(imgDir, "masked_"+scenarioId+"_frame_"+(i+1)+".png");
					if (f.exists())
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
						
						InputStream in = cntxt.openFileInput("masked_"+scenarioId+"_frame_"+(i+1)+".png");
						frameBmp = BitmapFactory.decodeStream(in, null, opts);
						in.close();
					}
					else
					{
							Bitmap rawFrame = ScenariosManager.sharedInstance().loadFrame(scenarioId, i+1);
							
							Bitmap mask = ScenariosManager.sharedInstance().loadMaskFrame(cntxt, scenarioId, i+1);
							if (mask != null)
								frameBmp = applyMask(rawFrame, mask);
							else
								frameBmp = rawFrame;
							
							FileOutputStream out = cntxt.openFileOutput("masked_"+scenarioId+"_frame_"+(i+1)+".png", Context.MODE_PRIVATE);
					        frameBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
							 
							// When there is no mask, rawFrame is frameBmp itself and is still
							// needed, so it is recycled only when applyMask produced a new bitmap.
							if (rawFrame != frameBmp)
								rawFrame.recycle();
							if (mask != null)
								mask.recycle();
					}
					
					
					Bitmap topFrame =  ScenariosManager.sharedInstance().loadTopFrame(cntxt, scenarioId, i+1);
					Bitmap underFrame =  ScenariosManager.sharedInstance().loadUnderFrame(cntxt, scenarioId, i+1);
					
					// Rotating about the hole's left eye keeps that point fixed while the face
					// turns from the reference angle to the hole angle.
					canvas.rotate((float)(rotHole-eyesRotRef), leftEye.x, leftEye.y);
					
					//draw once to save the preview frame and the scenario frame
					if (i == 0)
					{
						// On frame 0 the canvas is still empty, so frame.png holds only the placed
						// face drawn with plainPaint, without scenario layers. scenario.png holds the
						// masked frame alone.
						canvas.drawBitmap(imgphoto, leftEye.x-ratioEyesDist*leftEyeRef.x, leftEye.y-ratioEyesDist*leftEyeRef.y, plainPaint);
						
						// Because the canvas is still empty here, frame.png holds only the plainly
						// drawn face. The photoPaint draw below then covers the same spot.
						FileOutputStream out = new FileOutputStream(new File(destDir, lastFrame1));
						canvasBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						out = null;
						
						
						out = new FileOutputStream(new File(destDir, lastFrame1Scenario));
						frameBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						out = null;
					}
					
					canvas.drawBitmap(imgphoto, leftEye.x-ratioEyesDist*leftEyeRef.x, leftEye.y-ratioEyesDist*leftEyeRef.y, photoPaint);
					
					
					
					// The same pivot with the negated angle undoes the rotation, so the overlay
					// layers are drawn upright at the origin.
					canvas.rotate((float)-(rotHole-eyesRotRef), leftEye.x, leftEye.y);

					
					if (underFrame!=null)
					{
						canvas.drawBitmap(underFrame, 0, 0, plainPaint);
					}
					
					
					// The masked frame covers the face everywhere its mask kept the frame opaque,
					// so the face shows only through the transparent hole.
					canvas.drawBitmap(frameBmp, 0, 0, plainPaint);
					
					if (topFrame != null)
					{
						canvas.drawBitmap(topFrame, 0, 0, plainPaint);

					}
					
					
					if (caption !=null && !caption.equals(""))
					{
						canvas.save();
				        canvas.translate(25, scenarioRawSize.y - 6 -textHeight);
						// The outline is drawn after the fill, so the black stroke sits over the
						// white glyph edges.
						textLayout.draw(canvas);
						outlineLayout.draw(canvas);
				        canvas.restore();
					}
					
					
					frameBmp.recycle();
					frameBmp=null;
					// The encoder reads canvasBmp now, so the next iteration can safely draw over
					// the same bitmap.
					agf.addFrame(canvasBmp);
					MyLog.d("#### ADD FRAME: "+i);
				}
				
				canvasBmp.recycle();
				canvasBmp = null;
				
				
				// finish completes the GIF data. The stream is then closed and set to null so the
				// finally block does not close it again.
				agf.finish();
				outFileOutputStream.close();
				outFileOutputStream = null;
				

				return true;
				
			} 
        	 catch (Exception ex) 
        	{
                // Any exception from decoding, loading or writing ends the whole GIF rather than
                // skipping a frame.
                ex.printStackTrace();
                outFile.delete();
                return false;
            }
		 finally {
				// On success the GIF stream is already closed and null; a failure closes it here.
				if (outFileOutputStream != null)
					try { outFileOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
		 }

	}
	
	
	public boolean processVideo(Context cntxt, String videoPath, int scenarioId, File destDir, Point screenSize, ImageSettings imgSett, int alignedScenarioId, String caption)
	{
		// These two fields must be set before computeFrameTimestamps, which reads them.
		this.videoPath = videoPath;
		this.scenarioId = scenarioId;
		
		//calcola i millisecondi di ogni fotogramma
		try {
			computeFrameTimestamps();
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
		
		Point scenarioRawSize = ScenariosManager.sharedInstance().getScenarioRawSize(scenarioId);
		if (scenarioRawSize == null)
			return false;
		
		MediaMetadataRetriever mediaRetriever = null;
		
		
		lastGif = "fih_"+System.currentTimeMillis()+".gif";
		lastFrame1 = "frame.png";
		lastFrame1Scenario = "scenario.png";
		
		File outFile = new File(destDir, lastGif);
		File imgDir = cntxt.getFilesDir();
		
		long start = System.currentTimeMillis();
		FileOutputStream outFileOutputStream = null;
		
		try {

				outFileOutputStream = new FileOutputStream(outFile);
				
				AnimatedGifEncoder agf = new AnimatedGifEncoder();
				agf.start(outFileOutputStream);
				agf.setRepeat(0);
				agf.setDelay((int)(ScenariosManager.sharedInstance().getScenarioFrameRate(scenarioId)*1000));
				
	
				mediaRetriever = new MediaMetadataRetriever();
				mediaRetriever.setDataSource(this.videoPath);
				
				Point leftEyeRef = ScenariosManager.sharedInstance().getLeftEyePositionRefForHole(scenarioId, 0);
				Point rightEyeRef = ScenariosManager.sharedInstance().getRightEyePositionRefForHole(scenarioId, 0);


				// The face was placed by the eyes of the scenario it was aligned to
				if (alignedScenarioId != scenarioId)
				{
					leftEyeRef = ScenariosManager.sharedInstance().getLeftEyePositionRefForHole(alignedScenarioId, 0);
					rightEyeRef = ScenariosManager.sharedInstance().getRightEyePositionRefForHole(alignedScenarioId, 0);
				}
				

				double leftRightEyesDistRef = Math.hypot(leftEyeRef.x-rightEyeRef.x, leftEyeRef.y-rightEyeRef.y);
				double eyesRotRef=Math.atan2(rightEyeRef.y-leftEyeRef.y, rightEyeRef.x-leftEyeRef.x)*180.0/Math.PI;

				
				// getFrameAtTime takes microseconds, hence the 1000*. An empty frameTimes makes
				// get(0) throw, which the catch turns into false. This first sampled frame sets
				// the scale ratios and the colour sample.
				Bitmap bmp = mediaRetriever.getFrameAtTime(1000*frameTimes.get(0), MediaMetadataRetriever.OPTION_CLOSEST);
				
				float ratioScenarioFaceRef = 1.0f*bmp.getWidth()/AppSettings.scenarioRef.x;
				// cropHeight converts the preview's on-screen height to video pixels. A screen
				// 1080 wide showing a 720 px video gives a ratio of 1.5, so a screen height of
				// 1500 gives a crop of 1000 rows, centred vertically. The crop must fit inside the
				// frame's height, or createBitmap throws.
				float ratioVideoScreen =  1.0f *AppSettings.screenWidth / bmp.getWidth();
				int cropHeight = (int) (screenSize.y / ratioVideoScreen);
				
				
				Bitmap croppedVideo = Bitmap.createBitmap(bmp, 0, bmp.getHeight()/2 - cropHeight/2, bmp.getWidth(), cropHeight);
				
				
				Bitmap croppedEyes = cropAroundEyes(croppedVideo, leftEyeRef, rightEyeRef, ratioScenarioFaceRef);
				List<Swatch> swatches = Palette.from(croppedEyes).addTarget(Target.DARK_MUTED).addTarget(DOMINANT).generate().getSwatches();
				List<Swatch> swatchesList = new ArrayList<Palette.Swatch> (swatches);
				croppedVideo.recycle();
				croppedVideo=null;
				croppedEyes.recycle();
				croppedEyes=null;
				
				Collections.sort(swatchesList, new Comparator<Swatch>() {
			
					@Override
					public int compare(Swatch lhs, Swatch rhs) {
						return lhs.getPopulation() == rhs.getPopulation() ? 0 : lhs.getPopulation() > rhs.getPopulation() ? -1 : 1; 
					}
				});
				
				MyColor colorDelta = computeColorDelta(averageColor(swatchesList), scenarioId);
				
				
				Paint plainPaint = new Paint();
				plainPaint.setAntiAlias(true);
				plainPaint.setDither(true);
				Paint photoPaint;
				if (imgSett.brightness == 50 && imgSett.saturation == 50 && imgSett.hue == 50 && imgSett.contrast == 50)
				{
					photoPaint = new Paint();
					photoPaint.setAntiAlias(true);
					photoPaint.setDither(true);
					plainPaint = photoPaint;
				}
				else
				{
					photoPaint =createAdjustmentPaint(imgSett);
				}
				
				if (caption !=null && !caption.equals(""))
				{
					prepareCaption(cntxt, caption, scenarioRawSize.x-50, 50);
				}
				
				// Every face frame below is mirrored left to right through this matrix while it is
				// cropped.
				Matrix flipHorizontalMatrix = new Matrix();
				flipHorizontalMatrix.preScale(-1.0f, 1.0f);
				
				
				Bitmap canvasBmp = Bitmap.createBitmap(scenarioRawSize.x, scenarioRawSize.y, Bitmap.Config.ARGB_8888);
				
				int i=0;
				// i is advanced only at the end of the loop body. A frame skipped by continue
				// therefore leaves i unchanged, and the next video frame fills that scenario
				// frame, so the GIF gets one frame fewer.
				for (Long ms : frameTimes) {
					MyLog.d("FRAME : "+i);
					
					long stframe = System.currentTimeMillis();
					
					// OPTION_CLOSEST decodes the frame nearest the timestamp, not only a sync
					// frame.
					Bitmap videoFrame = mediaRetriever.getFrameAtTime(1000*ms, MediaMetadataRetriever.OPTION_CLOSEST);
					if (videoFrame == null)
						continue;
					MyLog.d("EXTRACT FRAME : "+(System.currentTimeMillis()-stframe));
					
					Point leftEye = ScenariosManager.sharedInstance().getLeftHoleFramePosition(scenarioId, i, 0);
					Point rightEye = ScenariosManager.sharedInstance().getRightHoleFramePosition(scenarioId, i, 0);
					
					double leftRightEyesDist = Math.hypot(leftEye.x-rightEye.x, leftEye.y-rightEye.y);
					float ratioEyesDist=(float) (leftRightEyesDist/leftRightEyesDistRef);
					
					double rotHole=Math.atan2(rightEye.y-leftEye.y, rightEye.x-leftEye.x)*180.0/Math.PI;
					
					
					long sti = System.currentTimeMillis();
										
					// -1000 marks a frame without a hole
					if (leftEye.x!= -1000)
					{
						
						// Unlike the still-image path, cropping, scaling and tinting run for every
						// frame, using each frame's own eye distance, with the same centred crop
						// window throughout.
						Bitmap croppedVideoFrame = Bitmap.createBitmap(videoFrame, 0, videoFrame.getHeight()/2 - cropHeight/2, videoFrame.getWidth(), cropHeight, flipHorizontalMatrix, false);
						
						croppedVideoFrame = Bitmap.createScaledBitmap(croppedVideoFrame, (int) (croppedVideoFrame.getWidth()*(ratioEyesDist/ratioScenarioFaceRef)), (int) (croppedVideoFrame.getHeight()*(ratioEyesDist/ratioScenarioFaceRef)), true );
						
						videoFrame = tintBitmap(croppedVideoFrame, colorDelta, colorDelta.isRefColorBW);
					}
					else
						videoFrame = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444);
					
					// In the -1000 case a 10x10 placeholder replaces the face, so the drawing
					// steps still have a bitmap to draw.
					MyLog.d("CUT ZONE: "+ (System.currentTimeMillis() - sti));

					Canvas canvas = new Canvas(canvasBmp);
					

					//mascara e intermedios
					Bitmap frameBmp = null;
					long stmask = System.currentTimeMillis();
					File f= new File(imgDir, "masked_"+scenarioId+"_frame_"+(i+1)+".png");
					if (f.exists())
					{
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
						
						InputStream in = cntxt.openFileInput("masked_"+scenarioId+"_frame_"+(i+1)+".png");
						frameBmp = BitmapFactory.decodeStream(in, null, opts);
						in.close();
					}
					else
					{
							Bitmap rawFrame = ScenariosManager.sharedInstance().loadFrame(scenarioId, i+1);
							
							Bitmap mask = ScenariosManager.sharedInstance().loadMaskFrame(cntxt, scenarioId, i+1);
							if (mask != null)
								frameBmp = applyMask(rawFrame, mask);
							else
								frameBmp = rawFrame;
							
							FileOutputStream out = cntxt.openFileOutput("masked_"+scenarioId+"_frame_"+(i+1)+".png", Context.MODE_PRIVATE);
					        frameBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
							 
							if (rawFrame != frameBmp)
								rawFrame.recycle();
							if (mask != null)
								mask.recycle();
					}
					
					
					Bitmap topFrame =  ScenariosManager.sharedInstance().loadTopFrame(cntxt, scenarioId, i+1);
					Bitmap underFrame =  ScenariosManager.sharedInstance().loadUnderFrame(cntxt, scenarioId, i+1);
					
					MyLog.d("GET MASK AND EXTRAS : "+(System.currentTimeMillis()-stmask));
					
					
					canvas.rotate((float)(rotHole-eyesRotRef), leftEye.x, leftEye.y);
					
					//draw once to save the preview frame and the scenario frame
					if (i == 1)
					{
						// Previews are written on the second sampled frame, not the first, so a
						// scenario with fewer than two frames writes no frame.png or scenario.png.
						// The canvas here still holds frame 0's composite, and frame.png captures
						// that composite with this face drawn over it.
						canvas.drawBitmap(videoFrame, leftEye.x-ratioEyesDist*leftEyeRef.x, leftEye.y-ratioEyesDist*leftEyeRef.y, plainPaint);
						

						FileOutputStream out = new FileOutputStream(new File(destDir, lastFrame1));
						canvasBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						out = null;
						
						out = new FileOutputStream(new File(destDir, lastFrame1Scenario));
						frameBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						out = null;
					}
					
					canvas.drawBitmap(videoFrame, leftEye.x-ratioEyesDist*leftEyeRef.x, leftEye.y-ratioEyesDist*leftEyeRef.y, photoPaint);
					
					
					canvas.rotate((float)-(rotHole-eyesRotRef), leftEye.x, leftEye.y);

					
					if (underFrame!=null)
					{
						canvas.drawBitmap(underFrame, 0, 0, plainPaint);
					}
					
					
					canvas.drawBitmap(frameBmp, 0, 0, plainPaint);
					
					if (topFrame != null)
					{
						canvas.drawBitmap(topFrame, 0, 0, plainPaint);

					}
					
					
					if (caption !=null && !caption.equals(""))
					{
						canvas.save();
				        canvas.translate(25, scenarioRawSize.y - 6 - textHeight);
				        textLayout.draw(canvas);
						outlineLayout.draw(canvas);
				        canvas.restore();
					}
					
					
					
					frameBmp.recycle();
					frameBmp=null;
					
					// As in processStillImage, each frame is encoded before canvasBmp is drawn
					// over again.
					agf.addFrame(canvasBmp);
				
					i++;
					
				}
				
				canvasBmp.recycle();
				canvasBmp = null;
				
				
				agf.finish();
				outFileOutputStream.close();
				outFileOutputStream = null;
				
				
				long end = System.currentTimeMillis();
				
				// The timing logs cover the whole run, from before the encoder is set up to after
				// the GIF is finished.
				MyLog.d("TOTAL PROCESS: "+ (end-start));
				
				return true;
				
			} 
        	 catch (Exception ex) 
        	{
                ex.printStackTrace();
                outFile.delete();
                return false;
            }
		 finally {
				// The retriever is released, and the GIF stream closed, on every exit path,
				// including exceptions.
				if (mediaRetriever !=null)
					try { mediaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
				if (outFileOutputStream != null)
					try { outFileOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
		 }
		
	}

	
	
	/**
	 * Writes the result back into bmp row by row, so bmp must be mutable. Color.rgb makes every
	 * pixel fully opaque. In additive mode (100,150,200) with a delta of (30,10,-20) becomes
	 * (130,160,180). Channels are clamped to 0..255, so 240+30 gives 255.
	 */
	private Bitmap tintBitmap(Bitmap bmp, MyColor colorDelta, boolean isRefWhiteOrBlack) {
		
		int count = 0;
		int w = bmp.getWidth();
	    int h  = bmp.getHeight();
	    int[] pix = new int[w];
	    int r, g , b;
	    // Rows are read bottom to top through a buffer one row wide, so no full-image pixel array
	    // is allocated.
	    while (--h >=0)
	    {
	    	bmp.getPixels(pix, 0, w, 0, h, w, 1);
		    count = w;
		    while (--count >= 0)
		    {
			    r = Color.red(pix[count]) + colorDelta.red;
			    g = Color.green(pix[count]) + colorDelta.green;
			    b = Color.blue(pix[count]) + colorDelta.blue;
			    
			    if (isRefWhiteOrBlack)
			    {
			    	// In gray mode the additive results above are discarded. Each channel becomes
			    	// the pixel's channel mean plus the delta, so (100,150,200) with a delta of
			    	// (32,34,30) gives (182,184,180).
			    	r = colorDelta.red + (Color.red(pix[count]) + Color.green(pix[count]) + Color.blue(pix[count]))/3;
			    	g = colorDelta.green + (Color.red(pix[count]) + Color.green(pix[count]) + Color.blue(pix[count]))/3;
			    	b = colorDelta.blue + (Color.red(pix[count]) + Color.green(pix[count]) + Color.blue(pix[count]))/3;
			    }
			    
			    
			    
			    r = r > 255 ? 255 : r;
			    g = g > 255 ? 255 : g;
			    b = b > 255 ? 255 : b;
			    r = r < 0 ? 0 : r;
			    g = g < 0 ? 0 : g;
			    b = b < 0 ? 0 : b;
			    pix[count] = Color.rgb(r, g, b);
		    }
		    bmp.setPixels(pix, 0, w, 0, h, w, 1);
	    }
	    return bmp;
	}
	
	
	
	
	/**
	 * Returns a new ARGB_8888 bitmap the size of frame. The mask is rewritten in place, so it must
	 * be mutable, and the caller recycles it afterwards.
	 */
	private Bitmap applyMask(Bitmap frame, Bitmap mask) {
		
		int w = mask.getWidth();
	    int h = mask.getHeight();
	    int[] pix = new int[w];
	    
	    //shift mask to left (alpha)
	    
	    

	    while (--h >=0)
	    {
	    	mask.getPixels(pix, 0, w, 0, h, w, 1);
		    int count= w;
		    while (--count >= 0)
		    {
		    	// Shifting left by 8 moves red into the alpha byte. White 0xFFFFFFFF becomes
		    	// 0xFFFFFF00, with alpha 255, and black 0xFF000000 becomes 0, with alpha 0.
		    	pix[count] = pix[count] << 8;
		    }
	    	mask.setPixels(pix, 0, w, 0, h, w, 1);
	    }
		
		
		
		Bitmap bmOverlay = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(frame, 0,0,null);
		Paint alphaPaint = new Paint();
	    alphaPaint.setAntiAlias(true);
	    alphaPaint.setFilterBitmap(false);
	    // DST_IN keeps the frame's pixels scaled by the mask's alpha, so black mask areas turn
	    // transparent, forming the hole, and white areas keep the frame.
	    alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0,0, alphaPaint);
		
		return bmOverlay;
		
	}
	
	
	
	/**
	 * Spreads the scenario's frame count evenly over the video, leaving out both the start and the
	 * end. A duration that is missing from the metadata makes Long.parseLong throw, and the
	 * exception reaches processVideo's catch.
	 */
	private void computeFrameTimestamps() throws IOException {
		// Clearing first keeps a second run from adding timestamps to an earlier list.
		frameTimes.clear();
		
		float numOfFrames = ScenariosManager.sharedInstance().getScenarioNumFrames(scenarioId); 
		
		MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
		long timeMilis;
		try {
			mediaRetriever.setDataSource(this.videoPath);
			
			timeMilis = Long.parseLong( mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) );
		} finally {
			// Released whether or not the duration could be read.
			mediaRetriever.release();
		}
		
		MyLog.d("VIDEO MS: "+timeMilis);
		
		// The duration is split into numFrames+1 steps and truncated to whole ms. For example,
		// 4000 ms with 3 frames gives a step of 1000 and timestamps 1000, 2000 and 3000.
		int timeStep = (int) (timeMilis/(1.0f+numOfFrames));
		
		long mseg=0;
		for (int i =0;i<numOfFrames; i++)
		{
			
			mseg = mseg+ timeStep;
			frameTimes.add(mseg);
			MyLog.d("VIDEO ELAPSED: "+mseg);
		}
	}

	
	
}
