/*
 * Shows one page of a user guide as a full image chosen by a page index. The index is passed in
 * through the arguments from newInstance and kept across recreation by onSaveInstanceState.
 */
package com.sytevia.customcontrols;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytevia.gear.R;

public final class UserGuideFragmentStatic extends Fragment{

    static final String TAG = UserGuideFragmentStatic.class.getSimpleName();

    View rootView;
    int index;

    public static UserGuideFragmentStatic newInstance(int index) {
        UserGuideFragmentStatic ugfs = new UserGuideFragmentStatic();

        Bundle args = new Bundle();
        args.putInt("index", index);
        ugfs.setArguments(args);

        return ugfs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments; with neither, index stays 0 and the first image is
        // shown.
        if (savedInstanceState != null)
            index = savedInstanceState.getInt("index");
        else {
            Bundle args = getArguments();
            if (args != null)
                index = args.getInt("index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container is not used here.
        rootView = inflater.inflate(R.layout.fragment_user_guide_screen, null);
        ImageView imgView = (ImageView)rootView.findViewById(R.id.fragment_user_guide_screen_img);
        try {
            // Indexes 0 to 4 each pick one image; any other index leaves the image view as the
            // layout defines it.
            switch (index) {
                case 0:
                    imgView.setImageResource(R.drawable.tutorial3001);
                    break;
                case 1:
                    imgView.setImageResource(R.drawable.tutorial3011);
                    break;
                case 2:
                    imgView.setImageResource(R.drawable.tutorial3021);
                    break;
                case 3:
                    imgView.setImageResource(R.drawable.tutorial3031);
                    break;
                case 4:
                    imgView.setImageResource(R.drawable.tutorial3041);
                    break;
            }
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return rootView;
    }
}
