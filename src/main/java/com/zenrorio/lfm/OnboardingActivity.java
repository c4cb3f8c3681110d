/*
 * Shows the onboarding pages one at a time in a single container, in the order of the pages array,
 * and records completion when the last page advances or a page cannot be created. Only the current
 * index is kept across recreation through the saved state.
 */
package com.zenrorio.lfm;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the onboarding pages one after another. Next or skip on a page moves to the following
 * one; the last page finishes onboarding, which records it in OnboardingFlag.
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * Page classes in display order; each must extend OnboardingFragment and have an accessible
     * no-argument constructor, or show() ends onboarding.
     */
    private final Class<?>[] pages = { OnboardingDoneFragment.class };
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id lets the fragment transaction place pages into this view, which is built in code.
        container.setId(R.id.onboarding_container);
        setContentView(container);
        // Only a fresh start shows the first page; after recreation just the index is restored.
        if (savedInstanceState == null) {
            show(0);
        } else {
            current = savedInstanceState.getInt("page", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", current);
    }

    void advanceFrom(OnboardingFragment page) {
        // The page argument is not used. With the single page, 0 + 1 < 1 is false, so advancing
        // finishes onboarding.
        if (current + 1 < pages.length) {
            show(current + 1);
        } else {
            finishOnboarding();
        }
    }

    void finishOnboarding() {
        OnboardingFlag.markDone(this);
        finish();
    }

    private void show(int index) {
        try {
            current = index;
            OnboardingFragment page = (OnboardingFragment) pages[index].getDeclaredConstructor().newInstance();
            // applyStep runs once the commit is done, with a 1-based step: index 0 of one page
            // gives step 1 of 1.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.onboarding_container, page)
                    .runOnCommit(() -> page.applyStep(index + 1, pages.length))
                    .commit();
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // A page that cannot be created ends onboarding, and it is still marked done.
            finishOnboarding();
        }
    }
}
