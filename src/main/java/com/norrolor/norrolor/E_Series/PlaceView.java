/*
 * Shows one saved place as a square grid cell and animates its selection highlight. For each item,
 * the adapter creates or recycles a cell and calls attachPlace. That call first resets the image,
 * name, icon, border strips and backgrounds. It then sets the picture: a preset drawable, a loaded
 * preview, or a held photo, blurred for nest cams that are not streaming. Last, it compares the
 * place's selected flag with selectedBefore to choose between an animated change and a static
 * theme. The highlight is purple for undefined places, orange for nest cams, and a purple
 * background for other types.
 */
package com.norrolor.norrolor.E_Series;

import Tools.BlurBuilder;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.main.Resources;
import com.norrolor.norrolor.main.SHConfig;
import com.norrolor.norrolor.models.NestCam;
import com.norrolor.norrolor.models.SavedPlace;

public class PlaceView extends LinearLayout {

    private final Context mContext;
    /**
     * True when the last attachPlace call on this cell had a selected place. The flag belongs to
     * the cell, not to a place, so a recycled cell compares the new place with whatever place it
     * showed last. A new cell starts from false, so a place that arrives already selected fades
     * its highlight in.
     */
    private boolean selectedBefore = false;

    /**
     * The border view is hidden for presets and shown again only for a selected place. border1 to
     * border4 take the translucent selection color and the fade animations.
     */
    private final RelativeLayout mainView, border;
    private final ImageView image, icon;
    private final TextView productName;
    private final View background, border1, border2, border3, border4;

    @SuppressLint("InflateParams")
    public PlaceView(Context context) {
        super(context);
        mContext = context;
        // Inflated with no parent, so the layout root's own params are dropped; the cell sets its
        // own params below and adds the inflated tree as its child.
        mainView = (RelativeLayout) ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.light_gridview_fragment, null);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        background = mainView.findViewById(R.id.background);
        border = (RelativeLayout) mainView.findViewById(R.id.border_view);
        border1 = mainView.findViewById(R.id.view);
        border2 = mainView.findViewById(R.id.view2);
        border3 = mainView.findViewById(R.id.view3);
        border4 = mainView.findViewById(R.id.view4);
        icon = (ImageView) mainView.findViewById(R.id.light_gridview_icon);
        image = (ImageView) mainView.findViewById(R.id.light_gridview_image);
        productName = (TextView) mainView.findViewById(R.id.name);

