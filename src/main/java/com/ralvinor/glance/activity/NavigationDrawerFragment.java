package com.ralvinor.glance.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.ProfileManager;

/**
 * The navigation drawer of MainActivity: a user-name header and one row per page. A row reports
 * its MainActivity.Drawer ordinal to the host, which swaps the page.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private TextView drawer_user_name;

    /**
     * Refreshes the name each time the drawer opens.
     */
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            updateUserName();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host commits no first page itself, so the drawer opens the dashboard once.
        if (savedInstanceState == null) {
            selectItem(MainActivity.Drawer.ACTIVITY.ordinal());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawer_user_name = (TextView) v.findViewById(R.id.drawer_user_name);
        ViewGroup drawer_rows = (ViewGroup) v.findViewById(R.id.drawer_rows);
        // Each row's tag is the name of the MainActivity.Drawer entry it opens.
        for (int i = 0; i < drawer_rows.getChildCount(); i++) {
            View row = drawer_rows.getChildAt(i);
            final int position = MainActivity.Drawer.valueOf((String) row.getTag()).ordinal();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(position);
                }
            });
        }
        updateUserName();
        return v;
    }

    /**
     * Called again after each deferred page commit. setDrawerListener keeps one listener, so this
     * puts back the drawer's own listener in place of the one-shot listener the host set.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerListener(mDrawerListener);
    }

    /**
     * Opens or closes the drawer, also while it is locked closed.
     */
    public void toggle() {
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    /**
     * False until setUp has run.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Swiping no longer opens the drawer; toggle still does.
     */
    public void lockTheDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void updateUserName() {
        drawer_user_name.setText(ProfileManager.getUserName());
    }

    /**
     * The host reads isDrawerOpen while the drawer is still closing, and then commits the page
     * when the drawer has closed.
     */
    private void selectItem(int position) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
