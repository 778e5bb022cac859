/*
 * Shows a full-screen pairing error panel with retry and cancel buttons and forwards each tap to
 * the OnButtonPressedListener given at construction. The dialog passes itself along and does not
 * close on either tap, so the listener decides whether to dismiss it.
 */
package com.ralvinor.glance.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ralvinor.glance.R;
import com.ralvinor.glance.ui.CustomFontTextView;

//================================================================================
//==== Cancel Pairing Dialog
//================================================================================

public class PairingErrorDialog extends BaseDialog {
    private Context mContext;
    private CustomFontTextView dialog_retry;
    private CustomFontTextView dialog_cancel;
    /**
     * Holds this dialog so the click listeners in setup can pass it on, since this inside them
     * refers to the listener.
     */
    private Dialog dialog;
    private OnButtonPressedListener listener;

    public PairingErrorDialog(Context context, int themeResId, PairingErrorDialog.OnButtonPressedListener listener)
    {
        super(context, themeResId);
        mContext = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pairing_error);
        dialog = this;
        dialog_retry = findViewById(R.id.dialog_retry);
        dialog_cancel= findViewById(R.id.dialog_cancel);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.disable_view)));

        setup();

    }

    /**
     * Needs the two buttons found in onCreate first, and the listener is called without a null
     * check, so it must not be null.
     */
    public void setup(){

        dialog_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetryPressed(dialog);
            }
        });

        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelPressed(dialog);
            }
        });
    }

    /**
     * Both methods receive the dialog that raised them, so one listener can serve several dialogs.
     */
    public interface OnButtonPressedListener {
        void onRetryPressed(Dialog dialog);
        void onCancelPressed(Dialog dialog);
    }
}
