/*
 * Feeds a RecyclerView exactly one banner row for RemoteTracksFragment. Binding fills the row's
 * texts, sets a switch to the inverse of the page's classicMode, and wires two actions. Toggling
 * the switch stores the choice in default shared preferences and posts a NewLookChangedEvent on
 * the default EventBus. The close view stores a dismissed flag, asks the page to remove the
 * banner, then shows a one-button notice dialog. Binding and both handlers each catch and log
 * their own exceptions.
 */
package com.zenrorio.lfm;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The owning page. Every string, preference and dialog lookup goes through its context(), and
     * its classicMode and removeBanner() are read or called at bind and click time, not at
     * construction.
     */
    final RemoteTracksFragment page;

    BannerAdapter(RemoteTracksFragment page) {
        this.page = page;
    }

    @Override
    public int getItemCount() {
        // The count is always one, so the position passed to onBindViewHolder is always 0 and is
        // never read.
        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is a single view type; the adapter passes itself so the holder keeps a link back
        // to it.
        return new BannerViewHolder(
                this,
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.tenggerrhacophoruspurnamawestward, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A missing view id or a failing string lookup is logged and leaves the row partly bound
        // rather than crashing the list.
        try {
            TextView message = holder.itemView.findViewById(R.id.provincesindiesstatistikirelandbritish);
            SwitchCompat newLook = holder.itemView.findViewById(R.id.frogsworksniddesautamajalan);
            View close = holder.itemView.findViewById(R.id.iwanoindiangorontalowithincreated);

            message.setText(StringResolver.get(page.context(), R.string.SailendraInfluencesLineagesLiveMagic));
            close.setContentDescription(StringResolver.get(page.context(), R.string.MasafumiWashingtonPlains));

            // Removing the listener first stops the setChecked call below from firing the old
            // listener on a rebind, which would write the preference and post an event for a
            // change the user never made.
            newLook.setOnCheckedChangeListener(null);
            // The switch stands for the new look, so it is on exactly when classicMode is false.
            newLook.setChecked(!page.classicMode);
            newLook.setOnCheckedChangeListener((button, isChecked) -> {
                try {
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a subscriber that reads this key after the event already sees
                    // the new value.
                    PreferenceManager.getDefaultSharedPreferences(page.context())
                            .edit()
                            .putBoolean(StringResolver.get(page.context(), R.string.LandDistantThemselvesJarrah), isChecked)
                            .apply();
                    EventBus.getDefault().post(new Events.NewLookChangedEvent(isChecked));
                    Diagnostics.d("RemoteTracks: banner switch, newLook=" + isChecked);
                } catch (Exception ignore) {
                    Logger.printStackTrace(ignore);
                }
            });

            close.setOnClickListener(view -> {
                Diagnostics.tap("RemoteTracks", "banner-close");
                try {
                    // The dismissal is persisted right away; the dialog only informs the user.
                    PreferenceManager.getDefaultSharedPreferences(page.context())
                            .edit()
                            .putBoolean(StringResolver.get(page.context(), R.string.WikivoyageWithUnlikeGeographyiabadius), true)
                            .apply();
                    // The banner is removed before the dialog is built, so it is gone even if
                    // building or showing the dialog throws.
                    page.removeBanner();
                    View dialogView = LayoutInflater.from(page.context()).inflate(R.layout.quininemastershainanprincetonnation, null);
                    ThemeEngine.tintViewTree(dialogView);
                    TextView title = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
                    TextView dialogMessage = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
                    title.setText(StringResolver.get(page.context(), R.string.AmboneseCastEllesmerePeralihan));
                    dialogMessage.setText(StringResolver.get(page.context(), R.string.ConstitutingDidWeaponsSustain));
                    AlertDialog dialog = new AlertDialog.Builder(page.context())
                            .setView(dialogView)
                            .create();
                    // The custom background is applied only when the dialog has a window.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
                    }
                    // Hides one view of the dialog layout, leaving the OK button, which only
                    // dismisses, as the single action.
                    dialogView.findViewById(R.id.kudusjapanjawemountainousgerontology).setVisibility(View.GONE);
                    ((Button) dialogView.findViewById(R.id.afterdespitecan)).setText(StringResolver.get(page.context(), android.R.string.ok));
                    dialogView.findViewById(R.id.afterdespitecan).setOnClickListener(view1 -> {
                        Diagnostics.tap("RemoteTracks", "banner-dismissed-ok");
                        dialog.dismiss();
                    });
                    // Shown through WindowGuard.safeShow instead of dialog.show(); the saved flag
                    // and the banner removal above have already taken effect either way.
                    WindowGuard.safeShow(dialog);
                    Diagnostics.d("RemoteTracks: banner dismissed");
                } catch (Exception ignore) {
                    Logger.printStackTrace(ignore);
                }
            });
        } catch (Exception ignore) {
            Logger.printStackTrace(ignore);
        }
    }
}
