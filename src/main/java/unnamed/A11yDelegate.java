/*
 * Supplies accessibility events and node info for several widget kinds through one delegate class.
 * type chooses the branch, and target holds the widget or host that supplies the extra state. Each
 * branch first lets the wrapped original delegate fill in the defaults, then overrides or adds
 * fields, so the custom values win. Type 0 reports a CheckableImageButton's checkable and checked
 * flags, type 1 places a MaterialButton inside its toggle group as a collection item, type 2 sets
 * a hint chosen by a view's visibility, and every other type reports a NavigationMenuItemView's
 * checkable flag.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.internal.NavigationMenuItemView;

public final class A11yDelegate extends AccessibilityDelegateCompat {

    /**
     * Selects the branch in both callbacks, and values other than 0, 1 and 2 fall to the default
     * branch. target must have the type that branch casts it to, or the cast throws
     * ClassCastException.
     */
    public final int type;
    public final Object target;

    public A11yDelegate(int typeInstance, Object target) {
        super();
        this.type = typeInstance;
        this.target = target;
    }

    @Override
    public void onInitializeAccessibilityEvent(View v, AccessibilityEvent ev) {
        // Only type 0 adds to the event; every other type keeps the base behaviour.
        switch (type) {
            case 0:
                super.onInitializeAccessibilityEvent(v, ev);
                CheckableImageButton btnv = (CheckableImageButton) this.target;
                ev.setChecked(btnv.checked);
                break;
            default:
                super.onInitializeAccessibilityEvent(v, ev);
                break;
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View currentView, AccessibilityNodeInfoCompat compat) {
        View.AccessibilityDelegate prev = this.mOriginalDelegate;
        AccessibilityNodeInfo info = compat.mInfo;
        int index;

        switch (type) {
            case 0:
                prev.onInitializeAccessibilityNodeInfo(currentView, info);
                CheckableImageButton obj = (CheckableImageButton) this.target;
                info.setCheckable(obj.checkable);
                info.setChecked(obj.checked);
                break;
            case 1:
                prev.onInitializeAccessibilityNodeInfo(currentView, info);
                int childCount = ((MaterialButtonToggleGroup) this.target).getChildCount();
                // Stays -1 when the view is not a MaterialButton or is not found among the group's
                // children.
                index = -1;
                if (currentView instanceof MaterialButton) {
                    int btnIndex = 0;
                    MaterialButtonToggleGroup layout = (MaterialButtonToggleGroup) this.target;
                    int max = MaterialButtonToggleGroup.k;
                    // Counts only earlier children that are MaterialButtons and pass layout.c, so
                    // the index is a position among those buttons, not among all children. For
                    // example, children [button (c true), label, button (c false), current] give
                    // index 1.
                    for (int i = 0; i < childCount; i++) {
                        if (layout.getChildAt(i) == currentView) {
                            index = btnIndex;
                            break;
                        }
                        if (!(layout.getChildAt(i) instanceof MaterialButton) || !layout.c(i)) {
                            continue;
                        }
                        btnIndex++;
                    }
                }
                // Reported as row 0 of a one-row collection, in the column found above with span
                // 1; the last argument is the button's o field.
                compat.setCollectionItemInfo(CollectionItemInfoCompat.obtain(
                    0,
                    1,
                    index,
                    1,
                    ((MaterialButton) currentView).o));
                break;
            case 2:
                prev.onInitializeAccessibilityNodeInfo(currentView, info);
                int resId = 2131755297;
                var target = (ViewToggleHost) this.target;
                int viewVisible = target.primaryView.getVisibility();
                // getVisibility returns 0 for View.VISIBLE, so the second string is used whenever
                // the primary view is invisible or gone.
                if (viewVisible != 0) resId = 2131755295;
                String string = target.requireContext().getResources().getString(resId);
                info.setHintText(string);
                break;
            default:
                prev.onInitializeAccessibilityNodeInfo(currentView, info);
                info.setCheckable(((NavigationMenuItemView) this.target).checkable);
                break;
        }
    }
}
