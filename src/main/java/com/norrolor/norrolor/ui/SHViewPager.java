/*
 * A ViewPager whose paging can be switched off, and when disabled it neither intercepts nor
 * handles touches. onTouchEvent also ignores touches when there is no adapter or the adapter has
 * no pages, and when the pager is on the first item with no child views. It logs any exception
 * from ViewPager's touch handling instead of propagating it, and then reports the touch as
 * unhandled.
 */
package com.norrolor.norrolor.ui;

import Tools.SHLog;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SHViewPager extends ViewPager{
    private boolean enabled;

    public SHViewPager (Context context, AttributeSet attr) {
        super(context, attr);
        this.enabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getAdapter() != null && getAdapter().getCount() != 0 && this.enabled) {
            if (getCurrentItem() != 0 || this.getChildCount() != 0) {
                try {
                    return super.onTouchEvent(event);
                } catch (Exception e) {
                    SHLog.e("SHViewPager", e.toString());
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
