/*
 * Factory that reports a fixed type and, on create, builds an accessor over the given registry and
 * registers a wrapper around it tagged by this factory's kind.
 */
package unnamed;

import java.lang.reflect.Type;

public final class DelegatingTypeAdapter implements TypeFactory {
    public final int kind;
    public final Type type;

    public DelegatingTypeAdapter(int kind, Type type) {
        this.kind = kind;
        this.type = type;
    }

    @Override
    public final Type getType() {
        // Every kind returns the same stored type.
        switch (this.kind) {
            default:
                return this.type;
        }
    }

    @Override
    public final Object create(Registry registry) {
        Accessor obj;
        // Kind 0 tags the wrapper with 0; any other kind, such as 2, tags it with 1. The wrapper
        // is registered before the accessor is returned, so the registry already holds it when the
        // caller gets it.
        switch (this.kind) {
            case 0:
                obj = new Accessor(registry);
                registry.register(new Wrapper(obj, 0));
                return obj;
            default:
                obj = new Accessor(registry);
                registry.register(new Wrapper(obj, 1));
                return obj;
        }
    }
}
