package com.selterex.bc7215;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ViewPagerAdapter extends FragmentStateAdapter {
    /**
     * Both fragments are built once with the adapter and handed out by createFragment. After the
     * activity is recreated, the fragment manager restores the pages it showed itself, so
     * getFragment looks them up first to return the instances actually displayed. Positions must
     * be 0 or 1.
     */
    private final Fragment[] fragments = new Fragment[]{
            new FirstTabFragment(),
            new SecondTabFragment()
    };
    private final FragmentManager fragmentManager;

    public ViewPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        fragmentManager = fragmentActivity.getSupportFragmentManager();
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
        // FragmentStateAdapter adds each page under the tag "f" followed by its item id.
        Fragment shown = fragmentManager.findFragmentByTag("f" + getItemId(position));
        return shown != null ? shown : fragments[position];
    }
}
