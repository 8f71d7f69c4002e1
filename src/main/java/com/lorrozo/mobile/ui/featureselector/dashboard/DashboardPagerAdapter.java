package com.lorrozo.mobile.ui.featureselector.dashboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter that creates each page once, on first request, and keeps it in mFragments.
 */
public class DashboardPagerAdapter extends FragmentPagerAdapter{
    //This implementation keeps a reference to the fragments in the pager, so they are
    //reused every time the user returns to the fragment

    private Fragment[] mFragments;

    public DashboardPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        // One fragment slot per tab
        mFragments = new Fragment[tabCount];
    }

    // Returns appropriate tab based on
    // the position
    @Override
    public Fragment getItem(int position) {
        // Positions past the tab count get no fragment.
        if (position >= mFragments.length)
            return null;

        if (mFragments[position] == null){
            // With a single tab, position 0 is the dashboard; with two or more it is the time
            // clock and the others are dashboards.
            if (position == 0) {
                if (mFragments.length == 1)
                    mFragments[position] = new MyDashboardFragment();
                else
                    mFragments[position] = new TimeClockFragment();
            }
            else
                mFragments[position] = new MyDashboardFragment();
        }
        return mFragments[position];
    }

    // Returns number of tabs
    @Override
    public int getCount() {
        return mFragments.length;
    }

    public Fragment[] getFragments() {
        return mFragments;
    }
}
