/*
 * Opens a bottom sheet with two tabs, one for blocked channels and one for hidden videos, each a
 * child fragment in a ViewPager2. The static show method is the entry point, and it adds at most
 * one sheet under a fixed tag. When LimitedModeGate.isLimited() is true, every stage stops early:
 * show does not open, onCreate dismisses, onCreateDialog returns the default dialog and
 * onCreateView returns no view. Otherwise the dialog is sized to a share of the screen height and
 * expanded once shown. onViewCreated then wires the pager and tabs and logs the current counts.
 */
package com.zenrorio.lfm;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Bottom sheet that lists the user's blocked channels and hidden videos as two
 * tabs (Channels, Videos).
 */
public class BlockedContentSheet extends BottomSheetDialogFragment {

    private static final String TAG = "blocked_content";
    /**
     * Share of the display height: on a 2000 px screen the sheet is 1560 px tall.
     */
    private static final float SHEET_HEIGHT_RATIO = 0.78f;

    /**
     * These indexes are shared by PagerAdapter, the tab labels and the tap logging, and any
     * position other than TAB_CHANNELS is treated as videos.
     */
    static final int TAB_CHANNELS = 0;
    static final int TAB_VIDEOS = 1;

    public static void show(FragmentManager fm) {
        try {
        // Skip opening if the app is limited.
        if (LimitedModeGate.isLimited() || fm == null) return;
        // DialogFragment.show commits asynchronously, so pending transactions are run first; this
        // lets the tag check find a sheet added by a call made just before.
        fm.executePendingTransactions();
        if (fm.findFragmentByTag(TAG) != null) return;
        new BlockedContentSheet().show(fm, TAG);
        } catch (Exception e) {
            // Failures are only logged, and the caller is not told whether the sheet opened.
            Diagnostics.e(e);
            com.zenrorio.lfm.Logger.printStackTrace(e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LimitedModeGate.isLimited()) {
            // The allowing-state-loss variant does not throw if the host's state has already been
            // saved.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (LimitedModeGate.isLimited()) {
            return super.onCreateDialog(savedInstanceState);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.SettingsBottomSheetStyle);
        // The design_bottom_sheet container can be looked up only after the dialog is shown, so
        // the sizing happens in this listener.
        dialog.setOnShowListener(d -> {
            try {
                FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (sheet == null) return;
                int targetHeight = (int) (getResources().getDisplayMetrics().heightPixels * SHEET_HEIGHT_RATIO);
                ViewGroup.LayoutParams lp = sheet.getLayoutParams();
                lp.height = targetHeight;
                sheet.setLayoutParams(lp);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                // With the peek height equal to the full height, the sheet opens straight at its
                // target size instead of stopping half-collapsed.
                behavior.setPeekHeight(targetHeight, false);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } catch (Exception ignored) {
                com.zenrorio.lfm.Logger.printStackTrace(ignored);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (LimitedModeGate.isLimited()) {
            // With a null view, Fragment skips onViewCreated, so none of the tab setup runs.
            return null;
        }
        View root = inflater.inflate(R.layout.eurasialawprotestantenvironmentalsupply, container, false);
        ThemeEngine.tintViewTree(root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = view.findViewById(R.id.outskirtstogetherhonourperfectedjavanais);
        if (title != null) {
            title.setText(StringResolver.get(view.getContext(), R.string.RichardKingsSpiceCilegon));
        }

        ViewPager2 pager = view.findViewById(R.id.gitathroughoutindigocommenced);
        TabLayout tabs = view.findViewById(R.id.jessicaparismillionsshrinevalmikis);
        // Without either view the sheet shows only its title.
        if (pager == null || tabs == null) return;

        // If the theme engine is not ready, the tab indicator keeps its style default.
        if (ThemeEngine.isReady()) {
            ThemeEngine.get().bindTabIndicator(tabs, ColorSlot.TAB_INDICATOR);
        }

        pager.setAdapter(new PagerAdapter(this));
        // The mediator asks for a label for each pager position, and attach needs the adapter
        // already set on the pager.
        new TabLayoutMediator(tabs, pager, (tab, position) -> {
            int labelId = position == TAB_CHANNELS
                    ? R.string.SmallholdersMusicComprise
                    : R.string.CensusDuringMeaningEncouraged;
            tab.setText(StringResolver.get(view.getContext(), labelId));
        }).attach();
        // The mediator keeps tab selection in step with the pager, so swiping between pages is
        // logged as well as tapping.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                Diagnostics.tap("Blocked",
                        tab.getPosition() == TAB_CHANNELS ? "tab/channels" : "tab/videos");
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
        try {
            Diagnostics.i("Blocked: opened channels="
                    + ContentFilterStore.getAllBlockedChannelNames(view.getContext()).size()
                    + " videos="
                    + ContentFilterStore.getAllHiddenVideoIds(view.getContext()).size());
        } catch (Exception ignored) {
            Diagnostics.i("Blocked: opened");
        }
    }

    static final class PagerAdapter extends FragmentStateAdapter {
        PagerAdapter(@NonNull Fragment fragment) { super(fragment); }
        @Override public int getItemCount() { return 2; }
        @NonNull @Override public Fragment createFragment(int position) {
            // A new fragment is built for each request, and FragmentStateAdapter restores its
            // saved state when it is recreated.
            return position == TAB_CHANNELS
                    ? new BlockedChannelsFragment()
                    : new BlockedVideosFragment();
        }
    }
}
