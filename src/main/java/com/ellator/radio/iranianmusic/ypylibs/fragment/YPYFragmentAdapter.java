package com.ellator.radio.iranianmusic.ypylibs.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class YPYFragmentAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> list;

    /**
     * After recreation the FragmentManager has restored the old pages under the pager's tags, and
     * instantiateItem would show them instead of the new list, so they are removed first.
     */
    public YPYFragmentAdapter(FragmentManager fm, ArrayList<Fragment> list, ViewPager pager) {
        // Only the page on screen is resumed; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list = list;
        // This prefix matches the tags FragmentPagerAdapter gives the pages of this pager.
        String prefix = "android:switcher:" + pager.getId() + ":";
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f.getTag() != null && f.getTag().startsWith(prefix)) {
                transaction.remove(f);
            }
        }
        // The removal runs at once, so it is finished before the pager asks for pages, and it
        // still works after state has been saved.
        transaction.commitNowAllowingStateLoss();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
