/*
 * Shows a full-screen terms prompt that the user must answer. Agreeing or disagreeing stores the
 * choice through AppPref and closes the dialog. Two links open plain alert dialogs with the terms
 * of use or the privacy text. Views are looked up in onCreate before setup wires them, so setup
 * relies on the layout already being set.
 */
package com.ralvinor.glance.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.ralvinor.glance.R;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.AppPref;

public class TermsDialog extends BaseDialog {

    private CustomFontTextView agree;

    private CustomFontTextView disagree;

    /**
     * Kept as an Activity because it supplies the resources for the background colour and is the
     * parent of the terms and policy alert dialogs.
     */
    private Activity mContext;

    private View terms, policy;

    public TermsDialog(final Activity context, final int theme) {

        super(context, theme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_terms);
        agree = (CustomFontTextView) findViewById(R.id.positive);
        disagree = (CustomFontTextView) findViewById(R.id.negative);

        terms = findViewById(R.id.termsBtn);
        policy = findViewById(R.id.policyBtn);

        // Stretches the window over the whole screen and paints it with the disable_view colour
        // instead of the default dialog background.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.disable_view)));

        setup();
    }

    private void setup() {

        // Back presses and outside touches cannot dismiss the dialog, so the only ways out are the
        // agree and disagree buttons.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons store an explicit choice, true or false, before closing, so a
                // refusal is recorded rather than skipped.
                AppPref.setFixedIsAgreeTerms(true);
                cancelDialog();
            }
        });
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppPref.setFixedIsAgreeTerms(false);
                cancelDialog();
            }
        });

        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTerms();
            }
        });

        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPolicy();
            }
        });
    }

    private void showTerms() {

        // Returns early when the activity is finishing, because attaching a new dialog window to
        // such an activity can fail.
        if (mContext == null
                || (mContext instanceof Activity && ((Activity) mContext).isFinishing()))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.termsofuse_title);
        builder.setMessage(mContext.getResources().getString(R.string.termsofuse));

        builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        // Checked again right before show, so no window is attached to an activity that started
        // finishing meanwhile.
        if (mContext != null
                && (mContext instanceof Activity && !((Activity) mContext).isFinishing()))
            builder.show();

    }

    private void showPolicy() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(R.string.privacy_title);
        builder.setMessage(mContext.getResources().getString(R.string.privacy));

        builder.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });
        if (mContext != null
                && (mContext instanceof Activity && !((Activity) mContext).isFinishing()))
            builder.show();

    }

    /**
     * cancel() still closes the dialog although setCancelable(false) was set, because that flag
     * only governs back-key and outside-touch dismissal.
     */
    private void cancelDialog() {
        cancel();
    }
}
