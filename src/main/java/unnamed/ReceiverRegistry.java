/*
 * Base for components that keep two loosely typed slots, mActionClass and mActionDescriptors,
 * whose contents depend on the constructor used. The group and handle feed releaseRequest, the
 * context feeds wrapMenuItem, and the host plus a lazily made receiver feed register and
 * unregister. Subclasses supply the lifecycle hooks and the intent filter.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class ReceiverRegistry {

    public Object mActionDescriptors;
    public Object mActionClass;

    public ReceiverRegistry(RequestGroup group, RequestHandle handle) {
        mActionClass = group;
        mActionDescriptors = handle;
    }

    public ReceiverRegistry(Context context) {
        mActionClass = context;
    }

    public ReceiverRegistry(int count) {
        mActionDescriptors = new ArrayList<>();
        int i = 0;
        // A count of zero or less leaves the list empty.
        while (i < count) {
            ((ArrayList<Slot>) mActionDescriptors).add(new Slot());
            ++i;
        }
    }

    public static float computeFraction(int value, int start, int range) {
        // Float position of value past start as a share of range: value 75, start 50, range 100
        // gives 0.25; a zero range gives infinity or NaN rather than an exception.
        return (float) (value - start) / range;
    }

    public ReceiverRegistry(DelegateHost host) {
        mActionDescriptors = host;
    }

    public abstract void onStart();

    public abstract IntentFilter createIntentFilter();

    public abstract int getMode();



    public abstract void onReset();

    public abstract void onInput(Input value);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onRelease();

    public void releaseRequest() {
        RequestGroup group = (RequestGroup) mActionClass;
        RequestHandle handle = (RequestHandle) mActionDescriptors;
        HashSet hashSet = group.activeRequests;
        // onEmpty fires only when this call actually removed the handle and left the set empty, so
        // a repeated release does not fire it again.
        if (hashSet.remove(handle)) {
            if (hashSet.isEmpty()) {
                group.onEmpty();
            }
        }
    }

    public void unregister() {
        ManagedReceiver receiver = (ManagedReceiver) mActionClass;
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is ignored, and the slot is cleared either way.
            try {
                ((DelegateHost) mActionDescriptors).context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            mActionClass = null;
        }
    }

    public MenuItem wrapMenuItem(MenuItem menuItem) {
        if (menuItem instanceof CompatMenuItem) {
            CompatMenuItem supportItem = (CompatMenuItem) menuItem;

            ItemMap targetMenuItem
                    = (ItemMap) mActionDescriptors;
            MenuItem wrappedItem;
            // The map is made on first use and kept, so each CompatMenuItem gets one wrapper that
            // every later call returns.
            if (targetMenuItem == null) {
                targetMenuItem = new ItemMap(0);
                mActionDescriptors = targetMenuItem;
            }

            wrappedItem = (MenuItem)
                    targetMenuItem.get(supportItem);
            if (wrappedItem == null) {
                // New wrappers take mActionClass as their Context, so this path needs the context
                // constructor.
                MenuItemWrapper mActionDescriptor
                        = new MenuItemWrapper((Context)
                        mActionClass, supportItem);
                wrappedItem = mActionDescriptor;

                ((ItemMap) mActionDescriptors).put(supportItem, wrappedItem);
            }
            menuItem = wrappedItem;
        }
        // Items that are not CompatMenuItem come back unchanged.
        return menuItem;
    }

    public abstract void onStop();


    public void register() {
        // Unregistering first keeps an old receiver from staying registered; it also clears
        // mActionClass, so the null check below creates a fresh receiver.
        unregister();
        IntentFilter f = createIntentFilter();
        // A filter with no actions leaves nothing registered.
        if (f.countActions() == 0) {
            return;
        }
        ManagedReceiver receiver = (ManagedReceiver)
                mActionClass;
        if (receiver == null) {
            receiver = new ManagedReceiver(this);
            mActionClass = receiver;
        }
        ((DelegateHost) mActionDescriptors).context.registerReceiver(receiver, f);
    }
}
