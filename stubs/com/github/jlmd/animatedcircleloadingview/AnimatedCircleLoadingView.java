/*
 * Nothing happens before startDeterminate: setPercent and both stop calls return at once until it
 * has run, and a stop clears it, so only the first stop after each start repaints the circle and
 * calls the listener.
 */
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small replacement for the AnimatedCircleLoadingView library, which no registry here serves: a
 * circle whose arc shows the percent, filled green after stopOk and red after stopFailure. The
 * listener hears the outcome on the UI thread, whichever thread stopped the view.
 */
public class AnimatedCircleLoadingView extends View {

    private static final int COLOR_TRACK = Color.LTGRAY;
    private static final int COLOR_PROGRESS = Color.rgb(21, 101, 192);
    private static final int COLOR_OK = Color.rgb(46, 125, 50);
    private static final int COLOR_FAILURE = Color.rgb(198, 40, 40);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private AnimationListener animationListener;
    private boolean determinate;
    private int percent;
    private Boolean success;

    public interface AnimationListener {
        void onAnimationEnd(boolean success);
    }

    public AnimatedCircleLoadingView(Context context) {
        super(context);
    }

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void startDeterminate() {
        determinate = true;
        percent = 0;
        success = null;
        postInvalidate();
    }

    public void setPercent(int percent) {
        if (!determinate) return;
        this.percent = Math.max(0, Math.min(100, percent));
        postInvalidate();
    }

    public void stopOk() {
        stop(true);
    }

    public void stopFailure() {
        stop(false);
    }

    private void stop(final boolean ok) {
        if (!determinate) return;
        determinate = false;
        success = ok;
        postInvalidate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (animationListener != null) animationListener.onAnimationEnd(ok);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        if (success != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(success ? COLOR_OK : COLOR_FAILURE);
            canvas.drawOval(bounds, paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(COLOR_TRACK);
        canvas.drawOval(bounds, paint);
        paint.setColor(COLOR_PROGRESS);
        canvas.drawArc(bounds, -90f, percent * 3.6f, false, paint);
    }
}
