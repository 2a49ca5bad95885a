/*
 * Base for a coroutine continuation that takes its context from its completion and caches an
 * intercepted form of itself. intercepted() looks up the interceptor under InterceptorKey once and
 * keeps either a DispatchedContinuation wrapper or this object. releaseIntercepted() undoes that.
 * For a wrapper, it waits for the reusable slot to leave the claimed state and releases any
 * ReusableContinuation found there. In every case it leaves the CompletedContinuation marker in
 * the cache.
 */
package unnamed;

public abstract class ContinuationImpl extends BaseContinuationImpl {
    private transient Continuation<Object> intercepted;
    private final CoroutineContext _context;

    public ContinuationImpl(Continuation<Object> completion) {
        super(completion);
        // A null completion leaves the context null, so getContext then throws
        // NullPointerException.
        CoroutineContext context = completion != null ? completion.getContext() : null;
        this._context = context;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext context = this._context;
        context.getClass();
        return context;
    }

    public final Continuation<Object> intercepted() {
        Continuation<Object> intercepted = this.intercepted;
        // Only the first call builds the wrapper. Later calls return the cached value, including
        // the CompletedContinuation marker after a release.
        if (intercepted == null) {
            ContinuationInterceptor interceptor =
                (ContinuationInterceptor) getContext().get(InterceptorKey.INSTANCE);
            Continuation interceptedContinuation;
            if (interceptor != null) {
                interceptedContinuation = new DispatchedContinuation(interceptor, this);
            } else {
                interceptedContinuation = this;
            }
            this.intercepted = interceptedContinuation;
            return interceptedContinuation;
        }
        return intercepted;
    }

    @Override
    public void releaseIntercepted() {
        Continuation<Object> current = this.intercepted;
        // There is nothing to release when no wrapper was made or when this object served as its
        // own intercepted form.
        if (current != null && current != this) {
            ContextElement interceptorElement = this.getContext().get(InterceptorKey.INSTANCE);
            // The interceptor must still be in the context here, or getClass throws
            // NullPointerException.
            interceptorElement.getClass();
            DispatchedContinuation dispatched = (DispatchedContinuation) current;

            // wait until the reusable slot is no longer claimed
            Object state;
            // Busy-waits on a volatile read of the slot and moves on only once the slot no longer
            // holds the CLAIMED marker.
            do {
                state = UnsafeAccess.UNSAFE.getObjectVolatile(dispatched, DispatchedContinuation.reusableOffset);
            } while (state == Markers.CLAIMED);

            ReusableContinuation reusable;
            lookup:
            {
                // Reads the slot again. Only a ReusableContinuation found there is released; any
                // other value is ignored.
                Object value = UnsafeAccess.UNSAFE.getObjectVolatile(dispatched, DispatchedContinuation.reusableOffset);
                if (value instanceof ReusableContinuation) {
                    reusable = (ReusableContinuation) value;
                    if (reusable != null) {
                        break lookup;
                    }
                }

                reusable = null;
            }

            if (reusable != null) {
                reusable.release();
            }
        }

        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
