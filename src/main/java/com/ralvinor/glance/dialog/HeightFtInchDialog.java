/*
 * A variant of the height picker that reuses the dialog_height layout for feet and inches: it
 * shows the feet label, relabels the second unit as inches and hides the third wheel. init
 * converts the start height to feet and inches with ConvertUnit, and getPickerCM converts the two
 * wheels back, scaled by 100 like HeightDialog. Saving follows the same paths as HeightDialog. A
 * CallBack gets the value directly; otherwise the profile is written, and when a device is
 * connected the height is sent and the dialog waits for onSendResult and onResponse through
 * GlanceApp.sSetHeightReceivedListener.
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
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.DBNotAvailableException;

//================================================================================
//==== Height Ft Inch Dialog
//================================================================================

public class HeightFtInchDialog extends BaseDialog implements SetHeightReceivedListener {
    // 3 units number picker
    private NumberPicker mPicker1, mPicker2, mPicker3;

    private TextView mCancel, mSave, mUnit, mFtUnit;
    private Context mContext;
    private CallBack mCb;
    /**
     * -1 means no start value; init then loads the profile height into this field.
     */
    private double mInitValue;
    private View mTopView;

    private View.OnClickListener mSaveOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (mCb != null)
            {
                mCb.onSuccess(getPickerCM());
                onBackPressed();
            }
            else
            {
                view.setOnClickListener(null);

                // Unlike on the CallBack path, the stored value is the converted height plus 1.
                double value = getPickerCM() + 1;
                AppLog.d("height: " + value);

                try {
                    // The cast truncates here while the device gets Math.round below, so a
                    // fractional value such as 17781.6 stores 17781 but sends 17782.
                    ProfileManager.setProfile(ProfileManager.getProfile().setHeight((int) value));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_height_fail), Toast.LENGTH_SHORT).show();
                    // Inside the anonymous listener, this is the listener itself, so it is the
                    // same object as mSaveOnClick.
                    view.setOnClickListener(this);
                    return;
                }

                if(!BleManager.getConnected())
                {
                    onBackPressed();
                    AppLog.d("OFFLINE Set height: Success");
                }
                else {
                    // Same registration as HeightDialog; the second argument to setHeightToDevice
                    // is false here and true there.
                    GlanceApp.sSetHeightReceivedListener = HeightFtInchDialog.this;
                    ProfileManager.setHeightToDevice((int) Math.round(value), false);
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public HeightFtInchDialog(Context context, int themeResId, CallBack cb)
    {
        super(context, themeResId);
        mContext = context;
        mCb = cb;
        mInitValue = -1;
    }

    public HeightFtInchDialog(Context context, int themeResId, CallBack cb, double initValue)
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
        getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.disable_view)));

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

        // Rewires the shared layout: the third wheel is hidden, so only feet (picker1) and inches
        // (picker2) are shown.
        mFtUnit.setVisibility(View.VISIBLE);
        mUnit.setText(mContext.getString(R.string.unit_in));
        mPicker3.setVisibility(View.GONE);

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

        init();
    }

    private void init()
    {
        double height;
        // The defaults of 6 ft 0 in stay when the profile cannot be read.
        int heightIn = 0, heightFeet = 6;
        try
        {
            // Only a negative start value falls back to the profile, so an explicit 0 is split as
            // is.
            if(mInitValue < 0)
                mInitValue = ProfileManager.getProfile().getHeight();
            // Divides the scaled height back down before ConvertUnit splits it into feet and
            // inches.
            height = mInitValue / 100;
            heightFeet = ConvertUnit.convertCMSplitFeet(height);
            heightIn = ConvertUnit.convertCMSplitInch(height);

        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            AppLog.e(e.toString());
        }

        // Feet range 1-9 without wrap, inches 0-11 with wrap.
        mPicker1.setMinValue(1);
        mPicker1.setMaxValue(9);
        mPicker1.setWrapSelectorWheel(false);

        mPicker2.setMinValue(0);
        mPicker2.setMaxValue(11);
        mPicker2.setWrapSelectorWheel(true);

        mPicker1.setValue(heightFeet);
        mPicker2.setValue(heightIn);
    }

    private double getPickerCM()
    {
        // Scaled by 100 so the result matches the scale that HeightDialog and init use.
        return ConvertUnit.convertFtIntoCM(mPicker1.getValue(), mPicker2.getValue()) * 100;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * This dialog clears the shared listener on stop, so a device reply after it stops no longer
     * reaches it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (GlanceApp.sSetHeightReceivedListener == this)
            GlanceApp.sSetHeightReceivedListener = null;
    }

    /**
     * Success closes the dialog; failure re-enables save without changing the wheels.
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
     * ret 0 means the request was sent and the dialog waits for onResponse. Other codes are
     * handled on the UI thread through runOnUiThread, which requires mContext to be an Activity.
     */
    @Override
    public void onSendResult(boolean success, int ret)
    {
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
