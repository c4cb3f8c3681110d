/*
 * Full-screen activity that shows a last-page ad from the agent held in AdState.lastPageAgent when
 * the activity object is created. It fills a headline, text, a main image and an icon from the
 * agent's content. It reports shown, clicked, completed and closed events to that agent, or
 * failed-to-show if setup throws. Close-button and back requests take effect only once secondsLeft
 * is below 1; it starts at 5, and a task is scheduled one second after creation. The closed flag
 * makes dismiss and onDestroy send completed and closed at most once between them.
 */
package com.cleversolutions.internal.lastpagead;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.cleversolutions.ads.LastPageAdContent;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.cleversolutions.basement.CancellableTask;
import com.cleversolutions.basement.TaskScheduler;
import com.cleversolutions.internal.ImageLoader;
import com.cleversolutions.internal.services.ServiceLocator;

import java.lang.ref.WeakReference;

import state.AdState;
import text.TextUtil;

public final class LastPageActivity extends Activity implements View.OnClickListener {

    /**
     * Read once at construction; set to null after a close or a failed show so no further events
     * reach the agent.
     */
    public LastPageAdAgent adAgent = AdState.lastPageAgent;
    public CancellableTask timer;

    /**
     * Stays empty if setup ends early, and then a call-to-action click only logs a warning.
     */
    public String destinationUrl = "";
    public int secondsLeft = 5;
    public boolean closed;

    public Button closeButton;
    public ImageView mainImageView;
    public ImageView iconImageView;

    /**
     * Reports completed before closed; finish() later leads to onDestroy, which finds closed
     * already set and reports nothing again.
     */
    public final void dismiss() {
        if (!this.closed) {
            this.closed = true;
            CancellableTask tmp = this.timer;
            if (tmp != null) {
                tmp.cancel();
            }

            MediationAgent tmp2 = this.adAgent;
            if (tmp2 != null) {
                tmp2.onAdCompleted();
            }

            tmp2 = this.adAgent;
            if (tmp2 != null) {
                tmp2.onAdClosed();
            }

            this.adAgent = null;
            this.finish();
        }

    }

    public final void loadImages(LastPageAdContent content) {
        try {
            this.mainImageView = this.findViewById(2131362028);
            this.iconImageView = this.findViewById(2131362026);
            // Empty URLs skip loading, and missing image views are tolerated; any failure is
            // logged rather than thrown, so onCreate continues.
            if (content.getImageURL().length() > 0 && this.mainImageView != null) {
                Uri uri = Uri.parse(content.getImageURL());
                ImageLoader.load(this.mainImageView, uri);
            }

            if (content.getIconURL().length() > 0 && this.iconImageView != null) {
                Uri uri = Uri.parse(content.getIconURL());
                ImageLoader.load(this.iconImageView, uri);
            }
        } catch (Throwable e) {
            com.vungle.warren.utility.d_2.o0(e, TextUtil.concat("Picasso load failed", ": "), "CAS", e);
        }

    }

    public final void closeIfCountdownDone() {
        // Gate shared by the close button and back: with secondsLeft at 1 or more the request is
        // ignored.
        if (this.secondsLeft < 1) {
            this.dismiss();
        }

    }

    @MainThread
    public final void updateCountdownText() {
        // Example: with 5 seconds left the button reads "5 | " followed by the label; at 0 or
        // below only the label shows.
        if (this.secondsLeft < 1) {
            Button button = this.closeButton;
            if (button != null) {
                button.setText(this.getResources().getText(2131952691));
            }
        } else {
            Button button = this.closeButton;
            if (button != null) {
                button.setText(this.secondsLeft + " | " + this.getResources().getText(2131952691));
            }
        }

    }

