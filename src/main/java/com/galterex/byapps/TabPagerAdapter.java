/*
 * Supplies the two fixed tabs of a pager: position 0 is the recommend page and position 1 the
 * favorite page. Both fragments are created with the adapter, and the same instances are returned
 * on every call.
 */
package com.galterex.byapps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases in getItem, which returns null for any other position.
     */
    private int count = 2;
    // The pages are made once, so getItem and getPage hand back the fragments on screen.
    private RecommendTabFragment recommendPage = new RecommendTabFragment();
    private FavoriteTabFragment favoritePage = new FavoriteTabFragment();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return recommendPage;
            case 1: return favoritePage;
            default:
                return null;
        }
    }

    public Fragment getPage(int position) {
        return getItem(position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
