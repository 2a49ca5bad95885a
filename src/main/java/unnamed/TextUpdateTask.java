/*
 * Runnable that shows a string in a text view through one of two static page-activity helpers,
 * picked by mode.
 */
package unnamed;

import android.widget.TextView;

import com.melneto.mstojs2.MyPageActivity;

public final class TextUpdateTask implements Runnable {
    public final int mode;
    public final TextView view;
    public final String text;

    public TextUpdateTask(TextView textView, String str, int mode) {
        this.mode = mode;
        this.view = textView;
        this.text = str;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String str = this.text;
        TextView textView = this.view;
        // Mode 0 calls showIpLabel; every other mode calls showIpOrEmpty, both with the view and
        // text captured at construction.
        switch (mode) {
            case 0:
                MyPageActivity.showIpLabel(textView, str);
                return;
            default:
                MyPageActivity.showIpOrEmpty(textView, str);
                return;
        }
    }
}
