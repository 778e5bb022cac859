/*
 * Builds and at once shows a single-line prompt for editing the user name, prefilled from the
 * given TextView. A non-empty answer updates both that TextView and the stored profile.
 */
package com.ralvinor.glance.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.DBNotAvailableException;

public class UserNameInputDialog {

    /**
     * The constructor does all the work. When the context is null, or is an activity that is
     * finishing, nothing is built or shown.
     */
    public UserNameInputDialog(final Context mContext, final TextView tv) {

        if (mContext == null
                || (mContext instanceof Activity && ((Activity) mContext).isFinishing()))
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        final EditText input = new EditText(mContext);
        input.setMaxEms(99);
        input.setMaxLines(1);
        input.setText(tv.getText().toString());
        // Puts the cursor after the existing text, so typing appends to the current name.
        input.setSelection(tv.getText().length());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        alert.setView(input);

        alert.setTitle(R.string.dialog_username_enter);

        alert.setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String n = input.getText().toString();

                // An empty entry is ignored, and both the label and the profile stay unchanged.
                if (n.length() > 0) {
                    tv.setText(n);
                    // The label is updated before saving. If the database is unavailable, the
                    // screen shows the new name while the profile keeps the old one, and the error
                    // is only logged.
                    try {
                        ProfileManager.setProfile(ProfileManager.getProfile().setUser_name(n));
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                        AppLog.e(e.toString());
                    }
                }
            }
        });

        alert.setNegativeButton(R.string.dialog_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        if (mContext != null
                && (mContext instanceof Activity && !((Activity) mContext).isFinishing()))
            alert.show();
    }

}
