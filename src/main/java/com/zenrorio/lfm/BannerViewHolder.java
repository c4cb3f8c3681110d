/*
 * A plain view holder for the single banner row that keeps a reference to the BannerAdapter that
 * created it.
 */
package com.zenrorio.lfm;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class BannerViewHolder extends RecyclerView.ViewHolder {
    final BannerAdapter adapter;

    BannerViewHolder(@NonNull BannerAdapter adapter, @NonNull View itemView) {
        super(itemView);
        this.adapter = adapter;
    }
}
