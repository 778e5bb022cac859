/*
 * Draws seven slots across the width with one floating bar per slot, each labeled with its hour
 * value. updateCount swaps in a new bar list and redraws. Nothing is drawn until a list has been
 * set.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;

import java.util.ArrayList;

public class SleepWeekGraph extends View {

	private Paint   paint;
	private Paint   paintText;
	
	private final int textSize = 35;
	private ArrayList<SleepWeekGraphBar> mDatas;

	/**
	 * hour is the label text. heightPercent scales against half the view height, and
	 * offsetFromTopPercent moves the bar down by that fraction of its own height.
	 */
	public static class SleepWeekGraphBar {
		public int hour;
		public float heightPercent;
		public float offsetFromTopPercent;
	}

	public SleepWeekGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SleepWeekGraph(Context context) {
		super(context);
		setup();
	}
	
	public void free(){
		if(mDatas != null){
			mDatas.clear();
			mDatas = null;
		}
		
		if(getDrawingCache() != null)
			getDrawingCache().recycle();
	}

	/**
	 * Empties the previously held list before keeping a reference to the new one, so a list handed
	 * in earlier is left empty.
	 */
	public void updateCount(ArrayList<SleepWeekGraphBar> datas) {
		if(mDatas != null){
			mDatas.clear();
			mDatas = null;
		}
		
		this.mDatas = datas;
		invalidate();
	}

	private void setup() {
		paint = new Paint();
		paintText = new Paint();
		
		paint.setColor(getResources().getColor(R.color.white_light)); 
		paint.setStyle(Paint.Style.FILL);
		paintText.setColor(getResources().getColor(R.color.white));
		paintText.setTextSize(35);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDatas != null) {
			float cleft = canvas.getClipBounds().left;
			float ctop = canvas.getClipBounds().top;
			float cright = canvas.getClipBounds().right;
			float cbottom = canvas.getClipBounds().bottom;

			float x, y, chartWidth, chartHeight;
			int i = 0;
			x = cleft;
			y = ctop;
			chartWidth = cright - cleft;
			chartHeight = cbottom - ctop;

			// Each slot is a seventh of the width. The 20px padding comes off the right side only,
			// so each bar sits at its slot's left edge.
			float itemWidth = (1.0f * chartWidth) / 7;
			float itempadding = 10;
			float itemWidthWithPadding = itemWidth
					- (itempadding + itempadding);
			
			float chartHalfHeight = chartHeight / 2.0f;
			float bottomY = chartHalfHeight;
			
			float dx = x;
			float dy = y;
			for (SleepWeekGraphBar value : mDatas) {
				float valueHeight = (chartHalfHeight * value.heightPercent);
				float left = dx + (i * itemWidth);
				float right = left + itemWidthWithPadding;
				// Example: chart height 400, heightPercent 0.5 and offset 0.2 give valueHeight
				// 100, top 200 - 100 + 20 = 120, and bottom 220.
				float top = bottomY - valueHeight + dy + valueHeight * value.offsetFromTopPercent;
				float bottom = top + valueHeight;
				canvas.drawRect(left, top, right, bottom, paint); // 绘制柱状
				
				
				float textX = left + itemWidthWithPadding / 2.0f - textSize / (value.hour > 9 ? 2.0f : 4.0f);
				// Bars shorter than 70px get their label above; taller bars get it inside, 1.5
				// text sizes below the top.
				float textY = valueHeight < 70 ? top - 10 : top + textSize * 1.5f;
				canvas.drawText("" + value.hour, textX, textY, paintText);
				i++;
			}
		}
	}
}
