/*
 * Draws a horizontal line across the full width and a vertical line down the full height, crossing
 * at the point given to setPosition. The color is fixed and the stroke is 0.5dp. While either
 * coordinate is -1, the initial value, only the normal view content is drawn.
 */
package com.sydefen.sydefen.floatView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sydefen.sydefen.util.ScreenUtils;

public class CrossLineView extends View {

    /**
     * The default of 2 is replaced in every constructor by 0.5dp converted to pixels.
     */
    private int strokeWidth = 2;
    private int lineColor = Color.parseColor("#4f9ae0");
    /**
     * -1 marks no position, so a real coordinate of exactly -1 also hides the cross.
     */
    float positionX = -1, positionY =-1;
    Paint paint;
    public CrossLineView(Context context) {
        super(context);
        strokeWidth = ScreenUtils.dpToPx(context, 0.5f);
    }

    public CrossLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = ScreenUtils.dpToPx(context, 0.5f);
    }

    public CrossLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = ScreenUtils.dpToPx(context, 0.5f);
    }

    public void setPosition(float x, float y){
        positionX = x;
        positionY = y;
        // invalidate schedules a redraw so the cross moves to the new point.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass draws first, so the lines are painted over the view's background and
        // content.
        super.draw(canvas);
        if(positionX == -1 || positionY == -1){
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // A new Paint is built on each draw; the field only holds the most recent one.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(lineColor);

        //横线
        canvas.drawLine(0f, positionY, width, positionY, paint);
        //竖线
        canvas.drawLine(positionX, 0, positionX, height, paint);

    }
}
