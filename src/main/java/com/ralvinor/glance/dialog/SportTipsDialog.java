/*
 * Shows a full-screen sports tip, first with the image and text passed to the constructor, then
 * swapping every 5 seconds between two fixed tip pairs. A CountDownTimer drives the swap and
 * restarts itself from onFinish, so it keeps running until cancelled. It is started in setup and
 * again in onStart, and cancelled in onStop and when the close button cancels the dialog.
 */
package com.ralvinor.glance.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.ui.CustomFontTextView;

//================================================================================
//==== Show Sport Tips Dialog
//================================================================================

public class SportTipsDialog extends BaseDialog {

    private Context mContext;
    private CustomFontTextView close_tips;
    private CustomFontTextView tips_tv;
    private ImageView tips_bg;
    /**
     * The starting image and text, shown until the first 5 s swap.
     */
    private int bgRes;
    private int textRes;

    private int bg1 = R.drawable.sporttips_1_full;
    private int bg2 = R.drawable.sporttips_2_full;

    private int text1 = R.string.pairing_glance_tips1;
    private int text2 = R.string.pairing_glance_tips2;

    /**
     * Chooses the pair for the next swap: the first swap after 5 s shows pair 1, the next shows
     * pair 2, and so on.
     */
    private boolean isShow1 = true;


    /**
     * Only onFinish matters; the 1 s ticks do nothing, so each cycle is 5 s.
     */
    private CountDownTimer timer = new CountDownTimer(5000,1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (isShow1) {
                tips_bg.setImageResource(bg1);
                tips_tv.setText(text1);
            } else {
                tips_bg.setImageResource(bg2);
                tips_tv.setText(text2);
            }
            isShow1 = !isShow1;
            // Restarting here is what makes the rotation repeat.
            timer.start();
        }
    };

    public SportTipsDialog(Context context, int themeResId, int bgRes, int textRes){
        super(context, themeResId);
        mContext = context;
        this.bgRes = bgRes;
        this.textRes = textRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sport_tips);
        tips_bg = findViewById(R.id.tips_bg);
        tips_tv = findViewById(R.id.tips_tv);
        close_tips = findViewById(R.id.close_tips);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.disable_view)));

        setup();

    }

    private void setup(){
        tips_bg.setImageResource(bgRes);
        tips_tv.setText(textRes);
        timer.start();

        close_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        timer.start();
    }

    @Override
    protected void onStop() {
        timer.cancel();
        super.onStop();
    }

    /**
     * The cancel listener stops the timer once cancel() triggers it, in addition to the cancel in
     * onStop.
     */
    private void cancelDialog(){

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                timer.cancel();
            }
        });

        cancel();
    }

}
