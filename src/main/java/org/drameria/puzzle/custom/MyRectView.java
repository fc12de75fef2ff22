/*
 * Draws the crop rectangle as a view whose measured size is what setSize last stored, ignoring the
 * parent's measure specs. onDraw fills the view with translucent grey and outlines it with a
 * 2-pixel black stroke; while width or height is zero it draws nothing. A new size takes effect
 * only after the view is laid out again.
 */
package org.drameria.puzzle.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rectangle view for {@link ActCusEditPic} to display the crop rectangle
 * 
 */
public class MyRectView extends View {
	
	private Paint paint;
	private float width;
	private float height;
	
	
	private void initPaint(){
		if(paint==null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);
		}
	}
	

	public MyRectView(Context context) {
		super(context);
		initPaint();
	}

	public MyRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public final void setSize(int w, int h){
		width = w;
		height = h;
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		if(width==0 || height==0)
			return;
		// Grey 180 at alpha 150 of 255, so the image stays visible underneath.
		canvas.drawARGB(150, 180, 180, 180);
		canvas.drawRect(0, 0, width, height, paint);
	}	
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.setMeasuredDimension((int)width, (int)height);
	}
}
