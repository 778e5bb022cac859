/*
 * Shows one tutorial page: a background image and a description text chosen by the page position.
 * newInstance stores the position and a drawable resource as arguments, onCreateView reads them
 * back, and init applies them once the activity exists. Pausing the page clears the shared image
 * cache.
 */
package com.ralvinor.glance.fragment.tutorMode;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class TutorPageFragment extends MasterFragment {
    private static final String PAGE_POS = "PAGE_POS", BACKGROUND_RES = "BACKGROUND_RES";
    private static final String PAGE_LISTENER = "PAGE_LISTENER";

    private ImageView bg_iv;
    private CustomFontTextView description;

    public static TutorPageFragment newInstance(int pos, int backgroundRes) {
        Bundle args = new Bundle();
        TutorPageFragment fragment = new TutorPageFragment();
        args.putInt(PAGE_POS, pos);
        args.putInt(BACKGROUND_RES, backgroundRes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * -1 marks a value that was not supplied: with no background resource the image is left as
     * laid out.
     */
    private int pos, backgroundRes = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutor_mode_page, container, false);
        bg_iv = (ImageView) v.findViewById(R.id.bg_iv);
        description = (CustomFontTextView) v.findViewById(R.id.description);
        // A missing position reads as -1, which matches no case in init, so the description keeps
        // its layout text.
        pos = getArguments().getInt(PAGE_POS, -1);
        backgroundRes = getArguments().getInt(BACKGROUND_RES, -1);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The app's Picasso cache is emptied whenever this page pauses, so a page shown again
        // loads its background afresh.
        PicassoTools.clearCache(GlanceApp.get().getPicasso());

    }

    private void init() {
        // Any non-negative resource id is loaded, fitted and centre-cropped, with a dark
        // placeholder until it is ready.
        if (backgroundRes > -1) {
            GlanceApp.get().getPicasso();
            Picasso.with(getActivity())
                    .load(backgroundRes)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.bg_dark_small)
                    .into(bg_iv);
        }

        // Only positions 0 to 3 have text; any other position leaves the description unchanged.
        switch (pos) {
            case 0:
                description.setText(R.string.tutormode_suggestion_word1);
                break;
            case 1:
                description.setText(R.string.tutormode_suggestion_word2);
                break;
            case 2:
                description.setText(R.string.tutormode_suggestion_word3);
                break;
            case 3:
                description.setText(R.string.tutormode_suggestion_word4);
                break;
        }
    }
}
