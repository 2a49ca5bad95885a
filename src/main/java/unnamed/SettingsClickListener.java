/*
 * Routes a dialog click to one of five static handlers on SettingsActivity, chosen by kind and
 * given the activity, the dialog and the clicked index.
 */
package unnamed;

import android.content.DialogInterface;

import com.melneto.mstojs2.SettingsActivity;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    /**
     * Kinds 0 to 3 pick their own handler; every other value, negatives included, goes to the
     * reset handler.
     */
    public final int kind;

    public SettingsClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface,
                              int i) {
        // i is passed on unchanged, so each handler sees the platform's button constant or item
        // position.
        switch (this.kind) {
            case 0:
                SettingsActivity.onListDialogClick(this.activity, dialogInterface, i);
                break;
            case 1:
                SettingsActivity.onSelectDialogClick(this.activity, dialogInterface, i);
                break;
            case 2:
                SettingsActivity.onConfirmDialogClick(this.activity, dialogInterface, i);
                break;
            case 3:
                SettingsActivity.onOptionDialogClick(this.activity, dialogInterface, i);
                break;
            default:
                SettingsActivity.onResetDialogClick(this.activity, dialogInterface, i);
                break;
        }
    }
}
