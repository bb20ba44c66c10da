/*
 * An EditText that picks its typeface from the first attribute of the FontTextView styleable when
 * it is constructed. Each constructor calls applyCustomFont after super. That method reads the
 * font name, maps it to a font path string resource and loads the Typeface through FontCache. A
 * missing or unrecognised name falls back to the font_din_light_custom_at resource.
 */
package com.norrolor.norrolor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norrolor.norrolor.R;

public class EditTextPlus extends EditText {

    public EditTextPlus(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    /**
     * When attrs is null and the theme supplies no value, getString(0) returns null, and
     * selectTypeface then uses the default font.
     */
    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.FontTextView);

        String fontName = attributeArray.getString(0);
        Typeface customFont = selectTypeface(context, fontName);
        setTypeface(customFont);

        // TypedArray objects are pooled, so this one is returned once the value has been read and
        // must not be used afterwards.
        attributeArray.recycle();
    }

    /**
     * Compares the attribute text with each font-name string resource in turn, and the first match
     * picks the font path resource handed to FontCache. For example, a value equal to din_bold
     * loads font_din_bold. Null and an unmatched name both load font_din_light_custom_at.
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
 }
