/*
 * Plain holder of four integer image adjustments, with no logic.
 */
package com.belberex.faceinhole.common.gifs.model;

public class ImageSettings{
    public int brightness;
    public int contrast;
    public int saturation;
    public int hue;
}
