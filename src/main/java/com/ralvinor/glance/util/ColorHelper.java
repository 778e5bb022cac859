/*
 * Color utilities: blends two RGB colors and maps a numeric sum to one of eleven color resources.
 */
package com.ralvinor.glance.util;

import android.content.Context;

import com.ralvinor.glance.R;

public class ColorHelper {
	/**
	 * Blends each channel separately, with percentage as the weight of colorPrimary: at 0.25, a
	 * red of 200 against 0 gives 200*0.25 + 0*0.75 = 50.
	 */
	public static int getGradientColor(int colorPrimary, int colorSecondary, float percentage) {
		int r1 = (colorPrimary >> 16) & 0xFF;
		int g1 = (colorPrimary >> 8) & 0xFF;
		int b1 = (colorPrimary >> 0) & 0xFF;
		int r2 = (colorSecondary >> 16) & 0xFF;
		int g2 = (colorSecondary >> 8) & 0xFF;
		int b2 = (colorSecondary >> 0) & 0xFF;

		// Values above 1 are capped at 1, which returns colorPrimary exactly.
		if (percentage > 1) {
			percentage = 1;
		}

		int r = (int) (r1 * percentage + r2 * (1 - percentage));
		int g = (int) (g1 * percentage + g2 * (1 - percentage));
		int b = (int) (b1 * percentage + b2 * (1 - percentage));

		// Packs the channels back as 0xRRGGBB with a zero alpha byte: r=0x12, g=0x34, b=0x56 gives
		// 0x123456.
		return (((r << 8) + g) << 8) + b;
	}


    /**
     * Steps are 400 wide: a sum of 1000 falls in the third branch and gives intentsity_level_3.
     * Any sum of 4000 or more gives level 11, and any sum below 400, including a negative one,
     * gives level 1.
     */
    public static int colorSelector(Context mContext, long sum){
        int color;
        if(sum < 400){
            color = mContext.getResources().getColor((R.color.intentsity_level_1));
        } else if(sum < 800){
            color = mContext.getResources().getColor((R.color.intentsity_level_2));
        } else if(sum < 1200){
            color = mContext.getResources().getColor((R.color.intentsity_level_3));
        } else if(sum < 1600){
            color = mContext.getResources().getColor((R.color.intentsity_level_4));
        } else if(sum < 2000){
            color = mContext.getResources().getColor((R.color.intentsity_level_5));
        } else if(sum < 2400){
            color = mContext.getResources().getColor((R.color.intentsity_level_6));
        } else if(sum < 2800){
            color = mContext.getResources().getColor((R.color.intentsity_level_7));
        } else if(sum < 3200){
            color = mContext.getResources().getColor((R.color.intentsity_level_8));
        } else if(sum < 3600){
            color = mContext.getResources().getColor((R.color.intentsity_level_9));
        } else if(sum < 4000){
            color = mContext.getResources().getColor((R.color.intentsity_level_10));
        } else {
            color = mContext.getResources().getColor((R.color.intentsity_level_11));
        }
        return color;
    }

}
