/*
 * Lets the user choose a height on three digit wheels and either hands it to a CallBack or saves
 * it to the profile. When a BLE device is connected, the height is also sent to the device.
 * Heights are kept at 100 times the three-digit number on the wheels: init divides by 100 before
 * splitting digits, and getPickerCM multiplies back. Without a CallBack, saving disables the save
 * button until the dialog closes or the save fails. While a device write is pending, the dialog
 * registers itself in GlanceApp.sSetHeightReceivedListener and waits for onSendResult and
 * onResponse.
 */
package com.ralvinor.glance.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.listener.SetHeightReceivedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.DBNotAvailableException;

//================================================================================
//==== Height Dialog
//================================================================================

public class HeightDialog extends BaseDialog implements SetHeightReceivedListener{
    // 3 units number picker
    private NumberPicker mPicker1, mPicker2, mPicker3;

    private TextView mCancel, mSave, mUnit, mFtUnit;
    private Context mContext;
    private CallBack mCb;
    /**
     * -1 from the short constructor means no starting value; setup then reads the profile height
     * instead.
     */
    private double mInitValue;
    private View mTopView;

    private View.OnClickListener mSaveOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // With a CallBack the dialog only reports the value and closes; nothing is stored or
            // sent.
            if (mCb != null)
            {
                mCb.onSuccess(getPickerCM());
                onBackPressed();
            }
            else
            {
                // The listener stays off while storing and talking to the device; each failure
                // path below puts mSaveOnClick back.
                view.setOnClickListener(null);

                double value = getPickerCM();

                try {
                    // The profile gets the scaled value, so wheels 1, 7, 5 store 17500.
                    ProfileManager.setProfile(ProfileManager.getProfile().setHeight((int) Math.round(value)));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_height_fail), Toast.LENGTH_SHORT).show();
                    view.setOnClickListener(mSaveOnClick);
                    return;
                }
                // When offline, the profile write alone counts as success.
                if(!BleManager.getConnected())
                {
                    onBackPressed();
                    AppLog.d("OFFLINE Set height: Success");
                }
                else {
                    // Registered before the send so a reply can reach this dialog; the progress
                    // bar stays until onSendResult or onResponse hides it.
                    GlanceApp.sSetHeightReceivedListener = HeightDialog.this;
                    ProfileManager.setHeightToDevice((int) Math.round(value), true);
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public HeightDialog(Context context, int themeResId, CallBack cb)
    {
        super(context, themeResId);
        mContext = context;
        mCb = cb;
        mInitValue = -1;
    }
    public HeightDialog(Context context, int themeResId, CallBack cb, double initValue)
    {
        super(context, themeResId);
        mContext = context;
        mCb = cb;
        mInitValue = initValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_height);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));

        setup();
    }

    private void setup()
    {
        mCancel = findViewById(R.id.cancel);
        mSave = findViewById(R.id.save);
        mPicker1 = findViewById(R.id.picker1);
        mPicker2 = findViewById(R.id.picker2);
        mPicker3 = findViewById(R.id.picker3);
        mFtUnit = findViewById(R.id.unit_ft);
        mUnit = findViewById(R.id.unit);
        mTopView = findViewById(R.id.top_view);

        mSave.setOnClickListener(mSaveOnClick);

        mCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mTopView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        try
        {
            // Only a positive start value is used; 0 or the default -1 fall back to the profile.
            // If the profile cannot be read, init is skipped and the wheels are not configured.
            if(mInitValue > 0)
                init(mInitValue);
            else
                init(ProfileManager.getProfile().getHeight());

        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void init(double currentCM)
    {
        mPicker1.setMaxValue(3);
        // Any hundreds value other than 4 restores the full 0-9 range on the two lower wheels.
        mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldVal, int newVal){
                // Limit the lower digits when the hundreds digit is 4
                if( newVal == 4) {
                    mPicker2.setMaxValue(5);
                    mPicker3.setMaxValue(3);
                }else{
                    mPicker2.setMaxValue(9);
                    mPicker3.setMaxValue(9);
                }
            }
        });

        double currentHeight = currentCM;
        // Example: 17500 becomes 175, which is split into 1, 7 and 5 below; integer division
        // inside floor and round leaves both calls with nothing to change.
        int currentWeightInt = (int) Math.round(currentHeight / 100);
        mPicker1.setMinValue(0);
        mPicker1.setWrapSelectorWheel(false);

        mPicker2.setMinValue(0);
        mPicker2.setMaxValue(9);
        mPicker2.setWrapSelectorWheel(true);

        mPicker3.setMinValue(0);
        mPicker3.setMaxValue(9);
        mPicker3.setWrapSelectorWheel(true);

        mPicker1.setValue((int) Math.floor(currentWeightInt / 100));
        currentWeightInt = currentWeightInt % 100;

        mPicker2.setValue((int) Math.round(currentWeightInt / 10));
        currentWeightInt = currentWeightInt % 10;

        mPicker3.setValue((int) Math.round(currentWeightInt));
    }

    private double getPickerCM()
    {
        // Three digits times 100, the same scale init divides away, so wheels 1, 7, 5 return
        // 17500.
        return (mPicker1.getValue() * 100 + mPicker2.getValue() * 10 + mPicker3.getValue()) * 100;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Clears the shared listener only when it still refers to this dialog, so closing cannot drop
     * another dialog's registration.
     */
    @Override
    public void dismiss()
    {
        if (GlanceApp.sSetHeightReceivedListener == this)
            GlanceApp.sSetHeightReceivedListener = null;
        super.dismiss();
    }

    /**
     * Final reply from the device: success closes the dialog, while failure re-enables save and
     * keeps the wheels as they were.
     */
    @Override
    public void onResponse(boolean success)
    {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (GlanceApp.sSetHeightReceivedListener == this)
            GlanceApp.sSetHeightReceivedListener = null;

        if(success)
            onBackPressed();
        else
            mSave.setOnClickListener(mSaveOnClick);
    }

    /**
     * ret 0 only means the request went out, and the dialog keeps waiting for onResponse. Any
     * other code is shown in a toast and re-enables save.
     */
    @Override
    public void onSendResult(boolean success, int ret) {
        if(ret == 0){
            AppLog.d("Set Height request success, wait for device reply");
        } else {
            AppLog.d("Set Height fail with code:" + ret);
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_height_fail)+ret, Toast.LENGTH_SHORT).show();
                    if(mSave != null) mSave.setOnClickListener(mSaveOnClick);
                }
            });
        }
    }
}
