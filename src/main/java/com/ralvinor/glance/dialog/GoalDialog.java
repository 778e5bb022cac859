/*
 * Shows a full-screen step-goal picker built from five single-digit NumberPicker wheels. init
 * splits the starting goal into one digit per wheel, and getPicker rebuilds the number from the
 * current wheel values. The save handler passes that number to the CallBack and then closes the
 * dialog. When mSelectDouble is set, the third wheel only displays a "." and the value is built
 * from the other four wheels as a four-digit number. Save, cancel and a tap on the top view all
 * close the dialog through onBackPressed.
 */
package com.ralvinor.glance.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.util.CallBack;

//================================================================================
//==== Step Goal Dialog
//================================================================================

public class GoalDialog extends BaseDialog {
    // 5 (10000~) number picker
    private NumberPicker mPicker1, mPicker2, mPicker3, mPicker4, mPicker5;
    private TextView mCancel, mSave;
    private Context mContext;
    private CallBack mCb;
    /**
     * Starting goal from the constructor; read once by init when the views are set up.
     */
    private int mStepGoal;
    private View mTopView;

    /**
     * Switches both the digit layout in init and the formula in getPicker, so the two must be
     * changed together.
     */
    boolean mSelectDouble = false;

    private View.OnClickListener mSaveOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Detaching the listener first means a fast double tap delivers only one onSuccess
            // before the dialog closes.
            view.setOnClickListener(null);

            if (mCb != null)
            {
                mCb.onSuccess(getPicker());
            }
            // Closes even when no CallBack was given, in which case the picked value is dropped.
            onBackPressed();
        }
    };

    public GoalDialog(Context context, int themeResId, int stepGoal, CallBack cb)
    {
        super(context, themeResId);
        mContext = context;
        mCb = cb;
        mStepGoal = stepGoal;
    }
    /**
     * Same as the first constructor but also picks the four-digit layout.
     */
    public GoalDialog(Context context, int themeResId, int stepGoal, CallBack cb, boolean selectDouble)
    {
        super(context, themeResId);
        mContext = context;
        mCb = cb;
        mStepGoal = stepGoal;
        mSelectDouble = selectDouble;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_goal);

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
        mPicker4 = findViewById(R.id.picker4);
        mPicker5 = findViewById(R.id.picker5);

        mTopView = findViewById(R.id.top_view);

        init(mStepGoal);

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

    }

    /**
     * Gives each wheel a 0-9 range (picker1 only 0-6), then peels digits off the goal from the
     * highest place down, passing the remainder on to the next wheel.
     */
    private void init(double currentWeight)
    {
        int currentGoalInt = (int)Math.round(currentWeight);
        mPicker1.setMinValue(0);
        mPicker1.setMaxValue(6);
        mPicker1.setWrapSelectorWheel(true);

        mPicker2.setMinValue(0);
        mPicker2.setMaxValue(9);
        mPicker2.setWrapSelectorWheel(true);

        if(!mSelectDouble) {
            mPicker3.setMinValue(0);
            mPicker3.setMaxValue(9);
            mPicker3.setWrapSelectorWheel(true);
        }

        mPicker4.setMinValue(0);
        mPicker4.setMaxValue(9);
        mPicker4.setWrapSelectorWheel(true);

        mPicker5.setMinValue(0);
        mPicker5.setMaxValue(9);
        mPicker5.setWrapSelectorWheel(true);

        if(!mSelectDouble) {
            // Integer division already truncates, so floor and round leave each digit as is.
            // Example: 8500 gives 0, then 8500 gives 8, then 500 gives 5, then 0 and 0 for the
            // last two wheels; with picker1 capped at 6 this layout covers 0 to 69999.
            mPicker1.setValue((int) Math.floor(currentGoalInt / 10000));
            currentGoalInt = currentGoalInt % 10000;

            mPicker2.setValue((int) Math.floor(currentGoalInt / 1000));
            currentGoalInt = currentGoalInt % 1000;

            mPicker3.setValue((int) Math.round(currentGoalInt / 100));
            currentGoalInt = currentGoalInt % 100;

            mPicker4.setValue((int) Math.round(currentGoalInt / 10));
            currentGoalInt = currentGoalInt % 10;

            mPicker5.setValue((int) Math.round(currentGoalInt));
        }else{
            // Four-digit layout: 1234 puts 1 on picker1, 2 on picker2, 3 on picker4 and 4 on
            // picker5, skipping picker3.
            mPicker1.setValue((int) Math.floor(currentGoalInt / 1000));
            currentGoalInt = currentGoalInt % 1000;

            mPicker2.setValue((int) Math.floor(currentGoalInt / 100));
            currentGoalInt = currentGoalInt % 100;

            // In this mode picker3 gets no range and only shows the separator; getPicker ignores
            // its value.
            mPicker3.setDisplayedValues(new String[] { "." });

            mPicker4.setValue((int) Math.round(currentGoalInt / 10));
            currentGoalInt = currentGoalInt % 10;

            mPicker5.setValue((int) Math.round(currentGoalInt));
        }
    }

    /**
     * Reverses init by multiplying each wheel by its place, so wheels 0, 8, 5, 0, 0 give back
     * 8500; in the four-digit mode picker3 is left out.
     */
    private int getPicker()
    {
        return mSelectDouble ?  mPicker1.getValue() * 1000 + mPicker2.getValue() * 100 + mPicker4.getValue() * 10 + mPicker5.getValue(): mPicker1.getValue() * 10000 + mPicker2.getValue() * 1000 + mPicker3.getValue() * 100 + mPicker4.getValue() * 10 + mPicker5.getValue();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
