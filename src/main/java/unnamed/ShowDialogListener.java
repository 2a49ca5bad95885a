/*
 * Sends a dialog's show event to one of three static handlers in LocalMsActivity or MainActivity,
 * passing the dialog owner, input fields and stored objects. The id picks the handler, and the
 * loosely typed payload and activity fields are cast back according to it.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melneto.mstojs2.BaseActivity;
import com.melneto.mstojs2.LocalMsActivity;
import com.melneto.mstojs2.MainActivity;
import com.melneto.mstojs2.data.LocalScoresStore;

public final class ShowDialogListener
        implements DialogInterface.OnShowListener {
    public final int id;
    public final AppAlertDialog owner;
    public final Object payload;
    public final EditText firstField;
    public final EditText secondField;
    public final KeyEvent.Callback activity;

    /**
     * Serves ids 0 and 1; the activity must be a LocalMsActivity for 0 or a MainActivity for 1,
     * because onShow casts it that way.
     */
    public ShowDialogListener(
            AppAlertDialog activityMain,
            EditText ttInput,
            EditText gkInput,
            LocalScoresStore localScoresStore,
            BaseActivity activity,
            int id
    ) {
        this.id = id;
        this.owner = activityMain;
        this.firstField = ttInput;
        this.secondField = gkInput;
        this.payload = localScoresStore;
        this.activity = activity;
    }

    public ShowDialogListener(
            AppAlertDialog activityMain,
            EditText RightHandInput,
            EditText LeftHandInput,
            EditText bonusInput,
            MainActivity mainActivity
    ) {
        // Id 2 falls to the default branch; here payload holds the MainActivity and the activity
        // field holds the bonus input, which fits because EditText, like any View, implements
        // KeyEvent.Callback.
        this.id = 2;
        this.owner = activityMain;
        this.payload = mainActivity;
        this.firstField = RightHandInput;
        this.secondField = LeftHandInput;
        this.activity = bonusInput;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Any id other than 0 or 1 uses the bonus handler, which needs the fields filled by the
        // five-argument constructor.
        switch (id) {
            case 0: {
                LocalMsActivity.onScoreDialogShown(
                        owner, firstField, secondField,
                        (LocalScoresStore) payload,
                        (LocalMsActivity) activity,
                        dialog
                );
                break;
            }
            case 1: {
                MainActivity.onScoreDialogShown(
                        owner, firstField, secondField,
                        (LocalScoresStore) payload,
                        (MainActivity) activity,
                        dialog
                );
                break;
            }
            default: {
                MainActivity.onBonusDialogShown(
                        owner,
                        (MainActivity) payload,
                        firstField,
                        secondField,
                        (EditText) activity,
                        dialog
                );
                break;
            }
        }
    }
}
