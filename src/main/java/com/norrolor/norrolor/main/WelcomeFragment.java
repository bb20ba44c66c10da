package com.norrolor.norrolor.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrolor.norrolor.R;

/**
 * One page of the welcome pager: a full-screen picture, whose drawable id comes in the "image"
 * argument.
 */
public class WelcomeFragment extends Fragment {

    public WelcomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        ImageView image = (ImageView) rootView.findViewById(R.id.welcome_image);
        image.setImageResource(getArguments().getInt("image"));

        return rootView;
    }
}
