/*
 * Pairs an observer with a lifecycle and registers it on that lifecycle as soon as it is
 * constructed.
 */
package unnamed;

public final class Binding {
    public Observer listener;
    public final Lifecycle owner;

    public Binding(Lifecycle lifecycle, Observer observer) {
        this.owner = lifecycle;
        this.listener = observer;
        lifecycle.addObserver(observer);
    }
}
