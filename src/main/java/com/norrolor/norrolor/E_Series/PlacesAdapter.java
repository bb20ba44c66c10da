/*
 * Adapts a list of saved places to a grid of PlaceView cells, reusing recycled cells and binding
 * each one through attachPlace. When a nest-cam item is bound while its tutorial is not yet
 * completed, the adapter marks the tutorial done and shows a popup anchored below that cell.
 */
package com.norrolor.norrolor.E_Series;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.models.SavedPlace;

import java.util.ArrayList;
import java.util.List;

public class PlacesAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself, not a copy, so the caller's later changes show through
     * getCount and getView.
     */
    private final List<SavedPlace> mPlaces;
    private Context mContext;

    public PlacesAdapter(Context context, ArrayList<SavedPlace> places) {
        mContext = context;
        mPlaces = places;
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public Object getItem(int position) {
        return mPlaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow its item when the list order
        // changes.
        return position;
    }

    // Reuse or create a PlaceView for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedPlace sp = mPlaces.get(position);

        PlaceView pv;

        if (convertView != null) {
            // Assumes each recycled view is a PlaceView, as this adapter creates no other kind.
            pv = (PlaceView) convertView;
        } else {
            pv = new PlaceView(mContext);
        }

        // SHOW NEST TUTORIAL
        if (sp.placeType == SavedPlace.placeTypeNestCam && !Resources.isTutorialCompleted(mContext, Resources.TUTORIAL_NEST_KEY)) {
            // Marked completed before the popup is scheduled, so nest cams bound later skip this
            // block.
            Resources.completeTutorial(mContext, Resources.TUTORIAL_NEST_KEY);

            // Get points
            final LightController lc = (LightController) mContext;
            // The cast on the previous line needs mContext to be a LightController; any other
            // context throws ClassCastException.
            final PlaceView cell = pv;
            // The cell is placed and measured only by the grid's layout, so the points are read
            // after it.
            cell.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    cell.getLocationOnScreen(location);
                    // Anchor at the cell's bottom center on screen: a cell at (100, 300) that is
                    // 200 by 200 gives (200, 500).
                    Point point = new Point(location[0] + (cell.getMeasuredWidth() / 2), location[1] + cell.getMeasuredHeight());
                    lc.showNestLinkedPopup(point);
                }
            });
        }

        pv.attachPlace(sp);

        return pv;
    }
}
