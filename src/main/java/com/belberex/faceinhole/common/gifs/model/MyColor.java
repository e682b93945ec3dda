package com.belberex.faceinhole.common.gifs.model;

/**
 * Plain RGB holder; channel values are not range-checked here.
 */
public class MyColor{

    public int red;
    public int green;
    public int blue;

    //Whether the reference color is black/white:
    public boolean isRefColorBW;
}
