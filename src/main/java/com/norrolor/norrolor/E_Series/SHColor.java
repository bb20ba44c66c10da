package com.norrolor.norrolor.E_Series;

/**
 * An RGB colour with channels from 0 to 255, kept as doubles so that ratios such as blue / red
 * are not truncated.
 */
public class SHColor {

    public final double red;
    public final double green;
    public final double blue;

    public SHColor(double red, double green, double blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
