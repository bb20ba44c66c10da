/*
 * A TextView that takes its typeface from the FontTextView styleable through FontCache and adds
 * visual feedback on press. The applyFade overloads all feed the four-argument form, passing false
 * for fade, 0 for any unset colour and null for the action. That form installs a single touch
 * listener that changes alpha and text colour on press and release and calls the optional Action.
 */
package com.norrolor.norrolor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norrolor.norrolor.R;

public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    /**
     * Runs after super in each constructor. When attrs is null and the theme supplies no value,
     * getString(0) returns null and the default font applies. The TypedArray is recycled once the
     * value is read and must not be used afterwards.
     */
    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.FontTextView);

        String fontName = attributeArray.getString(0);
        Typeface customFont = selectTypeface(context, fontName);
        setTypeface(customFont);

        attributeArray.recycle();
    }

    /**
     * Checks the attribute text against each font-name string resource in order, and the first
     * match picks the font path. For example, din_medium loads font_din_medium. Null or an
     * unmatched name loads font_din_light_custom_at.
     */
    private Typeface selectTypeface(Context context, String fontName) {
        if (fontName == null) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_light_custom_at));
        }
        if (fontName.contentEquals(context.getString(R.string.din_black))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_black));
        } else if (fontName.contentEquals(context.getString(R.string.din_bold))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_bold));
        }else if (fontName.contentEquals(context.getString(R.string.din_comp))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_comp));
        } else if (fontName.contentEquals(context.getString(R.string.din_light))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_light));
        } else if (fontName.contentEquals(context.getString(R.string.din_light_custom_at))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_light_custom_at));
        }  else if (fontName.contentEquals(context.getString(R.string.din_medium))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_medium));
        }  else if (fontName.contentEquals(context.getString(R.string.din_regular))) {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_regular));
        } else {
            return FontCache.getTypeface(context, context.getString(R.string.font_din_light_custom_at));
        }
    }

    /**
     * Callbacks for applyFade. down runs on each press, and up runs only on a real release.
     */
    public interface Action {
        void up();
        void down();
    }

    /**
     * Gives alpha-only feedback and leaves the text colour unchanged.
     */
    public void applyFade(final boolean fade) {
        applyFade(fade, 0, 0);
    }

    public void applyFade(final boolean fade, Action action) {
        applyFade(fade, 0, 0, action);
    }

    /**
     * Gives colour-only feedback without fading. Both ids are colour resources, and 0 for either
     * leaves that state's colour unchanged.
     */
    public void applyFade(@ColorRes final int up, @ColorRes final int down) {
        applyFade(false, up, down);
    }

    public void applyFade(@ColorRes final int up, @ColorRes final int down, Action action) {
        applyFade(false, up, down, action);
    }

    public void applyFade(final boolean fade, @ColorRes final int up, @ColorRes final int down) {
        applyFade(fade, up, down, null);
    }

   /**
    * Replaces any existing touch listener. A press sets alpha 0.5 when fade is set and applies the
    * down colour; a release restores alpha 1 and the up colour, and so does a cancel, without
    * calling up. A colour id of 0 leaves the text colour as it is.
    */
   public void applyFade(final boolean fade, @ColorRes final int up, @ColorRes final int down, @Nullable Action action) {

    setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (fade) {
                        setAlpha(0.5f);
                    }

                    if (down != 0) {
                        // The colour resource is resolved at each press from the view's current
                        // context.
                        setTextColor(ContextCompat.getColor(getContext(), down));
                    }

                    if (action != null) {
                        action.down();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (fade) {
                        setAlpha(1.0f);
                    }

                    if (up != 0) {
                        setTextColor(ContextCompat.getColor(getContext(), up));
                    }

                    // ACTION_CANCEL arrives, for example, when a parent takes over a scroll. The
                    // visuals reset, but the action is not told about a release.
                    if (action != null && event.getAction() == MotionEvent.ACTION_UP) {
                        action.up();
                    }
                    break;
            }
            // Because the listener returns true, View's own onTouchEvent is skipped, so an
            // OnClickListener set on this view does not fire.
            return true;
        }
    });
    }
}
