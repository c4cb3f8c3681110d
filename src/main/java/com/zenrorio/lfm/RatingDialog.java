package com.zenrorio.lfm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * "Enjoying the app?" rating dialog.
 *
 * <p>Flow:
 *
 * <ol>
 *   <li>Every call to {@link #show()} counts one session.</li>
 *   <li>On reaching the session target (see {@link Builder#session(int)}), the star-prompt dialog is shown.</li>
 *   <li>If the user taps a rating ≥ {@link Builder#threshold(int)} (default 4), the
 *       prompt is disabled &amp; the Play Store is opened.</li>
 *   <li>If the user taps a lower rating, the prompt swaps to a feedback form.</li>
 *   <li>Submitting the form calls the {@link OnFeedbackSubmitListener} callback
 *       with the feedback text and stops future prompts.</li>
 *   <li>Negative button: marks "never again".</li>
 *   <li>Positive button: resets the session counter so the prompt runs again
 *       after {@code sessionTarget} more sessions.</li>
 * </ol>
 *
 * <p>State is persisted in {@link SharedPreferences}.
 *
 * <pre>
 * new RatingDialog.Builder(this)
 *     .threshold(4)
 *     .session(5)
 *     .title("Enjoying the app?")
 *     .positiveButtonText("Later")
 *     .negativeButtonText("Never ask again")
 *     .onFeedbackSubmit(feedback -&gt; handleFeedback(feedback))
 *     .build()
 *     .show();
 * </pre>
 */
public class RatingDialog {

    /** Listener for the low-rating feedback path. */
    public interface OnFeedbackSubmitListener {
        void onSubmit(@NonNull String feedback);
    }

    /**
     * All prompt state lives in this one private preferences file, so every RatingDialog in the
     * app shares the same counter and the same "never" flag.
     */
    private static final String PREF_NAME = "rating_dialog_prefs";
    private static final String KEY_NEVER = "never_show";
    private static final String KEY_SESSION_COUNT = "session_count";

    private final Activity activity;
    private final int threshold;
    private final int sessionTarget;
    private final String title;
    private final String negativeText;
    private final String positiveText;
    private final String formTitle;
    private final String formHint;
    private final String formSubmitText;
    private final String formCancelText;
    private final OnFeedbackSubmitListener feedbackListener;

    private AlertDialog dialog;

    private RatingDialog(Builder builder) {
        this.activity = builder.activity;
        this.threshold = builder.threshold;
        this.sessionTarget = builder.sessionTarget;
        this.title = builder.title;
        this.negativeText = builder.negativeText;
        this.positiveText = builder.positiveText;
        this.formTitle = builder.formTitle;
        this.formHint = builder.formHint;
        this.formSubmitText = builder.formSubmitText;
        this.formCancelText = builder.formCancelText;
        this.feedbackListener = builder.feedbackListener;
    }

    /** Marks the dialog as "do not ask again" in preferences. */
    private void markNever(@NonNull SharedPreferences prefs) {
        prefs.edit().putBoolean(KEY_NEVER, true).apply();
    }

    /** Opens the Play Store for this app (or a browser if the store is missing). */
    private void openPlayStore() {
        // The store scheme is tried first. The web URL is used only when no app handles it. If
        // both fail, the error is logged and nothing reaches the user.
        final String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                Diagnostics.w("Rating: no store and no browser " + e.getClass().getSimpleName());
                Logger.printStackTrace(e);
            }
        }
    }

    /** Dismisses the active dialog (safe if already dismissed). */
    public void dismiss() {
        // Only the dialog from the latest show() is tracked, because each show() replaces the
        // field.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts one session per call. Once the count reaches sessionTarget, every later call shows
     * the prompt again until "never" is set or "later" resets the count. With the default target
     * of 5, the fifth call is the first to show it. A target of 1 or less shows it on the first
     * call.
     */
    public void show() {
        SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The "never" check comes before the increment, so the counter stops growing once the
        // prompt is disabled.
        if (prefs.getBoolean(KEY_NEVER, false)) return;
        int sessions = prefs.getInt(KEY_SESSION_COUNT, 0) + 1;
        // The session is counted even when the dialog is not shown later because the activity is
        // finishing.
        prefs.edit().putInt(KEY_SESSION_COUNT, sessions).apply();
        if (sessions < sessionTarget) return;

        View content = activity.getLayoutInflater().inflate(R.layout.portcitiesdemographicseditsugarcaneglennofficials, null);
        // Tint the inflated views to match the active theme
        ThemeEngine.tintViewTree(content);
        ((TextView) content.findViewById(R.id.southwesternofficialhoweverwetter)).setText(title);
        RatingBar ratingBar = content.findViewById(R.id.bridgesbiroislands);

        View feedbackContainer = content.findViewById(R.id.sapudireferenceseditwikisourcejiasqmi);
        View mainContainer = content.findViewById(R.id.corelinkseditajirecognises);
        TextView feedbackTitle = content.findViewById(R.id.peripluspriesthoodforcedoff);
        EditText feedbackInput = content.findViewById(R.id.plantationkozohefner);
        TextView submitButton = content.findViewById(R.id.coordinatedfrostkangeanesemostly);
        TextView feedbackCancelButton = content.findViewById(R.id.ecologygohgrewtiesbackbone);

        feedbackTitle.setText(formTitle);
        feedbackInput.setHint(formHint);
        submitButton.setText(formSubmitText);
        feedbackCancelButton.setText(formCancelText);

        TextView negativeBtn = content.findViewById(R.id.mosquehenryreportedimmigrating);
        TextView positiveBtn = content.findViewById(R.id.sapiacceptancespurredstory);
        negativeBtn.setText(negativeText);
        positiveBtn.setText(positiveText);

        // Because the dialog is cancelable, back or an outside tap closes it without saving
        // anything. The count stays at or above the target, so the next show() prompts again.
        dialog = new AlertDialog.Builder(activity).setView(content).setCancelable(true).create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout supply the dialog's own
            // background.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Rating change callback runs for every user rating, not only threshold+
        ratingBar.setOnRatingBarChangeListener((rb, rating, fromUser) -> {
            // Ignores programmatic changes such as setRating(0) from the form's cancel button,
            // which would otherwise run this branch again.
            if (!fromUser) return;
            // Half stars are cut off, so 3.5 counts as 3.
            int stars = (int) rating;
            Diagnostics.tap("Rating", "stars/" + stars);
            // The threshold is tested before the zero check, so a threshold of 0 or less would
            // send even a cleared rating to the store.
            if (stars >= threshold) {
                // High rating — go straight to the store
                markNever(prefs);
                dismiss();
                openPlayStore();
            } else if (stars > 0) {
                // Low rating — swap in the feedback form
                mainContainer.setVisibility(View.GONE);
                feedbackContainer.setVisibility(View.VISIBLE);
            }
        });

        // Feedback submit
        submitButton.setOnClickListener(v -> {
            Diagnostics.tap("Rating", "feedback-submit");
            // Whitespace-only input is trimmed to empty and rejected, so the listener never
            // receives blank feedback.
            String feedback = feedbackInput.getText() != null ? feedbackInput.getText().toString().trim() : "";
            if (feedback.isEmpty()) {
                feedbackInput.setError(StringResolver.get(activity, R.string.RuleMajorBats));
                return;
            }
            // The prompt is disabled before the callback runs. The listener is optional, and
            // without one the text is dropped.
            markNever(prefs);
            if (feedbackListener != null) feedbackListener.onSubmit(feedback);
            dismiss();
        });

        // Feedback cancel — go back to the star view, reset rating
        feedbackCancelButton.setOnClickListener(v -> {
            Diagnostics.tap("Rating", "feedback-cancel");
            feedbackContainer.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
            ratingBar.setRating(0);
        });

        negativeBtn.setOnClickListener(v -> {
            Diagnostics.tap("Rating", "never");
            markNever(prefs);
            dismiss();
        });
        positiveBtn.setOnClickListener(v -> {
            Diagnostics.tap("Rating", "later");
            // A count of 0 makes the prompt return after sessionTarget more show() calls.
            prefs.edit().putInt(KEY_SESSION_COUNT, 0).apply();
            dismiss();
        });

        // Showing a dialog whose activity is finishing or destroyed fails, so in that case the
        // prompt is silently skipped.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    /** Fluent builder for the rating dialog. */
    public static class Builder {
        private final Activity activity;
        /**
         * Defaults: threshold 4 and a session target of 5. Text fields start empty until they are
         * set.
         */
        private int threshold = 4;
        private int sessionTarget = 5;
        private String title = "";
        private String negativeText = "";
        private String positiveText = "";
        private String formTitle = "";
        private String formHint = "";
        private String formSubmitText = "";
        private String formCancelText = "";
        private OnFeedbackSubmitListener feedbackListener;

        public Builder(@NonNull Activity activity) {
            this.activity = activity;
        }

        @NonNull
        public Builder threshold(int value) {
            this.threshold = value;
            return this;
        }

        @NonNull
        public Builder session(int sessions) {
            this.sessionTarget = sessions;
            return this;
        }

        @NonNull
        public Builder title(@NonNull String t) {
            this.title = t;
            return this;
        }

        @NonNull
        public Builder negativeButtonText(@NonNull String t) {
            this.negativeText = t;
            return this;
        }

        @NonNull
        public Builder positiveButtonText(@NonNull String t) {
            this.positiveText = t;
            return this;
        }

        /** Heading shown on the feedback form for low ratings. */
        @NonNull
        public Builder formTitle(@NonNull String t) {
            this.formTitle = t;
            return this;
        }

        /** Hint shown in the feedback input field. */
        @NonNull
        public Builder formHint(@NonNull String t) {
            this.formHint = t;
            return this;
        }

        /** Submit button text of the feedback form. */
        @NonNull
        public Builder formSubmitText(@NonNull String t) {
            this.formSubmitText = t;
            return this;
        }

        /** Cancel button text on the feedback form (returns to stars). */
        @NonNull
        public Builder formCancelText(@NonNull String t) {
            this.formCancelText = t;
            return this;
        }

        @NonNull
        public Builder onFeedbackSubmit(@Nullable OnFeedbackSubmitListener listener) {
            this.feedbackListener = listener;
            return this;
        }

        @NonNull
        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
