package com.galterex.byapps;

import a.b.c.a.i;
import a.b.c.a.n;
import a.b.c.a.s;

public class TabPagerAdapter extends s {
    private int count = 2;

    public TabPagerAdapter(n fm) {
        super(fm);
    }

    @Override
    public i b(int position) {
        switch (position) {
            case 0: return new TabFragment2();
            case 1: return new TabFragment();
            default:
                return null;
        }
    }

    @Override
    public int a() {
        return count;
    }
}
