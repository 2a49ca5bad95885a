/*
 * Writes one named field through a Writer: the adapter converts the value to a string, and kind
 * picks whether the writer's add, append or put receives the name, that string and the encoded
 * flag.
 */
package unnamed;

import java.io.IOException;
import java.util.Objects;

public final class StringFieldAdapter extends ObjectsUtils {
    public final int kind;
    public final String name;
    public final ValueConverter adapter;
    public final boolean isEncoded;

    /**
     * Every kind stores the same three fields and rejects a null name with a NullPointerException
     * reading "name == null"; kind changes only which writer method write calls.
     */
    public StringFieldAdapter(String name, ValueConverter valueConverter, boolean encoded, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                Objects.requireNonNull(name, "name == null");
                this.name = name;
                this.adapter = valueConverter;
                this.isEncoded = encoded;
                return;
            case 2:
                Objects.requireNonNull(name, "name == null");
                this.name = name;
                this.adapter = valueConverter;
                this.isEncoded = encoded;
                return;
            default:
                Objects.requireNonNull(name, "name == null");
                this.name = name;
                this.adapter = valueConverter;
                this.isEncoded = encoded;
                return;
        }
    }

    @Override
    public final void write(Writer writer, Object obj) throws IOException {
        Object value;
        // Kind 0 uses add, 1 uses append, and any other kind uses put.
        switch (this.kind) {
            case 0:
                // A null input or a null converted value writes nothing, so absent fields are
                // skipped rather than written empty; a non-null converted value must be a String
                // or the cast throws.
                if (obj != null && (value = this.adapter.convert(obj)) != null) {
                    writer.add(this.name, (String) value, this.isEncoded);
                    return;
                }
                return;
            case 1:
                if (obj != null && (value = this.adapter.convert(obj)) != null) {
                    writer.append(this.name, (String) value, this.isEncoded);
                    return;
                }
                return;
            default:
                if (obj != null && (value = this.adapter.convert(obj)) != null) {
                    writer.put(this.name, (String) value, this.isEncoded);
                    return;
                }
                return;
        }
    }
}
