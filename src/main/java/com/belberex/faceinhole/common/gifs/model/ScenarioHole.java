/*
 * Plain data record for one hole: its per-frame positions, color adjustments with an r, g, b
 * triple, and two eye coordinates.
 */
package com.belberex.faceinhole.common.gifs.model;

import java.util.ArrayList;

public class ScenarioHole{

    public ArrayList<ScenarioHoleFrame> frames;

    //Color settings:
    public int brightness;
    public int contrast;
    public int saturation;
    public int hue;
    public int r;
    public int g;
    public int b;

    //Eye coordinates:
    public int leftEyeX;
    public int leftEyeY;
    public int rightEyeX;
    public int rightEyeY;
}
