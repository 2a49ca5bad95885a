/*
 * Adapts an action-expand listener so each collapse or expand callback first passes the incoming
 * menu item through the wrapper's wrapMenuItem, then forwards the resulting item to the wrapped
 * listener and returns its answer unchanged.
 */
package unnamed;

import android.view.MenuItem;

public final class ActionExpandListenerWrapper
        implements MenuItem.OnActionExpandListener {

    public final MenuItem.OnActionExpandListener listener;
    public final MenuItemWrapper itemWrapper;


    public ActionExpandListenerWrapper(
            MenuItemWrapper wrapper,
            MenuItem.OnActionExpandListener listener
    ) {
        this.itemWrapper = wrapper;
        this.listener = listener;
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem item) {
        item = this.itemWrapper.wrapMenuItem(item);
        return this.listener.onMenuItemActionCollapse(item);
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem item) {
        item = this.itemWrapper.wrapMenuItem(item);
        return this.listener.onMenuItemActionExpand(item);
    }
}
