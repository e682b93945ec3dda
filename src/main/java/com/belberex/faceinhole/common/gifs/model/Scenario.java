/*
 * Plain data record for one animated scenario: frame size and count, frame rate, looping flag, and
 * its list of holes.
 */
package com.belberex.faceinhole.common.gifs.model;

import android.graphics.Point;

import java.util.ArrayList;

public class Scenario{

    public int _id;
    public String scenarioTitle;
    public int order;
    public String tags;
    public Point frameSize;
    public int numHoles;
    public int numFrames;
    public float frameRate;
    public boolean loop;
    public ArrayList<ScenarioHole> holes;
}
