/*
 * Wraps a non-null Throwable as a serializable failure result whose equality, hash code and text
 * all come from that exception.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        // getClass throws NullPointerException for a null exception, so exception is never null.
        exception.getClass();
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Failure && ObjectsUtils.areEqual(
            this.exception,
            ((Failure) obj).exception);
    }

    @Override
    public final int hashCode() {
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.exception + ")";
    }
}
