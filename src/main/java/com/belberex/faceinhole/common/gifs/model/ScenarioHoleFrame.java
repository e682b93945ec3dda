/*
 * Plain record holding one frame's left and right point coordinates.
 */
package com.belberex.faceinhole.common.gifs.model;

public class ScenarioHoleFrame{

    public int left_x;
    public int left_y;
    public int right_x;
    public int right_y;
}
