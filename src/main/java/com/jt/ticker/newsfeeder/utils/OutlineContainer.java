/*
 * Frame layout that draws a rectangular outline around its children and can fade it out as an
 * Animatable. init sets up a stroke paint and 10dp padding on every side. dispatchDraw paints the
 * outline 5dp inside the edges after the children, using JazzyViewPager.outlineColor and the
 * current outlineAlpha. start posts the animator runnable, which lowers outlineAlpha each frame
 * over 500 ms and calls stop at the end, while setOutlineAlpha sets the alpha directly.
 */
package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;

public class OutlineContainer extends FrameLayout implements Animatable {

    private boolean running = false;
    private long startTime;
    private float outlineAlpha = 1.0f;
    private Paint paint;
	/**
	 * Cubic ease-out, f(x) = (x-1)^3 + 1, so f(1) = 1, f(0.5) = 0.875 and f(0) = 0.
	 */
	private final Interpolator interpolator = new Interpolator() {
		
	    @Override
	    public float getInterpolation(float t) {
	        t -= 1.0f;
	        return t * t * t + 1.0f;
	    }
	};

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            final long currentTime = AnimationUtils.currentAnimationTimeMillis();
            final long elapsedTime = currentTime - startTime;

            boolean done = elapsedTime >= 500L;

            if (done) {
                outlineAlpha = 0.0f;
                invalidate();
                stop();
            } else {
                // The input runs from 1 down to 0 as time passes, so alpha stays near 1 at first
                // and falls fastest near the end; at 250 ms it is f(0.5) = 0.875, drawn as paint
                // alpha 223.
                outlineAlpha = interpolator.getInterpolation(1.0f - elapsedTime / 500.0f);

                invalidate();
                // Integer division gives a 16 ms delay, roughly 60 frames per second.
                postDelayed(this, 1000 / 60);
            }
        }
    };

    public OutlineContainer(Context context) {
        super(context);
        init();
    }

    public OutlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OutlineContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Scales dp by the display density and truncates toward zero; for example, 2dp at density 1.5
     * gives 3 pixels.
     */
    public static int dpToPx(Resources res, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res
                .getDisplayMetrics());
    }


    private void init() {

        paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStrokeWidth(dpToPx(getResources(), 2));
        paint.setColor(getResources().getColor(R.color.holo_blue));
        paint.setStyle(Paint.Style.STROKE);

        final int padding = dpToPx(getResources(), 10);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        int OUTLINE_PADDING = 5; // dp
        final int padding = dpToPx(getResources(), OUTLINE_PADDING);

        // The color is checked on every draw, so a change to the shared outline color shows on the
        // next redraw.
        if (paint.getColor() != JazzyViewPager.outlineColor) {
            paint.setColor(JazzyViewPager.outlineColor);
        }
        paint.setAlpha((int) (255 * outlineAlpha));
        canvas.drawRect(new Rect(padding, padding, getMeasuredWidth() - padding,
                getMeasuredHeight() - padding), paint);
    }

    @Override
    public boolean isRunning() {
        return running;
    }
    

	public void setOutlineAlpha(float alpha) {
		this.outlineAlpha = alpha; 
	}

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            post(animator);
        }
    }
    
    @Override
    public void stop() {
        if (running) {
            running = false;
            removeCallbacks(animator);
        }
    }

}
