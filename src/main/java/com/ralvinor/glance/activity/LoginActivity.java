/*
 * Hosts either a tutorial pager or the login fragment in R.id.container, chosen from a saved
 * preference when the activity is created. When the tutorial pager reports a finish press on page
 * index 3 or later, the preference is cleared so later launches skip the tutorial, and the
 * container switches to the login fragment. Scroll callbacks from the pager are only logged.
 */
package com.ralvinor.glance.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.ralvinor.glance.R;
import com.ralvinor.glance.fragment.tutorMode.LoginFragment;
import com.ralvinor.glance.fragment.tutorMode.TutorPagesContainerFragment;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;

public class LoginActivity extends MasterActivity implements TutorPagesContainerFragment.OnPageScrolledListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_mode);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        whichWayIShouldGo();
    }

    private void whichWayIShouldGo() {
        // A true preference shows the tutorial; it stays true until the user finishes the tutorial
        // through onFinishPressed.
        if (AppPref.getShowTutorPage()) {
            switchFourPagesTutor();
        } else {
            switchLoginActivity();
        }
    }

    private void switchFourPagesTutor() {
        // The activity passes itself so the pager can report scroll and finish events back through
        // the listener methods below.
        initContainer(TutorPagesContainerFragment.newInstance(this));
    }

    private void switchLoginActivity() {
        initContainer(LoginFragment.newInstance());
    }

    private void initContainer(Fragment fragment) {
        // initial container
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is already in the container, so switching from the
        // tutorial to the login fragment leaves only one fragment shown.
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onScrolledTo(int pos) {
        AppLog.d("onScrolledTo received, " + pos);
    }

    @Override
    public void onFinishPressed(int pos) {
        AppLog.d("onFinishPressed received, " + pos);
        // Finish presses before page index 3 are ignored; the preference is cleared before
        // switching so the tutorial is not shown on the next creation.
        if (pos >= 3) {
            AppPref.setShowTutorPage(false);
            switchLoginActivity();
        }
    }

}
