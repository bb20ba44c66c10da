/*
 * Shows a screen with two image buttons that each open another activity, A6 or D1, but only once
 * User.getInstance() holds a customer. A press dims a button to half opacity and a release
 * restores it; a click plays a scale animation and, if a customer exists, schedules the launch 200
 * ms later with a slide-in transition. The isTransitioning flag is shared by both buttons, so only
 * one launch can be pending at a time. mActivity is set in onAttach and used for animations and
 * intents.
 */
package com.norrolor.norrolor.B_Series;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrolor.norrolor.A_Series.A6;
import com.norrolor.norrolor.D_Series.D1;
import com.norrolor.norrolor.R;
import com.norrolor.norrolor.models.User;

public class B1 extends Fragment {

    private Activity mActivity;
    private boolean isTransitioning;

    public B1() { }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_b1, container, false);

        final ImageButton btnAdd = (ImageButton) rootView.findViewById(R.id.btnAdd);
        final ImageButton btnUser = (ImageButton) rootView.findViewById(R.id.btnUser);
        TextView label = (TextView) rootView.findViewById(R.id.environment_label);

        label.setText("");

        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnAdd.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale));
                // Without a customer the click only animates and navigation is skipped.
                if (User.getInstance().getCustomer() != null) {
                    animateAndTransition(btnAdd, A6.class);
                }
            }
        });

        // Returning false leaves the event unconsumed, so the click listener above still receives
        // the tap.
        btnAdd.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnAdd.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        btnAdd.setAlpha((float) 1.0);
                        break;
                }
                return false;
            }
        });

        btnUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnUser.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale));
                if (User.getInstance().getCustomer() != null) {
                    animateAndTransition(btnUser, D1.class);
                }
            }
        });

        btnUser.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnUser.setAlpha((float) 0.5);
                        break;
                    case MotionEvent.ACTION_UP:
                        btnUser.setAlpha((float) 1.0);
                        break;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
    }

    private void animateAndTransition(final View imageView, final Class classType) {
        // A second tap on either button within the 200 ms window is ignored, because the flag
        // stays true until the delayed runnable runs.
        if (!isTransitioning) {
            isTransitioning = true;
            scaleImageAnimation(imageView);
            // The Handler binds to the looper of the calling thread, which is the UI thread when
            // called from a click.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transitionToActivity(classType);
                    // The flag is cleared even when no activity was launched, so the buttons work
                    // again afterwards.
                    isTransitioning = false;
                }
            }, 200);
        }
    }

    private void scaleImageAnimation(View imageView) {
        imageView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.scale));
    }

    private void transitionToActivity(Class classType) {
        // The delayed runnable may run after the fragment is detached; isAdded() stops the launch
        // in that case.
        if (isAdded()) {
            Intent next = new Intent(mActivity, classType);
            // Request code 2000 sends the result back to this fragment's onActivityResult.
            startActivityForResult(next, 2000);
            mActivity.overridePendingTransition(R.anim.down_slide_in, R.anim.still);
        }
    }
}
