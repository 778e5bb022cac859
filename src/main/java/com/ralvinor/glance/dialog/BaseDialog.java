package com.ralvinor.glance.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Base of the app's full-window dialogs. It stays an android.app.Dialog, whose generic
 * findViewById lets the subclasses assign views without a cast.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Every subclass sets its own full-window content, so no title bar is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
