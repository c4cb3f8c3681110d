/*
 * Logs the result of sending auto-feedback for one tag: success at info level, failure at warning
 * level. Logging errors are swallowed, so neither callback ever throws.
 */
package com.zenrorio.lfm;

/**
 * Logs the outcome of an anomaly auto-feedback send for one tag.
 */
class AutoFeedbackListener implements FeedbackTask.FeedbackListener {
        final String tag;
        AutoFeedbackListener(String tag) { this.tag = tag; }

        @Override public void onFeedbackSent() {
            try { Diagnostics.i("SilveryKilometresSoughtMuchOnwards: auto-feedback sent tag=" + tag); }
            catch (Exception ignored) {}
        }

        @Override public void onFeedbackFail() {
            try { Diagnostics.w("SilveryKilometresSoughtMuchOnwards: auto-feedback FAILED tag=" + tag); }
            catch (Exception ignored) {}
        }
    }