    public final void hideSystemBars() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(this.getWindow(), this.getWindow().getDecorView());
        if (controller != null) {
            // Hidden bars reappear briefly when the user swipes from an edge.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }

        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
            // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, letting the window extend into a
            // display cutout on the short edges.
            attrs.layoutInDisplayCutoutMode = 1;
            this.getWindow().setAttributes(attrs);
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(2131558462);
            this.hideSystemBars();
            this.closeButton = this.findViewById(2131362023);
            if (this.closeButton != null) {
                this.closeButton.setOnClickListener(this);
            }

            LastPageAdAgent currentAgent = this.adAgent;
            LastPageAdContent content = null;
            if (currentAgent != null) {
                content = currentAgent.content;
            }

            // Without an agent or content there is nothing to show, so the activity finishes
            // without reporting a failure.
            if (content == null) {
                this.finish();
                return;
            }

            this.destinationUrl = content.getDestinationURL();
            Button ctaButton = this.findViewById(2131362024);
            if (ctaButton != null) {
                ctaButton.setOnClickListener(this);
            }

            TextView textView = this.findViewById(2131362025);
            if (textView != null) {
                textView.setText(content.getHeadline());
            }

            textView = this.findViewById(2131362021);
            if (textView != null) {
                textView.setText(content.getAdText());
            }

            MediationAgent agent = this.adAgent;
            if (agent != null) {
                // Shown is reported after the text views are filled and before image loading
                // starts.
                agent.onAdShown();
            }

            this.loadImages(content);
            WeakReference weakActivity = new WeakReference(this);
            // The task gets the activity only through a weak reference; timer keeps the handle so
            // dismiss and onDestroy can cancel it.
            this.timer = TaskScheduler.INSTANCE.schedule(1000L, new CountdownTask(weakActivity));
            try {
                // Has its own try so a failed text update is logged without aborting setup.
                this.updateCountdownText();
            } catch (Throwable t1) {
                com.vungle.warren.utility.d_2.o0(t1, TextUtil.concat("Update timer failed", ": "), "CAS", t1);
            }

            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 on, a back callback is registered at priority 0, the default
                // priority.
                this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new BackCallback(this));
            }
        } catch (Throwable t2) {
            // A setup failure reports failed-to-show; clearing adAgent before finish keeps
            // onDestroy from also reporting completed and closed.
            com.vungle.warren.utility.d_2.o0(t2, TextUtil.concat("Last Page Ad Activity create failed", ": "), "CAS", t2);
            MediationAgent agent = this.adAgent;
            if (agent != null) {
                agent.onAdFailedToShow("Last Page agent lost");
            }

            this.adAgent = null;
            this.finish();
        }

    }

    @Override
    public final void onBackPressed() {
        // Below API 33, back closes only after the countdown; on later versions this override does
        // nothing.
        if (Build.VERSION.SDK_INT < 33) {
            this.closeIfCountdownDone();
        }
    }

    @Override
    public final void onClick(View view) {
        // A null view maps to -1, so it takes the call-to-action path like any view other than the
        // close button.
        int viewId = view != null ? view.getId() : -1;
        if (viewId == 2131362023) {
            this.closeIfCountdownDone();
        } else if (this.destinationUrl.length() == 0) {
            Log.w("CAS", "Last page Ad Click ad URL is empty");
        } else {
            try {
                MediationAgent agent = this.adAgent;
                if (agent != null) {
                    // The click is reported before the URL is opened, so it counts even if
                    // starting the activity then fails.
                    agent.onAdClicked();
                }

                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.destinationUrl));
                this.startActivity(intent, (Bundle) null);
            } catch (Throwable t) {
                com.vungle.warren.utility.d_2.o0(t, TextUtil.concat("Open url", ": "), "CAS", t);
            }
        }

    }

    @Override
    public final void onDestroy() {
        // Same close reporting as dismiss but without finish(), for destruction that did not pass
        // through dismiss.
        if (!this.closed) {
            this.closed = true;
            CancellableTask tmp = this.timer;
            if (tmp != null) {
                tmp.cancel();
            }

            MediationAgent tmp2 = this.adAgent;
            if (tmp2 != null) {
                tmp2.onAdCompleted();
            }

            tmp2 = this.adAgent;
            if (tmp2 != null) {
                tmp2.onAdClosed();
            }

            this.adAgent = null;
        }

        // Cancels any pending image requests for the views found in loadImages.
        ImageView imageView = this.mainImageView;
        if (imageView != null) {
            ServiceLocator.INSTANCE.getPicasso().cancelRequest(imageView);
        }

        imageView = this.iconImageView;
        if (imageView != null) {
            ServiceLocator.INSTANCE.getPicasso().cancelRequest(imageView);
        }

        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again each time the window regains focus, without reapplying the
        // cutout mode.
        if (hasFocus) {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(this.getWindow(), this.getWindow().getDecorView());
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        }

    }
}
