/*
 * Packs several two-argument operations into one Function2, chosen by kind, and most take a
 * context element as the second argument with acc as the running value. Kind 0 joins element texts
 * with ", ", kind 1 adds an element to a context, and kinds 3 and 4 use CoroutineContext.plus.
 * Kinds 2, 5 and 7 return acc after checking the element's type, kind 6 accepts only a null
 * accumulator, and any other kind shows a forced update dialog.
 */
package unnamed;

import android.app.Activity;

import com.melneto.mstojs2.ui.UpdateDialog;

import java.util.Map;

/**
 * Two-argument operation whose behaviour is selected by {@code kind}.
 */
public final class MultiOp implements Function2 {
    public final int kind;

    public MultiOp(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object acc, Object element) {
        switch (this.kind) {
            case 0: {
                String text = (String) acc;
                ContextElement item = (ContextElement) element;
                text.getClass();
                item.getClass();
                // The first element is written without a separator: "" then A gives "A", and "A"
                // then B gives "A, B".
                if (text.length() == 0) return item.toString();
                return new StringBuilder(text).append(", ").append(item).toString();
            }
            case 1: {
                CoroutineContext context = (CoroutineContext) acc;
                ContextElement item = (ContextElement) element;
                context.getClass();
                item.getClass();
                // Removing the item's key first means an element with the same key is replaced
                // rather than duplicated. If nothing else remains, the item alone is the result.
                CoroutineContext remaining = context.minusKey(item.getKey());
                CoroutineContext result = item;
                if (remaining == EmptyCoroutineContext.INSTANCE) return result;
                InterceptorKey key = InterceptorKey.INSTANCE;
                ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(key);
                // A remaining interceptor is taken out and recombined as its own node, together
                // with the item and any other remaining elements.
                if (interceptor != null) {
                    CoroutineContext removed = remaining.minusKey(key);
                    return removed == EmptyCoroutineContext.INSTANCE
                        ? new CombinedContext(interceptor, result)
                        : new CombinedContext(interceptor, new CombinedContext(item, removed));
                }
                return new CombinedContext(item, remaining);
            }
            case 2:
                boolean yes = (boolean) acc;
                // The cast only checks the element's type; the boolean accumulator is returned
                // unchanged.
                element = (ContextElement) element;
                return yes;
            case 3:
                return ((CoroutineContext) acc).plus((ContextElement) element);
            case 4:
                return ((CoroutineContext) acc).plus((ContextElement) element);
            case 5:
                element = (ContextElement) element;
                return acc;
            case 6:
                // A null accumulator yields null; any other value goes to Checks.fail.
                if (acc == null) {
                    element = (ContextElement) element;
                } else {
                    Checks.fail();
                }
                return null;
            case 7:
                acc = (ThreadState) acc;
                element = (ContextElement) element;
                return acc;
            default:
                // Here acc must be an Activity and element a string map, and both are passed to
                // the dialog presenter.
                return UpdateDialog.showForceDialogPresenter(
                    (Activity) acc,
                    (Map<String, String>) element);
        }
    }
}