        setLayoutParams(lp);
        addView(mainView);
    }

    /**
     * Passing the width spec as the height spec measures the cell square: in a column 240 pixels
     * wide, the height is also resolved against 240.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * A place with a null name returns at once and leaves the cell as it was, including the
     * previous place's picture and the selection flag.
     */
    public void attachPlace(SavedPlace place) {

        if (place.getName() != null) {

            if (place.isPreset()) {
                // Only the selection step below makes the border visible again.
                border.setVisibility(View.GONE);
            }

            // Resets what the previous place may have set on this recycled cell, so the steps
            // below start from a dark gray state with a blank, hidden name and bare border strips.
            image.setVisibility(View.GONE);
            productName.setText("");
            productName.setVisibility(View.GONE);
            productName.setTextColor(ContextCompat.getColor(mContext, R.color.sh_white));

            // Default settings
            icon.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_dark_gray));
            mainView.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_dark_gray));
            image.setVisibility(View.GONE);
            icon.setImageBitmap(null);

            border1.setBackground(null);
            border2.setBackground(null);
            border3.setBackground(null);
            border4.setBackground(null);

            background.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_dark_gray));

            if (place.isPreset()) {
                icon.setVisibility(View.VISIBLE);
                // For presets, getThumbNailImage() is used directly as the drawable resource id.
                icon.setBackground(ContextCompat.getDrawable(mContext, place.getThumbNailImage()));
            } else {
                image.setVisibility(View.VISIBLE);
                image.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_dark_gray));

                // Stays null for places that are not nest cams, and a null cam is treated like a
                // streaming one, so their pictures are never blurred.
                NestCam cam = null;

                // Nest cams that are not streaming get a blurred preview
                if (place.placeType == SavedPlace.placeTypeNestCam) {
                    cam = place.toNestCam();
                }

                // Without a held photo, the preview is fetched from its URL; with one, the photo
                // is set at once.
                if (place.getPhoto() == null) {
                    if (cam == null || cam.isStreaming()) {

                        ImageLoader imageLoader = SHConfig.getImageLoader(mContext);
                        imageLoader.displayImage(place.getPreviewImageUrl(), image);


                    } else {

                        ImageLoader imageLoader = SHConfig.getImageLoader(mContext);
                        // The listener replaces the loaded bitmap with a blurred copy, radius 8,
                        // when loading completes.
                        imageLoader.displayImage(place.getPreviewImageUrl(), image, getListener());
                    }

                } else {
                    // A load started for the place this cell showed before must not replace the
                    // photo when it completes.
                    SHConfig.getImageLoader(mContext).cancelDisplayTask(image);
                    if (cam == null || cam.isStreaming()) {
                        image.setImageBitmap(place.getPhoto());
                    } else {
                        // Same blur radius, 8, as the listener uses for loaded previews.
                        image.setImageBitmap(BlurBuilder.blur(mContext, place.getPhoto(), 8f));
                    }
                }
            }

            // The name is shown only for saved places and nest cams; for other places it stays
            // blank and hidden from the reset above.
            if (place.isSavedPlaceOrNestCam()) {
                productName.setText(place.getName());
                productName.setVisibility(View.VISIBLE);
                productName.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_dark_gray));
            }

            // The add tile drops the gray fills and draws the circle drawable as its background
            // instead.
            if (place.placeType == SavedPlace.placeTypeAdd) {
                mainView.setBackgroundColor(Resources.CLEAR);
                background.setBackgroundColor(Resources.CLEAR);
                background.setBackground(ContextCompat.getDrawable(mContext, R.drawable.circle));
            }

            // Check if we need to animate changes
            if (place.selected == true) {

                border.setVisibility(View.VISIBLE);
                // Animates only on a change from unselected. A first call with selected true fades
                // the strips in. A second call with selected true takes the else branch and
                // repaints the same theme statically, which is needed because the reset above has
                // just cleared the strips.
                if (selectedBefore == false) {
                    if (place.placeType == SavedPlace.placeTypeUndefined) {
                        animatePurpleTheme();
                    } else if (place.placeType == SavedPlace.placeTypeNestCam) {
                        animateOrange();
                    } else {
                        setupObjectAnimator(background, "backgroundColor", Resources.DARK_GRAY, Resources.PURPLE);
                    }
                } else {

                    if (place.placeType == SavedPlace.placeTypeUndefined) {
                        setPurpleTheme();
                    } else if (place.placeType == SavedPlace.placeTypeNestCam) {
                        setOrangeTheme();
                    } else {
                        background.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple));
                    }
                }
                selectedBefore = true;
            } else {
                // Fades back to gray only when this cell was highlighted on its last call; an
                // unselected place on an unhighlighted cell keeps the reset state.
                if (selectedBefore == true) {
                    if (place.placeType == SavedPlace.placeTypeUndefined) {
                        animateGrayFromPurple();
                    } else if (place.placeType == SavedPlace.placeTypeNestCam) {
                        animateGrayFromOrange();
                    } else {
                        setupObjectAnimator(background, "backgroundColor", Resources.PURPLE, Resources.DARK_GRAY);
                    }
                }
                selectedBefore = false;
            }
        }
    }

    /**
     * Only onLoadingComplete acts. On failure or cancellation, the image keeps the dark gray
     * background set in attachPlace.
     */
    private ImageLoadingListener getListener() {

        return new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    // The view is the ImageView that was passed to displayImage, so the cast
                    // holds.
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(BlurBuilder.blur(mContext, loadedImage, 8f));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };
    }

    /**
     * Animates a color property between two ARGB ints. ArgbEvaluator blends each channel
     * separately, and ObjectAnimator calls the setter named by viewProperty, so "backgroundColor"
     * drives setBackgroundColor and "textColor" drives setTextColor. Each call starts a new
     * animator.
     */
    private void setupObjectAnimator(View animateView, String viewProperty, int colorA, int colorB) {

        ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(animateView,
                viewProperty,
                new ArgbEvaluator(),
                colorA,
                colorB);

        backgroundColorAnimator.setDuration(Resources.ANIMATION_TIME);
        backgroundColorAnimator.start();
    }

    /**
     * Fades the four strips in while they take the translucent purple, and blends the name
     * background from dark gray to purple; the text stays white.
     */
    private void animatePurpleTheme() {

        border1.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));
        border2.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));
        border3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));
        border4.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));

        border1.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));
        border2.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));
        border3.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));
        border4.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));

        setupObjectAnimator(productName, "backgroundColor", Resources.DARK_GRAY, Resources.PURPLE);
        productName.setTextColor(ContextCompat.getColor(mContext, R.color.sh_white));
    }

    /**
     * Reverse of animatePurpleTheme: the strips fade out and the name background blends from
     * purple back to dark gray.
     */
    private void animateGrayFromPurple() {

        border1.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));
        border2.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));
        border3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));
        border4.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));

        setupObjectAnimator(productName, "backgroundColor", Resources.PURPLE, Resources.DARK_GRAY);
        productName.setTextColor(ContextCompat.getColor(mContext, R.color.sh_white));
    }

    /**
     * End state of animatePurpleTheme without animation, for a cell that was already highlighted
     * on its last call.
     */
    private void setPurpleTheme() {

        border1.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));
        border2.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));
        border3.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));
        border4.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple_transparent));

        productName.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_purple));
        productName.setTextColor(ContextCompat.getColor(mContext, R.color.sh_white));
    }

    ////////////////////////////////////
    //  NEST METHODS
    ////////////////////////////////////

    private void animateOrange() {

        // Orange counterpart of animatePurpleTheme. Here the name text also blends from white to
        // dark gray, so two animators run on productName at once, one on its background and one on
        // its text color.
        border1.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));
        border2.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));
        border3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));
        border4.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_in));

        border1.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));
        border2.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));
        border3.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));
        border4.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));

        setupObjectAnimator(productName, "backgroundColor", Resources.DARK_GRAY, Resources.ORANGE);
        setupObjectAnimator(productName, "textColor", Resources.WHITE, Resources.DARK_GRAY);
    }

    private void animateGrayFromOrange() {


        // Reverses animateOrange, so the name text returns from dark gray to white.
        border1.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));
        border2.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));
        border3.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));
        border4.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.quick_fade_out));

        setupObjectAnimator(productName, "backgroundColor", Resources.ORANGE, Resources.DARK_GRAY);
        setupObjectAnimator(productName, "textColor", Resources.DARK_GRAY, Resources.WHITE);
    }

    /**
     * End state of animateOrange without animation; the text is set to dark gray to match.
     */
    private void setOrangeTheme() {

        border1.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));
        border2.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));
        border3.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));
        border4.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange_transparent));

        productName.setBackground(ContextCompat.getDrawable(mContext, R.color.sh_orange));
        productName.setTextColor(ContextCompat.getColor(mContext, R.color.sh_dark_gray));
    }
}
