/*
 * Shows the pairing fragment full screen with the action bar hidden. onCreate sets the container
 * layout and then commits a single transaction that places a new pairing fragment in
 * R.id.pairglance_container.
 */
package com.ralvinor.glance.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.ralvinor.glance.R;
import com.ralvinor.glance.fragment.GlancePairingFragment;
import com.ralvinor.glance.master.MasterActivity;

public class PairGlanceActivity extends MasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_glance_container);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        initContainer();
    }

    private void initContainer() {
        // initial container
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace rather than add, so any fragment already in the container is removed instead of
        // being stacked under the new one.
        fragmentTransaction.replace(R.id.pairglance_container, GlancePairingFragment.newInstance());
        fragmentTransaction.commit();
    }

}
