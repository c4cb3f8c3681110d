/*
 * Holds a playlist picker row; the adapter finds its text view at bind time.
 */
package com.zenrorio.lfm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class PlaylistPickerViewHolder extends RecyclerView.ViewHolder {
    PlaylistPickerViewHolder(View itemView) {
        super(itemView);
    }
}
