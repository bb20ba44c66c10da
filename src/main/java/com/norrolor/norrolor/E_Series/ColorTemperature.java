package com.norrolor.norrolor.E_Series;

/**
 * Converts between a colour temperature in Kelvin and RGB channel values.
 */
public class ColorTemperature {

    /**
     * Piecewise fit that switches at 6600 K (mTemp 66). Each channel is clamped to 0..255.
     * Example: 6500 K gives mTemp 65, red 255, green about 249.6 → 250, blue about 254.3 → 254.
     */
    public static SHColor toRGB(double _tmpKelvin) {

        double mTemp = _tmpKelvin;

        // All calculations require tmpKelvin \ 100,
        // so only do the conversion once
        mTemp /= 100;

        // Values
        double mRed;
        double mGreen;
        double mBlue;

        // Calculate each color in turn

        // First: red
        if (mTemp < 66) {
            mRed = 255.0;
        } else {
            mRed = mTemp - 55;
            mRed = (351.97690566805693 + 0.114206453784165 * mRed - 40.25366309332127 * Math.log(mRed));
            if (mRed < 0)
                mRed = 0.0;
            if (mRed > 255)
                mRed = 255.0;
        }


        // Second: green
        if (mTemp < 66) {
            mGreen = (mTemp - 2);
            mGreen = -155.25485562709179 - 0.44596950469579133 * (mGreen) + 104.49216199393888 * Math.log(mGreen);

            if (mGreen < 0)         mGreen = 0.0;
            if (mGreen > 255)       mGreen = 255.0;

        } else {
            mGreen = mTemp - 50.0;
            mGreen = 325.4494125711974 + 0.07943456536662342 * mGreen - 28.0852963507957 * Math.log(mGreen);

            if (mGreen < 0)         mGreen = 0.0;
            if (mGreen > 255)       mGreen = 255.0;
        }


        // Third: blue
        if (mTemp >= 66) {
            mBlue = 255.0;
        } else if (mTemp <= 20) {
            // At or below 2000 K blue is 0, which also keeps Math.log below away from non-positive
            // arguments.
            mBlue = 0.0;
        } else {
            mBlue = mTemp - 10;
            mBlue = -254.76935184120902 + 0.8274096064007395 * mBlue + 115.67994401066147 * Math.log(mBlue);
            if (mBlue < 0)          mBlue = 0.0;
            if (mBlue > 255)        mBlue = 255.0;
        }
        return new SHColor(Math.round(mRed), Math.round(mGreen), Math.round(mBlue));
    }

    /**
     * Binary search over 1000..40000 K for the temperature whose blue/red ratio meets color's. It
     * assumes the ratio grows with temperature, and it stops once the interval is under 0.4 K,
     * after about 17 steps.
     */
    public static double fromRGB(SHColor color) {

        double temp = 1000;
        double epsilon = 0.4;
        double min = 1000.0;
        double max = 40000;
        SHColor temperatureRgb;

        // Binary search for the temperature whose blue/red ratio matches
        while (((max - min) > epsilon)) {
            temp = (max + min) / 2.0;
            temperatureRgb = toRGB(temp);
            if ((temperatureRgb.blue / temperatureRgb.red) >= (color.blue / color.red))
                max = temp;
            else
                min = temp;
        }


        // Adjust
        temp = (temp - 2000) / 2 + 2000;

        // Map this to 2000-6500K
        temp *= Math.pow(temp/3800, 2);

        // Cap at 6500
        temp = (temp > 6500) ? 6500 : temp;

        // Cap at 2000
        temp = (temp < 2000) ? 2000 : temp;

        // Example: a search result of 6000 is first halved toward 2000 to give 4000. It is then
        // scaled by (4000/3800)² to about 4432, which is within the 2000..6500 caps.
        return Math.round(temp);
    }
}
