/*
 * Turns a drop event into content delivered to a view's content receiver. Each helper requests
 * drag-and-drop permissions for the event, wraps the event's clip data with source 3 in a builder
 * suited to the platform level, and hands the built payload to ContentSupport.receiveContent. The
 * text-view variant first moves the cursor to the drop point so the content lands there.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DragDropHelper {
    public static boolean handleTextViewDrop(DragEvent event, TextView textView, Activity activity) {
        ContentBuilder legacyContentBuilder;
        // Permissions are requested before the clip data is read, so content URIs from another app
        // can be opened by the receiver.
        activity.requestDragAndDropPermissions(event);
        int offsetForPosition = textView.getOffsetForPosition(event.getX(), event.getY());
        // The batch edit groups the cursor move and the insertion into one edit; the finally block
        // ends it even when receiving content throws.
        textView.beginBatchEdit();
        try {
            Selection.setSelection((Spannable) textView.getText(), offsetForPosition);
            ClipData clipdata = event.getClipData();

            // API 31 and up use MultiTypeHolder; older levels fill the legacy builder's clip and
            // source fields directly, with the same source value 3.
            if (Build.VERSION.SDK_INT >= 31) {
                legacyContentBuilder = new MultiTypeHolder(clipdata, 3);
            } else {
                legacyContentBuilder = new LegacyContentBuilder();
                ((LegacyContentBuilder) legacyContentBuilder).clip = clipdata;
                ((LegacyContentBuilder) legacyContentBuilder).source = 3;
            }
            ContentSupport.receiveContent(textView, legacyContentBuilder.build());
            // The drop is reported as handled whatever the receiver did with the content.
            return true;
        } finally {
            textView.endBatchEdit();
        }
    }

    public static boolean handleViewDrop(DragEvent event, View view, Activity activity) {
        activity.requestDragAndDropPermissions(event);
        ClipData clipData = event.getClipData();
        ContentBuilder contentBuilder;
        if (Build.VERSION.SDK_INT >= 31) {
            contentBuilder = new MultiTypeHolder(clipData, 3);
        } else {
            LegacyContentBuilder legacyContentBuilder = new LegacyContentBuilder();
            legacyContentBuilder.clip = clipData;
            legacyContentBuilder.source = 3;
            contentBuilder = legacyContentBuilder;
        }
        ContentSupport.receiveContent(view, contentBuilder.build());
        return true;
    }
}
