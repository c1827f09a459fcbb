/*
 * Hosts a ViewPager of child pages built by MainViewPagerAdapter, with a sliding tab strip for
 * titles, and keeps MainActivity's current fragment and toolbar in step with the selected page.
 * onCreateView inflates the layout, builds the pager through setViewPager and binds the tab strip
 * to it. onResume sets the main toolbar and reports the selected page's fragment again, and the
 * page-change listener does the same on each swipe, switching the toolbar when a PlayersFragment
 * page is selected. onActivityResult passes each result on to all child fragments.
 */
package com.quasazo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasazo.adapter.MainViewPagerAdapter;
import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.config.FragmentType;
import com.quasazo.customview.SlidingTabLayout;

import java.util.List;

public class MainViewPagerFragment extends Fragment
{
    public String mParentString;
    private Intent data;
    private int requestCode, resultCode;
    private MainViewPagerAdapter mainViewPagerAdapter;
    private ViewPager viewPager;
    private PagerTabStrip pager_title_strip;
    private boolean navigateToNextFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Debug.LogMessage("MainViewPagerFragment - onCreate");
        super.onCreate(savedInstanceState);
        navigateToNextFragment = true;
    }

    private String notificationMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainActivity mainActivity = (MainActivity) getActivity();
        // With no activity attached, no view is created.
        if(mainActivity == null)
        {
            return null;
        }

        Debug.LogMessage("MainViewPagerFragment - onCreateView, savedInstanceState: " + savedInstanceState);
        View v = inflater.inflate( R.layout.fragment_hosting, container, false );

        viewPager = (ViewPager)v.findViewById(R.id.viewPager);
        // The pager gets its adapter here, before the tab strip below is bound to it.
        setViewPager(savedInstanceState);

        SlidingTabLayout slidingTabLayoutTitle = (SlidingTabLayout)v.findViewById(R.id.slidingTabLayoutTitle);
        // Tabs share the strip's width equally and use the activity's regular font in bold.
        slidingTabLayoutTitle.setDistributeEvenly(true);
        slidingTabLayoutTitle.setFont(mainActivity.fontRegular, Typeface.BOLD);
        slidingTabLayoutTitle.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity == null)
                {
                    // A transparent colour is returned when the tab strip asks for a colour after
                    // this fragment has been detached.
                    return Color.TRANSPARENT;
                }
                return ContextCompat.getColor(mainActivity, R.color.indicator_device_viewpager_title);
            }
        });
        slidingTabLayoutTitle.setViewPager(viewPager);

        return v;
    }

    @Override
    public void onResume()
    {
        Debug.LogMessage("MainViewPagerFragment - onResume");
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity != null)
        {
            // The main toolbar is set first, and the selected page is then reported as the current
            // fragment.
            mainActivity.setToolbarInfo(FragmentType.MAIN_VIEWPAGER_FRAGMENT, null);

            // If setViewPager returned early, mainViewPagerAdapter is null; the resulting
            // exception is caught and logged, and the resume goes on.
            try
            {
                int selectedPosition = viewPager.getCurrentItem();
                Debug.LogMessage("MainViewPagerFragment - setViewPager, selectedPosition: " + selectedPosition);

                Fragment selectedFragment = mainViewPagerAdapter.getItem(selectedPosition);
                mainActivity.setCurrentFragment(selectedFragment);
            }
            catch(Exception ex)
            {
                Debug.LogMessage("MainViewPagerFragment - onResume, Exception:");
                Debug.LogError(ex);
            }
        }
    }

    private void setViewPager(Bundle savedInstanceState)
    {
        Debug.LogMessage("MainViewPagerFragment - setViewPager");
        MainActivity mainActivity = (MainActivity) getActivity();

        if(mainActivity == null)
        {
            return;
        }

        Debug.LogMessage("MainViewPagerFragment - setViewPager, savedInstanceState: " + savedInstanceState);
        Debug.LogMessage("MainViewPagerFragment - setViewPager, navigateToNextFragment: " + navigateToNextFragment);

        // Pages are built with the child fragment manager, so they belong to this fragment; that
        // is why onActivityResult reaches them through getChildFragmentManager.
        mainViewPagerAdapter = new MainViewPagerAdapter(getChildFragmentManager(), mainActivity);
        viewPager.setAdapter(mainViewPagerAdapter);
        int pageNumber = 0;

        // Keeps one page on each side of the selected one alive, and the pager opens on the first
        // page.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(pageNumber);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                MainActivity mainActivity = (MainActivity) getActivity();
                if(mainActivity != null)
                {
                    Fragment selectedFragment = mainViewPagerAdapter.getItem(position);
                    Debug.LogMessage("MainViewPagerFragment - setViewPager, onPageSelected, position: " + position + ", selectedFragment: " + selectedFragment.getClass().getName());
                    mainActivity.setCurrentFragment(selectedFragment);

                    // Only PlayersFragment pages change the toolbar; the other pages keep the
                    // toolbar that is already shown.
                    if(selectedFragment instanceof PlayersFragment)
                    {
                        mainActivity.setToolbarInfo(FragmentType.PLAYER_FRAGMENT, null);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // The listener was added after setCurrentItem, so it did not fire for the first page; that
        // page is reported to the activity here.
        int selectedPosition = viewPager.getCurrentItem();
        Debug.LogMessage("MainViewPagerFragment - setViewPager, selectedPosition: " + selectedPosition);

        Fragment selectedFragment = mainViewPagerAdapter.getItem(selectedPosition);
        mainActivity.setCurrentFragment(selectedFragment);
    }

    public void networkStatusChanged()
    {
        MainActivity mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Debug.LogMessage("MainViewPagerFragment - onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to every child page, because results aimed at a child may be
        // delivered to this parent. A null list means no children and is skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if(fragments != null)
        {
            for(Fragment f : fragments)
            {
                Debug.LogMessage("MainViewPagerFragment - onResume, call onActivityResult, fragment: " + f.toString());
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
