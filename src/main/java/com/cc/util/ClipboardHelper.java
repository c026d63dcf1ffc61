/*
 * Places the given text on the system clipboard as a plain-text clip, and does nothing when the
 * clipboard service cannot be obtained.
 */
package com.cc.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (myClipboard != null) {
            ClipData myClip = ClipData.newPlainText("Label", text);
            myClipboard.setPrimaryClip(myClip);
        }
    }
}
