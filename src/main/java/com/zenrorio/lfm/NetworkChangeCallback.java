package com.zenrorio.lfm;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

  private final QueueSheet panel;

  NetworkChangeCallback(QueueSheet panel) {
    this.panel = panel;
  }

  private void changed() {
    panel.main.post(
        () -> {
          if (panel.closed) {
            return;
          }

          boolean wifi = NetworkStatus.isWifi(panel.activity);

          if (panel.observedWifi == null || panel.observedWifi != wifi) {
            panel.observedWifi = wifi;

            if (panel.queueRendered) {
              panel.main.removeCallbacks(panel.pendingQueueRefresh);
              panel.main.postDelayed(panel.pendingQueueRefresh, 120);
            }
          }
        });
  }

  @Override
  public void onAvailable(@NonNull Network ignored) {
    changed();
  }

  @Override
  public void onLost(@NonNull Network ignored) {
    changed();
  }

  @Override
  public void onCapabilitiesChanged(
      @NonNull Network ignored, @NonNull NetworkCapabilities capabilities) {

    changed();
  }
}
