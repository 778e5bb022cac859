/*
 * Finishes immediately after base creation, so launching it shows no screen of its own.
 */
package com.ralvinor.glance.activity;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
