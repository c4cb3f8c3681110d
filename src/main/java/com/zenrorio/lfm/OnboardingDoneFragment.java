/*
 * Builds the final onboarding page: it sets the title, body and next-button label from string
 * resources, hides skip, and turns the shared view model's flags into a column of check-marked
 * text rows. Each row is appended to the body container passed in by the base class. Pressing next
 * asks the hosting OnboardingActivity to finish the flow.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * All-set confirmation page of the onboarding flow.
 *
 * Lists what was configured (granted permissions, restored library, etc.), then a Finish
 * button that closes the onboarding flow.
 */
public class OnboardingDoneFragment extends  OnboardingFragment {

    @Override
    protected void bindContent(LayoutInflater inflater, LinearLayout body) {
        Context ctx = getContext();
        setTitle(StringResolver.get(ctx, R.string.BaffinSpanningIiiInvasionAlong));
        setBody(StringResolver.get(ctx, R.string.YoshihiroNorthwesternEstimatedElementsBeing));
        setNextLabel(StringResolver.get(ctx, R.string.FieldsReturnedTaxationYear));
        // Skip is hidden here, so the next button is the only way off this page.
        setSkipVisible(false);

        List<String> checklist = new ArrayList<>();
        // Read once into a local so the null check and every flag read use the same object; when
        // it is null no rows are added and the page shows only title and body.
        OnboardingViewModel vm = viewModel;
        if (vm != null) {
            if (vm.notificationsGranted)
                checklist.add(StringResolver.get(ctx, R.string.GrassEffectiveFabianBaileyUrban));
            if (vm.audioGranted)
                checklist.add(StringResolver.get(ctx, R.string.GovernorshipBetterReceded));
            if (vm.videoGranted)
                checklist.add(StringResolver.get(ctx, R.string.BagianSeaEconomyeditThanks));
            // Only a SUCCESS outcome adds the restore row, and the format arguments are the track
            // count, then the playlist count.
            if (vm.restoreOutcome == OnboardingViewModel.RestoreOutcome.SUCCESS)
                checklist.add(String.format(StringResolver.get(ctx, R.string.ScriptureLegitimisedPestilenceBlambanganHindu),
                    vm.restoredTrackCount,
                    vm.restoredPlaylistCount));
            // This row is added whenever a view model exists, regardless of any flag.
            checklist.add(StringResolver.get(ctx, R.string.FendallSuhartoWonderopolisDenisovansLineages));
            if (vm.batteryWhitelisted)
                checklist.add(StringResolver.get(ctx, R.string.EcologyZawaSoegijantoAdvent));
            if (vm.autoStartHandled)
                checklist.add(StringResolver.get(ctx, R.string.DutchProvinsiModern));
        }

        for (String line : checklist) {
            TextView row = new TextView(ctx);
            // Each row is prefixed with a check mark (U+2713) and a space.
            row.setText("\u2713 " + line);
            row.setTextSize(15f);
            row.setTextColor(getResources().getColor(R.color.myPrimaryColor, ctx.getTheme()));
            // 8 dp of vertical padding on each side; at density 2.0 that is 16 px.
            row.setPadding(0, dpToPx(8), 0, dpToPx(8));
            body.addView(row);
        }
    }

    @Override
    protected void onNext() {
        // When the fragment is detached getActivity() returns null, the instanceof test fails and
        // nothing happens.
        if (getActivity() instanceof OnboardingActivity) {
            ((OnboardingActivity) getActivity()).finishOnboarding();
        }
    }

    private int dpToPx(int dp) {
        // The cast truncates: 8 dp at density 1.5 gives 12 px, while at density 1.33 it gives
        // 10.64, which becomes 10.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected String pageKey() {
        // Fixed key this page reports to the base class.
        return "done";
    }
}
