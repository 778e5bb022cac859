/*
 * Base activity for the app's screens. Each lifecycle callback runs the framework's own first,
 * then reports this activity to the GlanceApp singleton; onStart also sets the NetworkManager
 * policy. onCreate sends any activity other than LandingActivity back through GlanceApp when the
 * app was not opened from there, then records itself in a static field that getCurrentInstance
 * reads. The remaining helpers pair startActivity or finish with overridePendingTransition for
 * fade and slide effects. They also animate theme changes with TransitionDrawables and ARGB colour
 * animators, timed by R.integer.transaction_duration, with the direction set by the static
 * isLightTheme flag.
 */
package com.ralvinor.glance.master;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.LandingActivity;
import com.ralvinor.glance.activity.NavigationDrawerFragment;
import com.ralvinor.glance.manager.NetworkManager;

public class MasterActivity extends ActionBarActivity {
    /**
     * Shared by every instance and also read by MasterFragment; true makes switchDrawableColor run
     * transitions forward, false runs them in reverse.
     */
    public static boolean isLightTheme = false;
    /**
     * Holds the most recently created activity and is replaced only by the next onCreate.
     */
    private static Context currentInstance;
    private static boolean temp;
    /**
     * Must be assigned before the action bar views are clicked, because both listeners set up in
     * setupActionBar call toggle on it.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * The drawer toggle and the title both open or close the drawer; call this after the layout
     * holding these ids is set, or findViewById returns null.
     */
    public void setupActionBar() {
        findViewById(R.id.drawer_toggle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggle();
            }
        });

        findViewById(R.id.custom_actionbar_title).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNavigationDrawerFragment.toggle();
            }
        });
    }

    /**
     * Starts the activity with a fade transition
     *
     * @param intent
     */
    public void startActivityFadeIn(Intent intent) {
        startActivity(intent);
        // overridePendingTransition has to follow startActivity or finish directly so that it
        // applies to that transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Modeling activity transition
     */
    public void modelActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    /**
     * Counterpart of modelActivity: the screen leaves by sliding out of the top; the overridden
     * finish sets its own animation first, and this later call replaces it.
     */
    public void finishModelActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * Modeling activity transition 40%
     */
    public void modelActivity40pc(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom_40pc, R.anim.slide_out_bottom);
    }

    /**
     * Counterpart of modelActivity40pc, using the 40 percent exit slide.
     */
    public void finishModelActivity40pc() {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top_40pc);
    }

    /**
     * Returns null until some MasterActivity has been created.
     */
    public static Context getCurrentInstance() {
        Log.d("MasterActivity", "getCurrentInstance: " + currentInstance);
        return currentInstance;
    }

    /**
     * <p/>
     * Overrides the default finish animation with 'anim/slide_in_bottom' and 'anim/fade_out'
     */
    @Override
    public void finish() {
        super.finish();
        // Every finish, including those from finishModelActivity and finishModelActivity40pc,
        // passes through here first.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out); // Set Finish transition here
    }

    @Override
    protected void onResume() {
        super.onResume();

        GlanceApp.get().onActivityResumed(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GlanceApp.get().onActivityStopped(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        GlanceApp.get().onActivityPaused(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Any restore of saved state hands control to GlanceApp to restart the app, rather than
        // rebuilding this screen from the bundle.
        GlanceApp.get().restartApp();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GlanceApp.get().onActivityStarted(this);
        NetworkManager.setPolicy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlanceApp.get().onActivityCreated(this, savedInstanceState);

        // LandingActivity is exempt, so the redirect never applies to the screen it leads back to.
        if (!isAtSplashActivity() && !GlanceApp.get().isAppOpenFromSplashActivity()) {
            GlanceApp.get().backToSplashActivity();
        }
        // Set even when the check above redirected, so it always points at this newest instance.
        currentInstance = this;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GlanceApp.get().onActivityDestroyed(this);
    }

    private boolean isAtSplashActivity() {
        return this instanceof LandingActivity;
    }

    /**
     * id must name an ImageView whose drawable is a TransitionDrawable, otherwise the casts throw.
     */
    public void switchDrawableColor(int id) {
        final ImageView background = (ImageView) findViewById(id);
        TransitionDrawable drawable = (TransitionDrawable) background.getDrawable();
        if (isLightTheme) {
            drawable.startTransition(getResources().getInteger(R.integer.transaction_duration));
        } else {
            drawable.reverseTransition(getResources().getInteger(R.integer.transaction_duration));
        }
    }

    /**
     * tv is a view id and from and to are colour resource ids; ArgbEvaluator blends each of the
     * alpha, red, green and blue channels over the set duration.
     */
    public void switchTextColor(final int tv, int from, int to) {
        Integer colorFrom = getResources().getColor(from);
        Integer colorTo = getResources().getColor(to);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(getResources().getInteger(R.integer.transaction_duration));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The view is looked up on every frame and skipped when it is missing, so the
                // animation keeps running if the layout no longer holds it.
                if (findViewById(tv) != null) {
                    ((TextView) findViewById(tv)).setTextColor((Integer) animator.getAnimatedValue());
                }
            }
        });
        colorAnimation.start();


    }


}
