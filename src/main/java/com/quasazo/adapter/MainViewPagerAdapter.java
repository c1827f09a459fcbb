/*
 * Supplies a two-page view pager with fragments and upper-cased titles read from string resources.
 * The titles array fixes the page count, and the fragments list keeps one slot per title that
 * getItem fills on first request: position 0 gets a FavoritesFragment and any other position a
 * PlayersFragment. resetSavedFragments empties every slot, so the next getItem call for each
 * position builds a new fragment.
 */
package com.quasazo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.quasazo.app.MainActivity;
import com.quasazo.app.R;
import com.quasazo.common.Debug;
import com.quasazo.fragment.FavoritesFragment;
import com.quasazo.fragment.PlayersFragment;

import java.util.ArrayList;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter {

    private MainActivity mainActivity;
    private String[] titles;
    private ArrayList<Fragment> fragments;

    public MainViewPagerAdapter(FragmentManager fm, MainActivity mainActivity) {
        super(fm);
        this.mainActivity = mainActivity;
        titles = new String[]{
            mainActivity.getString(R.string.fragment_title_favorites),
            mainActivity.getString(R.string.fragment_title_players)};
        fragments = new ArrayList<>();
        // Gives the list one null slot per title; getItem's get and set calls would throw on an
        // empty list.
        resetSavedFragments();
    }

    public void resetSavedFragments() {
        fragments = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // With i equal to the current size this appends, so two titles give [null, null].
            fragments.add(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (fragments != null && fragments.get(position) != null) {
            Debug.LogMessage("MainViewPagerAdapter - getItem, get fragment from fragments");
            fragment = fragments.get(position);
        } else {
            // With two titles, only position 1 reaches the PlayersFragment branch.
            if (position == 0) {
                fragment = new FavoritesFragment();
            } else {
                fragment = new PlayersFragment();
            }
            // Caching the new fragment makes later calls for this position return the same
            // instance until resetSavedFragments runs.
            fragments.set(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = titles[position];
        // toUpperCase without a Locale uses the device's default locale.
        return title.toUpperCase();
    }

}
