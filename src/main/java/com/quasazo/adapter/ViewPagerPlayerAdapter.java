/*
 * Supplies five tabs to a ViewPager: fragments of four PlayerTab classes followed by an
 * ExampleFragment, in that order. Titles are read once from string resources in the constructor,
 * and a five-slot list caches each fragment after the first getItem call for its index, so later
 * calls for that index return the same instance. The four PlayerTab fragments receive the shared
 * PlayerItem through a field, while the ExampleFragment gets its tab title through its arguments.
 * The activity is held through a WeakReference, and getItem returns null once it has been
 * collected.
 */
package com.quasazo.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.fragment.ExampleFragment;
import com.quasazo.fragment.PlayerTabFavoriteSongsFragment;
import com.quasazo.fragment.PlayerTabNextSongsFragment;
import com.quasazo.fragment.PlayerTabPreviousSongsFragment;
import com.quasazo.fragment.PlayerTabSearchFragment;
import com.quasazo.model.PlayerItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This Adapter controls all player tab Fragment(s).
 */
public class ViewPagerPlayerAdapter extends FragmentStatePagerAdapter {

    // Variables block----------------------------------------------------------------------------------------------
    private WeakReference<Activity> weakActivity;
    /**
     * Indexed by tab position; getPageTitle throws ArrayIndexOutOfBoundsException for any index
     * outside 0 to 4.
     */
    private String[] pageTitles;
    /**
     * Fixed at 5 in the constructor; it sizes the titles array and the fragment cache and is the
     * count the pager sees, so adding a tab means changing all three together with the branches in
     * getItem.
     */
    private int pageNumber;
    /**
     * Slots start as null and are filled lazily by getItem; the list is public, so other code can
     * read or replace cached tabs.
     */
    public ArrayList<Fragment> fragments;
    private final PlayerItem playerItem;

    // Constructor block----------------------------------------------------------------------------------------------
    public ViewPagerPlayerAdapter(FragmentManager fm, MainActivity mainActivity, PlayerItem playerItem) {
        super(fm);
        this.weakActivity = new WeakReference<Activity>(mainActivity);
        this.playerItem = playerItem;

        // Set page titles.
        this.pageNumber = 5;
        pageTitles = new String[pageNumber];
        pageTitles[0] = mainActivity.getString(R.string.player_tab_1);
        pageTitles[1] = mainActivity.getString(R.string.player_tab_2);
        pageTitles[2] = mainActivity.getString(R.string.player_tab_3);
        pageTitles[3] = mainActivity.getString(R.string.player_tab_4);
        pageTitles[4] = mainActivity.getString(R.string.player_tab_5);

        this.fragments = new ArrayList<>();
        for (int j = 0; j < pageNumber; ++j) {
            // add(j, null) on a list of size j appends, so this leaves exactly pageNumber null
            // slots that set(i, fragment) in getItem can later fill.
            this.fragments.add(j, null);
        }
    }

    // Methods block--------------------------------------------------------------------------------------------------
    @Override
    public Fragment getItem(int i) {
        MainActivity mainActivity =  (MainActivity) weakActivity.get();
        if (mainActivity == null)
            return null;

        Fragment fragment = null;

        // If Fragment set - return she, else - define type of Fragment and create she.
        if ((fragments != null) && (fragments.get(i) != null)) {
            fragment = fragments.get(i);
        } else {
            if (i == 0) {
                fragment = new PlayerTabPreviousSongsFragment();
            } else if (i == 1) {
                fragment = new PlayerTabNextSongsFragment();
            } else if (i == 2) {
                fragment = new PlayerTabSearchFragment();
            } else if (i == 3) {
                fragment = new PlayerTabFavoriteSongsFragment();
            } else if (i == 4) {
                fragment = new ExampleFragment();
            }

            // Set parameter(s) to Fragment for correct work.
            if (i == 0) {
                ((PlayerTabPreviousSongsFragment) fragment).playerItem = playerItem;
                // Each fragment receives an empty Bundle, so getArguments returns a non-null
                // Bundle for it.
                Bundle args = new Bundle();
                fragment.setArguments(args);
            } else if (i == 1) {
                ((PlayerTabNextSongsFragment) fragment).playerItem = playerItem;
                Bundle args = new Bundle();
                fragment.setArguments(args);
            } else if (i == 2) {
                ((PlayerTabSearchFragment) fragment).playerItem = playerItem;
                Bundle args = new Bundle();
                fragment.setArguments(args);
            } else if (i == 3) {
                ((PlayerTabFavoriteSongsFragment) fragment).playerItem = playerItem;
                Bundle args = new Bundle();
                fragment.setArguments(args);
            } else if (i == 4) {
                Bundle args = new Bundle();
                // The ExampleFragment tab is the only one whose data travels in the arguments
                // Bundle, under the key page_name.
                args.putString("page_name", pageTitles[4]);
                fragment.setArguments(args);
            }

            // Set Fragment to local ArrayList of all player Fragment(s).
            fragments.set(i, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return pageNumber;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return pageTitles[i];
    }

}
