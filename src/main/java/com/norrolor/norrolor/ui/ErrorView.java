/*
 * A Fragment that shows a coloured box with a title, a message and an optional retry button, and
 * can draw a small triangular pointer toward a screen point. instantiate builds the fragment and a
 * host layout and commits the transaction. The theme, point, pointer, button and facing setters
 * only store fields, which onCreateView and renderView read later, so a view that already exists
 * does not change. When the pointer is on and a point is set, renderView runs once the container
 * has been measured. It moves the container near the point and paints the pointer as the
 * container's background bitmap. A press anywhere on the root hides it.
 */
package com.norrolor.norrolor.ui;

import Tools.SHLog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.norrolor.R;

public class ErrorView extends Fragment {

    private TextView titleView;
    private TextView messageView;
    private RelativeLayout rootView;
    private LinearLayout container;
    private Point mPoint;
    private String mTitle;
    private String mMessage;
    /**
     * Holds a resolved ARGB colour, not a resource id. instantiate sets it to sh_purple, and the
     * theme setters overwrite it.
     */
    private int mColor = 0;
    /**
     * showPointer() and showTryAgainButton() each clear the other flag, so enabling one hides the
     * other.
     */
    private boolean showPointer;
    private boolean showButton;
    /**
     * Facing overrides take precedence over the geometric choice in pointShouldFaceUp and
     * pointShouldFaceRight. Each setter clears its opposite, so at most one override is set on
     * each axis.
     */
    private boolean overrideFaceUp;
    private boolean overrideFaceDown;
    private boolean overrideFaceRight;
    private boolean overrideFaceLeft;
    /**
     * Kept so the theme setters can resolve colours before the fragment is attached. It is set
     * only by instantiate.
     */
    private Context mContext;

