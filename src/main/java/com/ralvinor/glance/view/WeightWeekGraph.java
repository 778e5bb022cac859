/*
 * Draws a week of weight data as filled bars. updateCount stores the bar list and invalidates,
 * then onDraw splits the clip width into 7 equal slots and draws one bar per entry, left to right,
 * with height proportional to its percent. free drops the list and recycles any drawing cache,
 * after which nothing is drawn until updateCount runs again.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;

public class WeightWeekGraph extends View {
	private Paint paintCycle;
	private ArrayList<WeightWeekGraphBar> mDatas;
	
	public WeightWeekGraph(Context context) {
		super(context);
		setup();
	}
	
	public WeightWeekGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public void free(){
		if(mDatas!=null){
			mDatas.clear();
			mDatas = null;
		}
		if(getDrawingCache()!=null){
			getDrawingCache().recycle();
		}
	}
	
	public void updateCount(ArrayList<WeightWeekGraphBar> datas){
		// The previous list is cleared in place, so a caller passing the same list instance again
		// would hand over an empty list.
		if(mDatas!=null){
			mDatas.clear();
			mDatas = null;
		}
		mDatas = datas;
		invalidate();
	}
	
	private void setup(){
		paintCycle = new Paint();
		paintCycle.setColor(getResources().getColor(R.color.activity_detail_bg_03));
		paintCycle.setStyle(Paint.Style.FILL);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
	    // 座標原點在左上角
    	
		if(mDatas!=null){
			float left   = canvas.getClipBounds().left;
			float top    = canvas.getClipBounds().top;
			float right  = canvas.getClipBounds().right;
			// 1/15 is about 6.7%; a 150-px clip puts the baseline at 140.
			float bottom = canvas.getClipBounds().bottom-(canvas.getClipBounds().bottom-top)*1.0f/15.0f;//留%7左右空間
			
			float width = right - left;
			float height = bottom - top;
			float iW = (width*1.0f)/7.0f;
			float parderPadding = 10.0f;
			// Only the right edge is inset by twice the padding, leaving a 20-px gap after each
			// bar; a 700-px width gives 100-px slots and 80-px bars.
			float inWiwithoutpadding = iW - (parderPadding*2.0f);
			
			AppLog.d("!!! width:"+width+", iW:"+iW+", inWiwithoutpadding:"+inWiwithoutpadding+", mdatasize:"+mDatas.size()+", left:"+left+", right:"+right);
			int count=0;
			for(WeightWeekGraphBar data:mDatas){
				// percent is a fraction of the usable height: 0.5 on 140 px gives a 70-px bar, and
				// values above 1 reach past the top.
				float groupheight = (height*data.percent);
				
				float startX = bottom-groupheight;
				
				// Entries past the 7th start beyond the right edge.
				float barstartleft = left+(count*iW);
				float barbottom = bottom;
				float barsetartright = barstartleft+inWiwithoutpadding;
				float barstartTop = startX;
				
				
				
				canvas.drawRect(barstartleft, barstartTop, barsetartright, barbottom, paintCycle);
				count++;
				
			}
		}
	}
	
	public static class WeightWeekGraphBar{
		public float percent;
	}
}
