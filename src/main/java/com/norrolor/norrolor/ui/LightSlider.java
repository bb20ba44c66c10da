/*
 * Draws a bar with the given gradient background and a cursor image placed along it by percentage.
 * The constructor adds a 30dp cursor to the layout with a -10dp bottom margin. The brightness and
 * colour-temperature setters both turn their value into a percentage and hand it to setSlider,
 * which positions the cursor when the next global layout happens.
 */
package com.norrolor.norrolor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrolor.norrolor.R;

public class LightSlider {
    private ImageView pointer;

    private LinearLayout mLayout;
    private float width;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public LightSlider(Context context, LinearLayout layout, Drawable gradient){

        mLayout = layout;
        mLayout.setBackground(gradient);

        pointer = new ImageView(context);
        pointer.setImageResource(R.drawable.slider_cursor);
        pointer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mLayout.addView(pointer);
        // The size is set through the params created by addView. width keeps this pixel value so
        // the cursor can be centred. Example: at density 3 it is 90 px, so the cursor shifts 45 px
        // left of its target point.
        pointer.getLayoutParams().height = (int) (30 * context.getResources().getDisplayMetrics().density);
        pointer.getLayoutParams().width = (int) (30 * context.getResources().getDisplayMetrics().density);
        width = pointer.getLayoutParams().width;
        // The params are copied from the current ones so that the 30dp size carries over into the
        // LinearLayout params that replace them.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(pointer.getLayoutParams());
        marginParams.setMargins(0, 0, 0, (int) (-10 * context.getResources().getDisplayMetrics().density));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginParams);
        pointer.setLayoutParams(layoutParams);
        mLayout.requestLayout();

    }

    /**
     * Placement waits for a global layout so the bar width is known; a new placement replaces the
     * previous one's listener. The percentage is clamped to 5..95 to keep the cursor on the bar.
     * Example: 50 on a 600 px bar centres the cursor at 300, with its left edge at 300 - width / 2.
     */
    private void setSlider (final float percentage) {
        mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                float finalPosition = percentage;
                if(95 < finalPosition){
                    finalPosition = 95;
                }

                if(5 > finalPosition) {
                    finalPosition = 5;
                }
                mLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Uses getWidth, the laid-out width, so the value is 0 until the bar has had a
                // layout pass.
                final float position = mLayout.getWidth() * (finalPosition/100.0f);
                pointer.setX(position - width / 2);
            }
        };
        // The listener stays registered until the next setSlider call, so each later layout
        // reapplies the same position.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The level is passed through unchanged, so it is read as a percentage; setSlider clamps it to
     * the range 5 to 95.
     */
    public void setBrightnessSlider(float level){
        setSlider(level);
    }

    public void setColorTemperatureSlider (float temperature) {
        float startingValue = 2000;
        float displacement = 4500; // span of the temperature range above the starting value

        // Maps 2000 to 6500 onto 0 to 100. Example: 4250 gives (2250 / 4500) * 100 = 50. Values
        // outside that range end up clamped to 5 to 95.
        float convertedQuantity = (temperature - startingValue)/(displacement)*100;
        setSlider(convertedQuantity);
    }

    /**
     * Returns 0 before the bar has been laid out.
     */
    public float getViewWidth() {
            return mLayout.getWidth();
    }
}
