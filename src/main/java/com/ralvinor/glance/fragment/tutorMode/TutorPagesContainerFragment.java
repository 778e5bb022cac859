/*
 * Hosts a ViewPager with one TutorPageFragment for each entry of PAGE_BACKGROUNDS, and passes page
 * selection and finish clicks to the listener given to newInstance. onCreateView only looks up the
 * pager and the finish view. onActivityCreated then calls init, which attaches the adapter and
 * both listeners, so those views must exist before init runs. The listener is kept in a plain
 * field set by newInstance rather than in the fragment's arguments.
 */
package com.ralvinor.glance.fragment.tutorMode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvinor.glance.R;
import com.ralvinor.glance.master.MasterFragment;

/**
 * The four-page tutorial. Page changes are reported to the listener, and the finish control
 * shown on the last page reports that page's position.
 */
public class TutorPagesContainerFragment extends MasterFragment {

    /**
     * Implemented by the host. onScrolledTo receives each newly selected page index, from 0 to
     * PAGE_BACKGROUNDS.length - 1. onFinishPressed receives the pager's current item when the
     * finish control is clicked.
     */
    public interface OnPageScrolledListener {
        void onScrolledTo(int pos);

        void onFinishPressed(int pos);
    }

    /**
     * One background per page, in page order.
     */
    private static final int[] PAGE_BACKGROUNDS = {R.drawable.tutor_bg_1, R.drawable.tutor_bg_2,
            R.drawable.tutor_bg_3, R.drawable.tutor_bg_4};

    private OnPageScrolledListener mListener;
    private ViewPager tutor_pager;
    private View tutor_finish;

    /**
     * The listener is assigned straight to the field instead of being put in the arguments Bundle,
     * so only an instance created here has it.
     */
    public static TutorPagesContainerFragment newInstance(OnPageScrolledListener listener) {
        TutorPagesContainerFragment fragment = new TutorPagesContainerFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_tutor_pages_container, container, false);
        tutor_pager = (ViewPager) v.findViewById(R.id.tutor_pager);
        tutor_finish = v.findViewById(R.id.tutor_finish);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here rather than in onCreateView, and by this point the views cached there are
        // set.
        init();
    }

    private void init() {
        // getChildFragmentManager is used because the page fragments are nested inside this
        // fragment.
        tutor_pager.setAdapter(new TutorPagesAdapter(getChildFragmentManager()));
        tutor_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // With four backgrounds, position 3 shows the finish control and positions 0 to 2 hide
            // it; the listener is called after the visibility has changed.
            @Override
            public void onPageSelected(int position) {
                // The finish control belongs to the last page only.
                tutor_finish.setVisibility(position == PAGE_BACKGROUNDS.length - 1 ? View.VISIBLE : View.GONE);
                mListener.onScrolledTo(position);
            }
        });

        tutor_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentItem is read at click time, so the reported position is the page shown
                // when the click happens.
                mListener.onFinishPressed(tutor_pager.getCurrentItem());
            }
        });
    }

    /**
     * FragmentPagerAdapter keeps the page fragments it creates in the fragment manager and calls
     * getItem only for a position whose fragment it cannot find there.
     */
    private class TutorPagesAdapter extends FragmentPagerAdapter {

        public TutorPagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // pos ranges from 0 to getCount() - 1, so the array index stays in bounds; page 0 gets
            // tutor_bg_1.
            return TutorPageFragment.newInstance(pos, PAGE_BACKGROUNDS[pos]);
        }

        @Override
        public int getCount() {
            // The page count follows the array, so adding a background adds a page and moves the
            // finish control to the new last page.
            return PAGE_BACKGROUNDS.length;
        }
    }
}
