/*
 * Routes clicks from many screens through one listener class. kind picks a branch, target is cast
 * to the type that branch needs, and most branches pass target and the clicked view to a static
 * handler on a screen or widget class. If a kind is paired with a target of another type, the
 * ClassCastException appears only when a click arrives. Kind 0 clears a text field and kind 12
 * toggles password masking; both do their work inline and finish by asking their delegate to
 * refresh its state.
 */
package unnamed;

import android.app.Dialog;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melneto.mstojs2.BaseActivity;
import com.melneto.mstojs2.DetailActivity;
import com.melneto.mstojs2.MainActivity;
import com.melneto.mstojs2.MidiParseActivity;
import com.melneto.mstojs2.MsgCenterActivity;
import com.melneto.mstojs2.MyPageActivity;
import com.melneto.mstojs2.WebViewActivity;
import com.melneto.mstojs2.WelcomeActivity;
import com.melneto.mstojs2.service.FloatControlService;
import com.melneto.mstojs2.ui.ExpandableFab;
import com.melneto.mstojs2.ui.MsgBannerView;
import com.melneto.mstojs2.ui.ScoreKeyboardView;
import com.melneto.mstojs2.ui.SharePublishDialog;
import com.melneto.mstojs2.ui.UiUtils;
import com.melneto.mstojs2.ui.UserPopup;

/**
 * Click listener that forwards the click to the handler selected by {@code kind}.
 */
public final class ClickDispatcher implements View.OnClickListener {

    /**
     * The object the selected branch acts on; its required type depends on kind.
     */
    public final Object target;
    /**
     * Kinds 0 to 16 have their own branches. Any other value, negatives included, goes to the
     * welcome pager branch.
     */
    public final int kind;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ClearTextDelegate dialog = (ClearTextDelegate) this.target;
                EditText field = dialog.editText;
                // With no field there is nothing to clear, and refreshState is skipped as well.
                if (field == null) return;

                Editable text = field.getText();
                // Empties the existing Editable in place. A null Editable is left alone, but
                // refreshState still runs.
                if (text != null) text.clear();

                dialog.refreshState();
                break;
            }
            case 1:
                UiUtils.CollapsingTitleBar titleBar = (UiUtils.CollapsingTitleBar) this.target;
                DetailActivity.onTitleBarClick(titleBar, view);
                break;
            case 2:
                InputBar inputBar = (InputBar) this.target;
                inputBar.handleClick();
                break;
            case 3:
                var fab = (ExpandableFab) this.target;
                ExpandableFab.onFabClick(fab, view);
                break;
            case 4:
                var floatControlService = (FloatControlService) this.target;
                FloatControlService.onControlClick(floatControlService, view);
                break;
            case 5:
                var imb = (ImageButton) this.target;
                FloatControlService.onImageButtonClick(imb, view);
                break;
            case 6:
                var dlg = (MainDialog) this.target;
                MainActivity.onDialogClick(dlg, view);
                break;
            case 7:
                var edit = (EditTarget) this.target;
                edit.handleClick();
                break;
            case 8:
                var activity = (MidiParseActivity) this.target;
                MidiParseActivity.onActionClick(activity, view);
                break;
            case 9:
                var cooldown = (MsgBannerView) this.target;
                MsgBannerView.onBannerClick(cooldown, view);
                break;
            case 10:
                var ch = (MsgCenterActivity) this.target;
                MsgCenterActivity.triggerRefresh(ch, view);
                break;
            case 11:
                var tv = (TextView) this.target;
                MyPageActivity.setupFaqLinks(tv, view);
                break;
            case 12: {
                var phone = (PasswordToggleDelegate) this.target;
                TextView field = phone.textField;
                if (field == null) return;

                // getSelectionEnd returns -1 when the field has no selection, and the check before
                // setSelection handles that case.
                int selection = field.getSelectionEnd();
                TextView mField = phone.textField;
                // The field counts as masked only when its current transformation is a
                // PasswordTransformationMethod; any other method, or none, counts as shown.
                boolean isPhone = false;
                if (mField != null) {
                    if (mField.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        isPhone = true;
                    }
                }
                // Masked text is revealed by removing the transformation, and shown text is masked
                // with the shared PasswordTransformationMethod instance.
                if (isPhone) {
                    phone.textField.setTransformationMethod(null);
                } else {
                    phone.textField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the saved end so toggling does not move it.
                if (selection >= 0) phone.textField.setSelection(selection);

                // Runs after the toggle so the delegate sees the new masking state.
                phone.refreshState();
                break;
            }
            case 13:
                var scoreKeyboard = (ScoreKeyboardView) this.target;
                ScoreKeyboardView.onKeyClick(scoreKeyboard, view);
                break;
            case 14:
                var spActivity = (BaseActivity) this.target;
                SharePublishDialog.onShareClick(view, spActivity);
                break;
            case 15:
                var dlg12 = (Dialog) this.target;
                UserPopup.onPopupClick(dlg12, view);
                break;
            case 16:
                var wva = (WebViewActivity) this.target;
                WebViewActivity.onCloseClicked(wva, view);
                break;
            default:
                var wpa = (WelcomeActivity.WelcomePagerAdapter) this.target;
                WelcomeActivity.WelcomePagerAdapter.onPageClick(wpa, view);
                break;
        }
    }
}
