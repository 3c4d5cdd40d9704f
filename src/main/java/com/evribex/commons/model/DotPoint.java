package com.evribex.commons.model;

/**
 * One motor, by index into a position's 20 motors, with its intensity.
 */
public class DotPoint {
    private int index;
    private int intensity;

    public DotPoint(int index, int intensity) {
        this.index = index;
        this.intensity = intensity;
    }

    public int getIndex() {
        return index;
    }

    public int getIntensity() {
        return intensity;
    }
}
