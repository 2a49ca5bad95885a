/*
 * Dispatches clicks on a playlist sheet row to one of three SheetAdapter handlers, passing each
 * the flag, sheet and playlist item captured at construction together with the clicked view.
 */
package com.melneto.mstojs2.ui;

import android.view.View;

import com.melneto.mstojs2.audio.PlaylistManager;

public final class SheetClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Handed unchanged to whichever handler runs; this class never reads it for its own decisions.
     */
    public final boolean enabled;
    public final PlaylistSheet sheet;
    public final PlaylistManager.PlaylistItem item;

    public SheetClickListener(boolean bl, PlaylistSheet playlistSheet, PlaylistManager.PlaylistItem playlistItem, int n) {
        this.kind = n;
        this.enabled = bl;
        this.sheet = playlistSheet;
        this.item = playlistItem;
    }

    @Override
    public final void onClick(View view) {
        int n = this.kind;
        PlaylistManager.PlaylistItem playlistItem = this.item;
        PlaylistSheet playlistSheet = this.sheet;
        boolean bl = this.enabled;
        // Kind 0 selects the edit handler and 1 the save handler; any other value, negatives
        // included, falls through to playing the item.
        switch (n) {
            case 0: {
                PlaylistSheet.SheetAdapter.onEditClick(bl, playlistSheet, playlistItem, view);
                return;
            }
            case 1: {
                PlaylistSheet.SheetAdapter.onSaveClick(bl, playlistSheet, playlistItem, view);
                return;
            }
        }
        PlaylistSheet.SheetAdapter.onPlayItemClick(bl, playlistSheet, playlistItem, view);
    }
}
