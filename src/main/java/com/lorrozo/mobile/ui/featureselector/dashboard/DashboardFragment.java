/*
 * Hosts a two-tab dashboard whose ViewPager pages come from DashboardPagerAdapter: a time clock
 * page at position 0 and the summary page (MyDashboardFragment) at position 1. The page that opens
 * first depends on whether the active user has mobile punch enabled. Tabs and pager are kept in
 * step both ways. Pager swipes move the tab indicator. Tab taps move the pager, toggle the host
 * activity's refresh button and tell the attached listener whether the clock tab is now shown.
 * reload and setLoaded fan out to every page the adapter has already created that implements
 * IFeatureSelectorReloadable.
 */
package com.lorrozo.mobile.ui.featureselector.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.featureselector.IFeatureSelectorReloadable;

public class DashboardFragment extends Fragment{

    private static final String TAG = "DashboardFragment";
    /**
     * Set in onAttach from the host context and cleared in onDetach, so tab callbacks skip it
     * while detached.
     */
    private OnDashboardTabSelectedListener mListener;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private DashboardPagerAdapter mDashboardPagerAdapter;

    private View mView;
    IData mData;
    private FeatureSelectorActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = KeyVal.getSharedInstance(this.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mActivity = (FeatureSelectorActivity)this.getActivity();

        mTabLayout = mView.findViewById(R.id.dashboardlayout);
        // Tab order must match the adapter's positions: position 0 is the time clock and position
        // 1 is the dashboard summary.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.dashboard_tab_title_time_clock));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.dashboard_tab_title_my_dashboard));

        // The tab count is read after both tabs are added, so the adapter allocates exactly two
        // fragment slots.
        mDashboardPagerAdapter = new DashboardPagerAdapter(this.getActivity().getSupportFragmentManager(), mTabLayout.getTabCount());
        mViewPager = mView.findViewById(R.id.dashboardpager);
        mViewPager.setAdapter(mDashboardPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        // Users with mobile punch land on the clock page. Everyone else lands on the summary at
        // position 1, including users with no mobile info.
        boolean isEnabled = isMobilePunchEnabled();
        if (isEnabled) {
            mViewPager.setCurrentItem(0);
        } else{
            mViewPager.setCurrentItem(1);
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                // The refresh button only applies to the summary page, so it is shown for position
                // 1 and hidden for the clock tab.
                mActivity.setRefreshButtonVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.INVISIBLE);
                if (mListener != null)
                    mListener.onDashboardTabSelected(tab.getPosition() == 0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; any other host fails fast with a
        // RuntimeException at attach time.
        if (context instanceof OnDashboardTabSelectedListener)
            mListener = (OnDashboardTabSelectedListener) context;

        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Re-syncs refresh-button visibility with the current page, then asks each created page to
     * reload. Null slots are pages the adapter has not built yet, and they are skipped.
     */
    public void reload(boolean force) {
        if (mViewPager != null)
            mActivity.setRefreshButtonVisibility(mViewPager.getCurrentItem() == 1 ? View.VISIBLE : View.INVISIBLE);

        if (mDashboardPagerAdapter == null)
            return;

        for (int i = 0; i < mDashboardPagerAdapter.getFragments().length; i++) {
            if (mDashboardPagerAdapter.getFragments()[i] == null)
                continue;

            if (mDashboardPagerAdapter.getFragments()[i] instanceof IFeatureSelectorReloadable) {
                ((IFeatureSelectorReloadable)mDashboardPagerAdapter.getFragments()[i]).reload(force);
            }
        }
    }

    public void showClockView() {
        mViewPager.setCurrentItem(0);
    }

    /**
     * Passing false lets each created page refetch on its next non-forced reload.
     */
    public void setLoaded(boolean loaded) {
        if (mDashboardPagerAdapter == null)
            return;

        for (int i = 0; i < mDashboardPagerAdapter.getFragments().length; i++) {
            if (mDashboardPagerAdapter.getFragments()[i] == null)
                continue;

            if (mDashboardPagerAdapter.getFragments()[i] instanceof IFeatureSelectorReloadable) {
                ((IFeatureSelectorReloadable)mDashboardPagerAdapter.getFragments()[i]).setLoaded(loaded);
            }
        }
    }

    public interface OnDashboardTabSelectedListener{

        void onDashboardTabSelected(boolean isClockTab);
    }

    /**
     * Missing user info or missing mobile settings count as disabled.
     */
    private boolean isMobilePunchEnabled() {
        User activeUser = mData.getActiveUser();
        if (activeUser.getInfo() != null && activeUser.getInfo().getMobile() != null) {
            return activeUser.getInfo().getMobile().getMobilePunchEnabled();
        }
        return false;
    }
}
