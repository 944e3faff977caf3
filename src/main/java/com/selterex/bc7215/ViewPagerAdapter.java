package com.selterex.bc7215;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ViewPagerAdapter extends FragmentStateAdapter {
    /**
     * Both fragments are built once with the adapter, so getFragment returns the instances
     * actually displayed. Positions must be 0 or 1.
     */
    private final Fragment[] fragments = new Fragment[]{
            new FirstTabFragment(),
            new SecondTabFragment()
    };

    public ViewPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getItemCount() {
        return fragments.length;
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }
}
