package com.zenrorio.lfm;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Both the page count and the fragments come from TabsConfig. After changing it, call
 * notifyDataSetChanged.
 */
public class MainPagerAdapter extends FragmentStateAdapter {

    MainPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return TabsConfig.getFragment(position);
    }

    @Override
    public int getItemCount() {
        return TabsConfig.getFragmentCount();
    }
}
