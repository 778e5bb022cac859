/*
 * Base fragment whose helpers swap child fragments and drive the host's theme animations. The
 * replace methods go through the child fragment manager, so each container id must belong to this
 * fragment's own layout, and they optionally slide from the left or right. Everything else reaches
 * views through the host activity, which getHomeActivity casts to MainActivity. These helpers
 * mirror MasterActivity's theme effects: TransitionDrawables and ARGB animators timed by
 * R.integer.transaction_duration, with the direction set by a static isLightTheme flag.
 * slideBarAction combines them: it shows one of two bar images, runs its colour transition, then
 * slides it in through slideTopBarHorizontally.
 */
package com.ralvinor.glance.master;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;

public class MasterFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Will replace the fragment in the given child container with the specified fragment obj given
     *
     * @param toFragment is the fragment obj to switch to
     */
    public void replaceFragment(Fragment toFragment, int id) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // commit schedules the transaction, so the new child fragment is not in place when this
        // method returns.
        fragmentManager.beginTransaction().replace(id, toFragment).commit();
    }

    public void replaceFragmentFromLeft(Fragment toFragment, int id) {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The entering fragment comes in from the left and the leaving one exits to the right;
        // replaceFragmentFromRight is the mirror image.
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right).replace(id, toFragment).commit();
    }

    public void replaceFragmentFromRight(Fragment toFragment, int id) {
        FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left).replace(id, toFragment).commit();
    }

    /**
     * Returns null once the fragment is detached; the cast requires the host to be a MainActivity.
     */
    public MainActivity getHomeActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * An export that failed: the host's horizontal progress bar is hidden and the user is told.
     * Once the fragment is detached, nothing is shown.
     */
    public void exportFailed() {
        // The guard stops the calls below from running after detachment.
        if (getHomeActivity() == null)
            return;
        getHomeActivity().showProgressBarHori(false);
        Toast.makeText(getHomeActivity(), "Export failed", Toast.LENGTH_LONG).show();
    }

    public void setProgressBarVisible(boolean isShown) {

        // Needs an attached fragment, because getHomeActivity is used directly; a host layout
        // without progress_bar is left unchanged.
        if (getHomeActivity().findViewById(R.id.progress_bar) != null)
            getHomeActivity().findViewById(R.id.progress_bar).setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    public void switchDrawableColor(int id) {
        // Searches the host activity's whole layout and follows the same rules as
        // MasterActivity.switchDrawableColor.
        final ImageView background = (ImageView) getActivity().findViewById(id);
        TransitionDrawable drawable = (TransitionDrawable) background.getDrawable();
        if (MasterActivity.isLightTheme) {
            drawable.startTransition(getResources().getInteger(R.integer.transaction_duration));
        } else {
            drawable.reverseTransition(getResources().getInteger(R.integer.transaction_duration));
        }
    }

    public void switchTextColor(final int tv, int from, int to) {
        Integer colorFrom = getResources().getColor(from);
        Integer colorTo = getResources().getColor(to);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(getResources().getInteger(R.integer.transaction_duration));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // getActivity is checked on every frame because the animation can keep running
                // after the fragment detaches.
                if (getActivity() != null && getActivity().findViewById(tv) != null) {
                    ((TextView) getActivity().findViewById(tv)).setTextColor((Integer) animator.getAnimatedValue());
                }
            }
        });
        colorAnimation.start();
    }

    /**
     * With the light theme, id2 is shown and its transition runs forward through
     * switchDrawableColor. Otherwise id1 is shown with action_bar_slide_transition2 freshly set,
     * so startTransition begins from that new drawable's first layer. In both cases the visible
     * image then slides in.
     */
    public void slideBarAction(int id1, int id2) {
        ImageView slide1 = ((ImageView) getActivity().findViewById(id1));
        ImageView slide2 = ((ImageView) getActivity().findViewById(id2));

        if (MainActivity.isLightTheme) {
            slide1.setVisibility(View.INVISIBLE);
            slide2.setVisibility(View.VISIBLE);
            switchDrawableColor(id2);
            slideTopBarHorizontally(id1, id2);
        } else {
            slide1.setVisibility(View.VISIBLE);
            slide2.setVisibility(View.INVISIBLE);
            slide1.setImageResource(R.drawable.action_bar_slide_transition2);
            TransitionDrawable drawable = (TransitionDrawable) slide1.getDrawable();
            drawable.startTransition(getResources().getInteger(R.integer.transaction_duration));
            slideTopBarHorizontally(id1, id2);
        }
    }

    /**
     * Only the visible image moves: id2 enters from the left with the light theme, id1 from the
     * right otherwise, with the loaded animation's duration replaced by transaction_duration.
     */
    public void slideTopBarHorizontally(int id1, int id2) {
        ImageView slide1 = ((ImageView) getActivity().findViewById(id1));
        ImageView slide2 = ((ImageView) getActivity().findViewById(id2));

        if (MainActivity.isLightTheme) {
            Animation animationSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left);
            animationSlide.setDuration(getResources().getInteger(R.integer.transaction_duration));
            slide2.startAnimation(animationSlide);
        } else {
            Animation animationSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_right);
            animationSlide.setDuration(getResources().getInteger(R.integer.transaction_duration));
            slide1.startAnimation(animationSlide);
        }
    }
}