    /**
     * Creates a host RelativeLayout with a generated id, adds it to root when one is given, and
     * adds the fragment into that id, or without a container when there is no root. The context
     * must be an Activity. Otherwise the failure is logged and the unattached fragment is still
     * returned.
     */
    public static ErrorView instantiate(Context context, String title, String message, ViewGroup root) {

        RelativeLayout view = new RelativeLayout(context);

        // Without a root, the host layout joins no hierarchy, and the fragment is added with
        // container id 0, so its view is not placed in any container.
        if(root != null) {
            root.addView(view);
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        }

        ErrorView errorDisplay = new ErrorView();
        errorDisplay.mContext = context;
        errorDisplay.mColor = ContextCompat.getColor(errorDisplay.mContext, R.color.sh_purple);
        errorDisplay.mTitle = title;
        errorDisplay.mMessage = message;
        errorDisplay.mContext = context;

        // The generated id lets the transaction find this host layout inside root.
        int id = View.generateViewId();
        view.setId(id);

        try {
            // A context that is not an Activity makes this cast throw ClassCastException, and the
            // catch below logs it.
            Activity activity = (Activity)context;
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // commitAllowingStateLoss lets the add proceed even after the activity has saved its
            // state, at the cost of the add not being restored later.
            ft.add(root != null ? id : 0, errorDisplay).commitAllowingStateLoss();
            errorDisplay.show();

        } catch (Exception e) {
            SHLog.e("ErrorView", e.toString());
        }
        return errorDisplay;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Drops the strings and view references. After this, setNewMessage only stores the text,
        // because its view checks find null.
        mTitle = null;
        mMessage = null;
        titleView = null;
        messageView = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = (RelativeLayout) inflater.inflate(R.layout.error_view, parent, false);
        LinearLayout background = (LinearLayout) rootView.findViewById(R.id.background);
        container = (LinearLayout) rootView.findViewById(R.id.container);
        titleView = (TextView) rootView.findViewById(R.id.title);
        messageView = (TextView) rootView.findViewById(R.id.message);
        TextView button = (TextView) rootView.findViewById(R.id.retry_button);

        // Measured sizes exist only after layout, so renderView is posted to run later. The size
        // check skips drawing if the container still measures zero in either dimension.
        if(showPointer && mPoint != null) {
            container.post(new Runnable() {
                @Override
                public void run() {
                    if (container.getMeasuredHeight() > 0 && container.getMeasuredWidth() > 0) {
                        renderView();
                    }
                }
            });
        }

        if(showButton) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        background.setBackgroundColor(mColor);
        titleView.setText(mTitle);
        messageView.setText(mMessage);

        // Each press hides the root, and returning true consumes every touch this listener
        // receives.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        rootView.setVisibility(View.GONE);
                }
                return true;
            }
        });

        return rootView;
    }


    private void renderView() {

        // Facing is decided before the container moves, so pointShouldFaceUp compares the point
        // with the container's previous Y.
        boolean up = pointShouldFaceUp();
        boolean right = pointShouldFaceRight();

        if(mPoint != null) {

            int canvasErrorX = 30;
            // pointX is half the container width and pointY a quarter of its height. Facing up,
            // the box sits a quarter-height below the point; facing down, an eighth above it.
            // Example: a container 200 px tall with the point at y 500 gives Y 550 facing up and
            // 475 facing down.
            int pointX = container.getWidth() / 2;
            int pointY = container.getHeight() / 4;
            int displayWidth = getResources().getDisplayMetrics().widthPixels;

            // Keeps the box inside the display with a 30 px margin. Example: display 1080,
            // container 600. x is 450 when point.x is past 450, 30 when point.x is below 330,
            // else point.x - 300.
            if(displayWidth - container.getWidth() - canvasErrorX < mPoint.x){
                container.setX(displayWidth - container.getWidth() - canvasErrorX);
            } else if(mPoint.x < (pointX + canvasErrorX)) {
                container.setX(canvasErrorX);
            } else {
                container.setX(mPoint.x - pointX);
            }
            container.setY(up ? mPoint.y + pointY : mPoint.y - pointY/2);
        }

        // 30dp in px: at density 2.625 this gives 78.
        int pointYPX = (int) (getResources().getDisplayMetrics().density * 30);
        int pointXPX = (int) (getResources().getDisplayMetrics().density * 30);
        float xScreen = mPoint.x;
        float widthScreen = getResources().getDisplayMetrics().widthPixels;
        // The point's x as a fraction of the display width, for example 540 / 1080 = 0.5.
        float xPosition = xScreen/widthScreen;
        float middleX;

        // middleX is the pointer's anchor inside the container. Values above 100 pin it to the
        // container width and values below 0 pin it to 0. It is the raw point x when the container
        // plus 30dp fills the display, and otherwise the container width times the fraction.
        // Example: 600 * 0.5 = 300.
        if(100 < xPosition) {
            middleX = container.getMeasuredWidth();
        } else if(0 > xPosition){
            middleX = 0;
        } else if (getResources().getDisplayMetrics().widthPixels <= container.getMeasuredWidth() + (int) (getResources().getDisplayMetrics().density * 30)){
            middleX = mPoint.x;
        } else {
            middleX = (container.getMeasuredWidth() * xPosition);
        }

        // need to draw a pointer to triangle
        float left;
        float top;
        float mid1X = middleX;

        // The third corner lies 30dp sideways from the anchor, toward the facing side. Its height
        // is 30dp inside the top edge when facing up, or 30dp inside the bottom edge when facing
        // down.
        if(right) {
            left = mid1X + pointXPX;
        } else {
            left = mid1X - pointXPX;
        }
        if (up) {
            top = pointYPX;
        } else {
            top = container.getMeasuredHeight() - pointYPX;
        }

        float mid1Y = top;

        //base of the triangle
        float y = 0;
        float mid2Y = y;

        // The base vertex sits on the top edge when facing up and on the bottom edge when facing
        // down, so the vertical side spans the outer 30dp of the container.
        if (up) {
            y = 0;
            mid2Y = y;
        } else {
            y = container.getMeasuredHeight();
            mid2Y = y;
        }

        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mColor);

        // The bitmap matches the measured container size and becomes the container's whole
        // background, replacing whatever background it had.
        Bitmap bitmap = Bitmap.createBitmap(container.getMeasuredWidth(), container.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();
        // Filled with the default FILL style, these segments give one right triangle. Example: at
        // density 2.625, facing up and right with the anchor at 300, the corners are (300,78),
        // (300,0) and (378,78).
        path.moveTo(mid1X, mid1Y);
        path.lineTo(mid1X, mid2Y);
        path.lineTo(left, mid1Y);
        path.lineTo(mid1X, mid2Y);
        path.lineTo(left, mid1Y);
        path.lineTo(mid1X, mid1Y);
        canvas.drawPath(path, paint);
        container.setBackground(new BitmapDrawable(bitmap));
    }


    /**
     * Without an override, it faces right when the point's x is below half the container's
     * measured width. A null point gives left.
     */
    private boolean pointShouldFaceRight() {
        if (overrideFaceRight) {
            return true;
        }
        if (overrideFaceLeft) {
            return false;
        }

        if(mPoint != null && mPoint.x < container.getMeasuredWidth() / 2) {
            return true;
        }
        return false;
    }

    /**
     * Without an override, it faces up when the point lies above the container's vertical centre
     * at its current Y. A null point gives down.
     */
    private boolean pointShouldFaceUp() {
        if (overrideFaceUp) {
            return true;
        }
        if (overrideFaceDown) {
            return false;
        }

        if(mPoint != null && mPoint.y < container.getY() + (container.getHeight() / 2)) {
            return true;
        }
        return false;
    }

    /**
     * Enabling the pointer also hides the retry button. Both take effect only in a view created
     * afterwards.
     */
    public void showPointer() {
        showPointer = true;
        showButton = false;
    }

    public void hidePointer() {
        showPointer = false;
    }

    /**
     * Each theme setter needs mContext, which only instantiate sets. A fragment built with the
     * plain constructor therefore has null here.
     */
    public void setOrangeTheme() {
        mColor = ContextCompat.getColor(mContext, R.color.sh_dark_orange);
    }

    public void setPurpleTheme() {
        mColor = ContextCompat.getColor(mContext, R.color.sh_purple);
    }

    public void setBlueTheme() {
        mColor = ContextCompat.getColor(mContext, R.color.sh_blue);
    }

    public void setGreenTheme() {
        mColor = ContextCompat.getColor(mContext, R.color.sh_green);
    }

    public void setPoint(Point point) {
        mPoint = point;
    }

    public void setOverrideFaceUp(){
        overrideFaceUp = true;
        overrideFaceDown = false;
    }

    public void setOverrideFaceDown(){
        overrideFaceDown = true;
        overrideFaceUp = false;
    }

    public void setOverrideFaceRight() {
        overrideFaceRight = true;
        overrideFaceLeft = false;
    }

    public void setOverrideFaceLeft() {
        overrideFaceLeft = true;
        overrideFaceRight = false;
    }

    public void showTryAgainButton() {
        showButton = true;
        showPointer = false;
    }

    public void hideTryAgainButton() {
        showButton = false;
    }

    /**
     * Stores the strings and, when the views exist, updates their text at once. Otherwise
     * onCreateView applies them.
     */
    public void setNewMessage(String title, String message) {
        mTitle = title;
        mMessage = message;
        if(titleView != null) {
            titleView.setText(mTitle);
        }

        if(messageView != null) {
            messageView.setText(mMessage);
        }
    }

    /**
     * hide and show only change the visibility of the inflated root, and do nothing before
     * onCreateView has run.
     */
    public void hide() {
        if(rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    public void show() {
        if(rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
