package com.norrolor.norrolor.ui.calendar;

import android.support.v4.content.ContextCompat;

import com.norrolor.norrolor.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

/**
 * The date picker of the registration screen: a Caldroid calendar whose selected dates are marked
 * in the colour of the product being registered. Without a chosen colour the selected dates keep
 * Caldroid's own look.
 */
public class SHCalendar extends CaldroidFragment {

    /**
     * The colour resource that marks selected dates, or 0 for none.
     */
    private int highlightColor;

    public SHCalendar() {
    }

    public void setOrangeHighlightColor() {
        highlightColor = R.color.sh_orange;
    }

    public void setGreenHighlightColor() {
        highlightColor = R.color.sh_green;
    }

    public void setPurpleHighlightColor() {
        highlightColor = R.color.sh_purple;
    }

    /**
     * Each month's grid paints the cells of selected dates with the highlight colour.
     */
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidGridAdapter(getActivity(), month, year, getCaldroidData(), extraData) {
            @Override
            protected void customizeTextView(int position, CellView cellView) {
                super.customizeTextView(position, cellView);
                if (highlightColor != 0 && selectedDates != null
                        && selectedDates.contains(datetimeList.get(position))) {
                    cellView.setBackgroundColor(ContextCompat.getColor(context, highlightColor));
                }
            }
        };
    }
}
