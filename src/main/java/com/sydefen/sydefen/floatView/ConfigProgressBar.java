/*
 * Custom horizontal seek bar that maps a touch's x position to an int clamped to [min, max],
 * redraws itself and reports real changes to a single listener. initProgress sets the range before
 * the value because setValue clamps against the current min and max.
 */
package com.sydefen.sydefen.floatView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar of the tuning windows: a tap or drag sets an int in [min, max] and tells the listener.
 */
public class ConfigProgressBar extends View {

    public interface ProgressChangedListener {
        void onProgressChanged(View view, int oldValue, int newValue);
    }

    /**
     * Until initProgress runs, min is 0 and max is 100.
     */
    int value, min, max = 100;
    ProgressChangedListener listener;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ConfigProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangedListener(ProgressChangedListener listener) {
        this.listener = listener;
    }

    public void initProgress(int value, int min, int max) {
        this.min = min;
        this.max = max;
        setValue(value);
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the touch, so the event goes on to the views behind it.
        if (!isEnabled()) {
            return false;
        }
        float r = getHeight() / 2f;
        int old = value;
        // The track ends are inset by r = height/2 so the knob fits. With width 220, height 20,
        // min 1 and max 10, a touch at x 110 gives 1 + round(100/200*9) = 1 + round(4.5) = 6.
        // Touches past either end clamp through setValue.
        setValue(min + Math.round((event.getX() - r) / (getWidth() - 2 * r) * (max - min)));
        // Only a changed value is reported, so dragging within one step sends nothing. A
        // programmatic setValue never notifies.
        if (value != old && listener != null) {
            listener.onProgressChanged(this, old, value);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The knob's x is the inverse of the touch mapping, which assumes max > min. Grey draws
        // the full track, then the accent colour draws the filled part and the knob, with stroke
        // r/3 and knob radius 2r/3.
        float r = getHeight() / 2f, x = r + (getWidth() - 2 * r) * (value - min) / (max - min);
        paint.setStrokeWidth(r / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(r, r, getWidth() - r, r, paint);
        paint.setColor(isEnabled() ? 0xFF4F9AE0 : Color.LTGRAY);
        canvas.drawLine(r, r, x, r, paint);
        canvas.drawCircle(x, r, r * 2 / 3, paint);
    }
}
