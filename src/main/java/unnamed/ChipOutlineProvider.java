/*
 * Supplies a chip view's outline from the chip's shape drawable, using the stored chip rather than
 * the view passed in.
 */
package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;

public final class ChipOutlineProvider extends ViewOutlineProvider {
    public final Chip chip;

    public ChipOutlineProvider(Chip chip) {
        super();
        this.chip = chip;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        ChipShape chipShape = this.chip.chipDrawable;
        if (chipShape != null) {
            chipShape.getOutline(outline);
        } else {
            // Without a drawable the outline gets alpha 0, so it casts no visible shadow.
            outline.setAlpha(0.0f);
        }
    }
}
