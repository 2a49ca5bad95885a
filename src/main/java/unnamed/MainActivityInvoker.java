/*
 * Routes one selected or changed value to one of twelve static MainActivity handlers, chosen by
 * the id fixed at construction. The id also decides how the argument is cast, so callers must pass
 * a value of the matching type.
 */
package unnamed;

import com.melneto.mstojs2.MainActivity;
import com.melneto.mstojs2.engine.KeyboardEngine;

public final class MainActivityInvoker
        implements Invokable {

    public final int id;
    public final MainActivity activity;

    public MainActivityInvoker(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object item) {
        // Ids 1, 6 and 7 take an Integer, 2 and 9 a Float, 3 and 4 a Boolean, 5 and 8 a Long, 0 a
        // KeyItem and 10 a String; a mismatched value throws ClassCastException.
        switch (id) {
            case 0:
                return MainActivity.onKeyItemSelected(activity, (KeyboardEngine.KeyItem) item);
            case 1:
                return MainActivity.onIntegerSelected(activity, (Integer) item);
            case 2:
                return MainActivity.onFloatSelected(activity, (Float) item);
            case 3:
                return MainActivity.onBooleanSelected(activity, (Boolean) item);
            case 4:
                return MainActivity.onBooleanToggled(activity, (Boolean) item);
            case 5:
                return MainActivity.onLongSelected(activity, (Long) item);
            case 6:
                return MainActivity.onIntegerChanged(activity, (Integer) item);
            case 7:
                return MainActivity.onIntegerPicked(activity, (Integer) item);
            case 8:
                return MainActivity.onLongChanged(activity, (Long) item);
            case 9:
                return MainActivity.onFloatChanged(activity, (Float) item);
            case 10:
                return MainActivity.onTextSelected(activity, (String) item);
            // Every id outside 0 to 10, negatives included, lands on the text-changed handler, so
            // item must then be a String.
            default:
                return MainActivity.onTextChanged(activity, (String) item);
        }
    }
}
