/*
 * Supplies a Bundle for saved state in one of two modes picked by the constructor. With an
 * activity it calls getDelegate and returns an empty Bundle; with a registry it registers itself
 * under "androidx.savedstate.Restarter" and saves its set of names under "classes_to_restore".
 */
package unnamed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class SavedStateRestorer implements StateProvider {

    public final int type;

    public final Object classesToRestore;

    public SavedStateRestorer(AppCompatActivity activity) {
        type = 0;
        this.classesToRestore = activity;
    }

    public SavedStateRestorer(StateRegistry registry) {
        this.type = 1;
        // An insertion-ordered set, so duplicates collapse and saved names keep the order in which
        // they were first added.
        this.classesToRestore = new LinkedHashSet<>();
        registry.registerProvider(
                "androidx.savedstate.Restarter",
                this
        );
    }

    @Override
    public final Bundle saveState() {
        switch (this.type) {
            case 0: {
                Bundle bundle = new Bundle();
                ((AppCompatActivity) this.classesToRestore).getDelegate();
                return bundle;
            }
            default: {
                Bundle bundle = new Bundle();
                LinkedHashSet linkedHashSet = (LinkedHashSet) this.classesToRestore;
                ArrayList<String> arrayList = new ArrayList<>(linkedHashSet);
                bundle.putStringArrayList(
                        "classes_to_restore", arrayList);
                return bundle;
            }
        }
    }
}
