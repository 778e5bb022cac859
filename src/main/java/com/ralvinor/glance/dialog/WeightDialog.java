/*
 * Lets the user pick a weight on three single-digit number pickers, in kilograms or pounds
 * depending on the profile, and yields a value 100 times the picked figure, converted through
 * ConvertUnit when pounds are shown. With a CallBack, Save only hands that value over. Without
 * one, Save writes it through WeightManager and, if a device is connected, sends it and waits.
 * While waiting, the dialog sits in the static GlanceApp listener slot until onResponse or
 * onSendResult ends the wait.
 */
package com.ralvinor.glance.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.listener.SetWeightReceivedListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.DBNotAvailableException;

public class WeightDialog extends BaseDialog implements SetWeightReceivedListener {

    private TextView mCancel;

    private TextView mSave;

    private NumberPicker mPicker1;

    private NumberPicker mPicker2;

    private NumberPicker mPicker3;

    private View mTopView;

    private Context mContext;

    private TextView mUnit;

    private CallBack mCb;

    /**
     * A negative value means no starting value was given, so setup loads the current weight from
     * WeightManager.
     */
    private double mInitValue;

    private boolean mIsMetric;

    /**
     * Kept in a field because the failure paths reattach it after the click detaches it.
     */
    private View.OnClickListener mSaveOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (mCb != null) {
                mCb.onSuccess(getPickerKG());
                onBackPressed();
            } else {
                // Detaching first keeps a second tap from saving or sending twice while the
                // request is pending.
                view.setOnClickListener(null);
                AppPref.setRequestWeightFromDevice(false);
                final double value = getPickerKG();

                try {
                    // Rounded to a whole number, so the local save and the device request carry
                    // the same integer.
                    WeightManager.setWeight((int) Math.round(value));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_weight_fail), Toast.LENGTH_SHORT).show();
                    view.setOnClickListener(mSaveOnClick);
                    return;
                }

                if (!BleManager.getConnected()) {
                    onBackPressed();
                    AppLog.d("OFFLINE Set weight: Success");
                } else {

                    // Registered before sending so the reply can reach this dialog through the
                    // static slot. The progress bar stays visible until onResponse or onSendResult
                    // hides it.
                    GlanceApp.sSetWeightReceivedListener = WeightDialog.this;
                    WeightManager.setWeightToDevice((int) Math.round(value), false);

                    WeightDialog.this.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Uses -1 as the initial value so that setup reads the weight from WeightManager, and takes
     * the unit setting from the profile.
     */
    public WeightDialog(Context context, int theme, CallBack cb) {

        super(context, theme);
        mContext = context;
        mCb = cb;
        mInitValue = -1.0;
        mIsMetric = ProfileManager.getUnitMetricFromProfile();
    }

    /**
     * Starts from the given value instead, and takes the unit from the registration profile.
     */
    public WeightDialog(Context context, int theme, CallBack cb, double initValue) {

        super(context, theme);
        mContext = context;
        mCb = cb;
        mInitValue = initValue;
        mIsMetric = ProfileManager.getRegProfile().isMetric();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_weight);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(
                new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));

        setup();
    }

    private void setup() {

        mCancel = (TextView) findViewById(R.id.cancel);
        mSave = (TextView) findViewById(R.id.save);
        mPicker1 = (NumberPicker) findViewById(R.id.picker1);
        mPicker2 = (NumberPicker) findViewById(R.id.picker2);
        mPicker3 = (NumberPicker) findViewById(R.id.picker3);
        mTopView = findViewById(R.id.top_view);
        mUnit = (TextView) findViewById(R.id.unit);

        // If the database is unavailable, the pickers fall back to zero.
        try {
            if (mInitValue < 0.0)
                init(mIsMetric, WeightManager.getWeight());
            else
                init(mIsMetric, mInitValue);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            init(mIsMetric, 0.0);
        }

        mSave.setOnClickListener(mSaveOnClick);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        mTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    }

    private void init(final boolean isKG, final double currentKg) {

        final double currentWeight;

        // In kilograms the first digit stops at 4, and the listener narrows the other two when it
        // reaches 4, capping the pick at 453. In pounds the first digit runs to 9, allowing up to
        // 999, and any earlier listener is removed.
        if (isKG) {

            mPicker1.setMaxValue(4);
            mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {

                    if (newValue == 4) {
                        mPicker2.setMaxValue(5);
                        mPicker3.setMaxValue(3);
                    } else {
                        mPicker2.setMaxValue(9);
                        mPicker3.setMaxValue(9);
                    }
                }
            });

            currentWeight = currentKg;
        } else {
            mPicker1.setMaxValue(9);
            mPicker1.setOnValueChangedListener(null);
            currentWeight = ConvertUnit.convertKGtoLBS(currentKg);
        }

        // Scales the value down by 100 and rounds it. For example, 7250 becomes 73, which is shown
        // as the digits 0, 7 and 3.
        final int currentWeightInt = (int) Math.round(currentWeight / 100.0);

        mUnit.setText(mIsMetric ? mContext.getString(R.string.unit_kg)
                : mContext.getString(R.string.unit_lbs));
        mPicker1.setMinValue(0);
        mPicker1.setWrapSelectorWheel(false);
        mPicker2.setMinValue(0);
        mPicker2.setMaxValue(9);
        mPicker2.setWrapSelectorWheel(true);
        mPicker3.setMinValue(0);
        mPicker3.setMaxValue(9);
        mPicker3.setWrapSelectorWheel(true);

        mPicker1.setValue((int) Math.floor(currentWeightInt / 100));
        mPicker2.setValue((int) Math.floor(currentWeightInt % 100 / 10));
        mPicker3.setValue(Math.round(currentWeightInt % 10));

        // setValue does not fire the change listener, so the limits for a leading 4 are applied
        // here directly.
        if (isKG && mPicker1.getValue() == 4) {
            mPicker2.setMaxValue(5);
            mPicker3.setMaxValue(3);
        }
    }

    /**
     * Reassembles the three digits and scales back up by 100. For example, 0, 7 and 3 give 73,
     * which is 7300 in kilograms, while in pounds the figure passes through ConvertUnit before
     * scaling.
     */
    private double getPickerKG() {

        final int pickerValue = mPicker1.getValue() * 100 + mPicker2.getValue() * 10
                + mPicker3.getValue();
        final double value = mIsMetric ? pickerValue * 100
                : ConvertUnit.convertLBStoKG(pickerValue) * 100.0;

        return value;
    }

    @Override
    public void onBackPressed() {

        // Clears the static slot only while it still points at this dialog, so a listener
        // registered by another dialog is left alone.
        if (GlanceApp.sSetWeightReceivedListener == this)
            GlanceApp.sSetWeightReceivedListener = null;
        super.onBackPressed();
    }

    @Override
    public void onResponse(boolean isSuccess) {

        // Hides the progress bar. Success closes the dialog, and failure reattaches the save
        // listener so the user can retry.
        WeightDialog.this.findViewById(R.id.progress_bar).setVisibility(View.GONE);

        if (GlanceApp.sSetWeightReceivedListener == this)
            GlanceApp.sSetWeightReceivedListener = null;

        if (isSuccess) {
            onBackPressed();
        } else {
            mSave.setOnClickListener(mSaveOnClick);
        }
    }

    @Override
    public void onSendResult(boolean isSuccess, final int code) {

        // A zero code only means the request was sent, and the dialog keeps waiting for
        // onResponse. Any other code posts to the UI thread through mContext, which must be an
        // Activity, to hide the progress bar, show the error with its code and re-enable Save.
        if (code == 0) {
            AppLog.d("Set Weight request success, wait for device reply");
        } else {
            AppLog.d("Set Weight fail with code:" + code);

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    Toast.makeText(mContext,
                            mContext.getString(R.string.toast_error_set_weight_fail) + code,
                            Toast.LENGTH_SHORT).show();
                    if (mSave != null)
                        mSave.setOnClickListener(mSaveOnClick);
                }
            });

        }
    }
}
