/*
 * An abstract onboarding page that inflates a shared layout holding a step label, title, body,
 * content slot, skip link and next button; subclasses fill the slot in bindContent and set texts
 * through the protected setters. Skip runs onSkip and then advance, while next runs only onNext,
 * which advances by default. Advancing hands control to the host OnboardingActivity through
 * advanceFrom. showAcknowledgmentDialog gates a step behind a checkbox dialog and runs its
 * callback on continue or when the dialog cannot be built. Between onStart and onStop the page is
 * registered with EventBus and retints its view tree on theme changes while the view exists.
 */
package com.zenrorio.lfm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class OnboardingFragment extends Fragment {

    private TextView stepLabel;
    private TextView titleView;
    private TextView bodyView;
    private LinearLayout contentSlot;
    private TextView skipView;
    private Button nextButton;

    protected OnboardingViewModel viewModel;
    private View rootRef;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View root = inflater.inflate(R.layout.statistikreachedheavilylegendsnone, container, false);
        stepLabel = root.findViewById(R.id.putajismithglobally);
        titleView = root.findViewById(R.id.bijdragenpossiblytrianaislamic);
        bodyView = root.findViewById(R.id.connectedbookfifteenthpositioninc);
        contentSlot = root.findViewById(R.id.irfanartpleistocene);
        skipView = root.findViewById(R.id.speciesthansailendra);
        nextButton = root.findViewById(R.id.armysurplusesbuddhisticujung);

        // The ViewModel is scoped to the activity, so every page of the same activity shares one
        // instance; it stays null when there is no activity, so subclasses must check it.
        if (getActivity() != null) {
            viewModel = new ViewModelProvider(getActivity()).get(OnboardingViewModel.class);
        }

        // Runs after the views are looked up, so setTitle, setBody and the other setters already
        // work inside bindContent.
        bindContent(inflater, contentSlot);

        skipView.setText(StringResolver.get(getContext(), R.string.StoneOriginallyCrucial));
        // The skip hook runs before advance, so a subclass's skip side effects happen while the
        // page is still current; a failing log call never blocks navigation.
        skipView.setOnClickListener(v -> {
            try {
                Diagnostics.d("Onboarding: page=" + pageKey() + " action=skip");
            } catch (Exception ignored) {
            }
            onSkip();
            advance();
        });
        // Only onNext is called here, so an override that does not call advance keeps the user on
        // the page, for example until an acknowledgment callback fires.
        nextButton.setOnClickListener(v -> {
            try {
                Diagnostics.d("Onboarding: page=" + pageKey() + " action=next");
            } catch (Exception ignored) {
            }
            onNext();
        });

        // A theme binding failure is logged and view creation carries on untinted.
        if (ThemeEngine.isReady()) try {
            ThemeEngine.get().bind(nextButton,
                    ColorSlot.PRIMARY, TintTarget.TINT);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // Kept so onThemeChanged can retint the tree later.
        rootRef = root;
        ThemeEngine.tintViewTree(root);
        return root;
    }

    protected abstract void bindContent(LayoutInflater inflater, LinearLayout slot);

    /**
     * Key identifying this page in logs.
     *
     * @return The page key.
     */
    protected abstract String pageKey();

    /**
     * Does nothing when the fragment is detached or hosted by another activity, because a null
     * activity fails the instanceof test.
     */
    protected final void advance() {
        if (getActivity() instanceof OnboardingActivity) {
            ((OnboardingActivity) getActivity()).advanceFrom(this);
        }
    }

    protected void onNext() {
        advance();
    }

    protected void onSkip() {
    }

    /**
     * Calls made before onCreateView has found the views are ignored.
     */
    protected final void setTitle(String text) {
        if (titleView != null) titleView.setText(text);
    }

    protected final void setBody(String text) {
        if (bodyView != null) bodyView.setText(text);
    }

    protected final void setNextLabel(String text) {
        if (nextButton != null) nextButton.setText(text);
    }

    /**
     * INVISIBLE rather than GONE keeps the link's space, so the button row does not shift.
     */
    protected final void setSkipVisible(boolean visible) {
        if (skipView != null) skipView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void applyStep(int pageIndex, int total) {
        if (stepLabel != null) {
            String pattern = StringResolver.get(getContext(), R.string.HumidCourtPaleoanthropologyMahaniddesa);
            // pageIndex and total are passed as the pattern's first and second format arguments.
            stepLabel.setText(String.format(pattern, pageIndex, total));
        }
    }

    /**
     * Shows the warning dialog that must be acknowledged before continuing.
     * Without a context the callback runs right away.
     *
     * @param titleRes Resource title of the dialog.
     * @param bodyRes Resource message of the dialog.
     * @param continueRes Resource of the acknowledgment text.
     * @param onAcknowledged Run after the user continues.
     */
    protected final void showAcknowledgmentDialog(int titleRes, int bodyRes, int continueRes,
                                                  @Nullable Runnable onAcknowledged) {
        // With no context the callback runs at once, so the step is never blocked by a missing
        // dialog.
        Context ctx = getContext();
        if (ctx == null) {
            if (onAcknowledged != null) {
                onAcknowledged.run();
            }
            return;
        }
        showAcknowledgmentDialog(titleRes,
                StringResolver.get(ctx, bodyRes), continueRes, onAcknowledged);
    }

    // Variant taking the body as text, e.g. a styled CharSequence.
    protected final void showAcknowledgmentDialog(int titleRes, CharSequence bodyCs,
                                                  int continueRes, @Nullable Runnable onAcknowledged) {
        try {
            Context ctx = getContext();
            // This overload returns without running onAcknowledged when there is no context.
            if (ctx == null) return;
            // Inflated without a parent because the AlertDialog supplies the container.
            View content = LayoutInflater.from(ctx)
                    .inflate(R.layout.beliefberlakusharpextendedpustaka, null);
            ((TextView) content.findViewById(R.id.incorporatingcorehighestgeologicspain))
                    .setText(StringResolver.get(ctx, titleRes));
            ((TextView) content.findViewById(R.id.clarendonproficiencythousandeconomyeditwarsito))
                    .setText(bodyCs);
            ((TextView) content.findViewById(R.id.mataramgainedtopographyarabianpeninsulas))
                    .setText(StringResolver.get(ctx, continueRes));
            AppCompatCheckBox understand = content
                    .findViewById(R.id.renaudcontrolarchipelagosjagatkarta);
            Button cancel = content.findViewById(R.id.ingiccoempirespoliticallynowneeded);
            Button proceed = content.findViewById(R.id.estuaryalasbetawi);

            cancel.setText(StringResolver.get(ctx, R.string.EmbassiesWouldDecoratedGrewHawaii));
            proceed.setText(StringResolver.get(ctx, R.string.SpainForegoingKozoHighAndrew));
            proceed.setEnabled(false); // The next button must be disabled until the checkbox is checked
            // Half alpha marks the disabled state; the checkbox listener restores full alpha.
            proceed.setAlpha(0.5f);

            // Theme the continue button.
            if (ThemeEngine.isReady()) {
                try {
                    ThemeEngine.get().bind(proceed,
                            ColorSlot.PRIMARY, TintTarget.TINT);
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }

            // The dialog has no built-in buttons; it closes only through cancel, continue or the
            // system's own dismissal.
            AlertDialog dlg = new AlertDialog.Builder(ctx).setView(content).create();
            Window window = dlg.getWindow();
            if (window != null) {
                // Set the background.
                window.setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }
            // Keeps the continue button in step with the checkbox: checked gives enabled and alpha
            // 1.0, unchecked gives disabled and alpha 0.5.
            understand.setOnCheckedChangeListener((btn, on) -> {
                proceed.setEnabled(on);
                proceed.setAlpha(on ? 1.0f : 0.5f);
            });
            // Cancel only dismisses, so the callback never runs and the page stays where it is.
            cancel.setOnClickListener(v -> dlg.dismiss());
            // The tap is logged under the page key, then the dialog is dismissed before the
            // callback runs.
            proceed.setOnClickListener(v -> {
                try {
                    Diagnostics.tap("Onboarding",
                            pageKey() + "/warning-continue");
                } catch (Exception ignored) {
                }
                dlg.dismiss();
                if (onAcknowledged != null) {
                    onAcknowledged.run();
                }
            });
            ThemeEngine.tintViewTree(content);
            dlg.show();
        } catch (Exception e) {
            // If the dialog cannot be shown, the user still proceeds.
            try {
                // If building this message throws, the catch below logs a fixed message instead.
                String exMsg = "Onboarding: warning dialog failed - " + e.getMessage();
                Diagnostics.w(exMsg);
            } catch (Exception ignored) {
                Diagnostics.w(
                        "Onboarding: warning dialog failed");
            }
            Logger.printStackTrace(e);
            // A failure to show the dialog is treated as acknowledgment, so the flow continues.
            if (onAcknowledged != null) {
                onAcknowledged.run();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The isRegistered check is needed because EventBus throws when the same subscriber
            // registers twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * MAIN delivery means the retint touches views only on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    // Repaint on theme change.
    public void onThemeChanged(Events.ThemeChanged e) {
        // Null once the view is destroyed, so late events do nothing.
        if (rootRef != null) {
            ThemeEngine.tintViewTree(rootRef);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the old view tree be collected while the fragment instance
        // lives on.
        rootRef = null;
    }
}
