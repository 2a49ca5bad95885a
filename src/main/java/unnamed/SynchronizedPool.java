/*
 * Thread-safe object pool: acquire and release run the base pool's logic while holding a private
 * lock, so concurrent callers never change its storage at the same time.
 */
package unnamed;

import androidx.core.util.Pools.SimplePool;

public final class SynchronizedPool extends SimplePool {
    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public final Object acquire() {
        Object obj;
        synchronized (this.lock) {
            obj = super.acquire();
        }
        return obj;
    }

    @Override
    public final boolean release(Object obj) {
        boolean release;
        synchronized (this.lock) {
            // The base call's result is returned unchanged, so callers still see whether the pool
            // kept the instance.
            release = super.release(obj);
        }
        return release;
    }
}
