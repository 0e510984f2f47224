/*
 * Stand-in for the equalizer library view, which is not served here: three bars that bounce
 * while animating and lie low when stopped. a() starts them, h() stops them, d() tells whether
 * they move.
 */
package com.equalizer.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {
    private final Paint paint = new Paint();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#FF6F00"));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(animation -> invalidate());
    }

    public void setAnimationDuration(int duration) {
        animator.setDuration(duration);
    }

    public void a() {
        if (!animating) {
            animating = true;
            animator.start();
        }
    }

    public void h() {
        animating = false;
        animator.cancel();
        invalidate();
    }

    public boolean d() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float fraction = (Float) animator.getAnimatedValue();
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            // Each bar moves at its own phase, so the three never line up.
            float level = animating ? 0.2f + 0.8f * Math.abs((float) Math.sin(Math.PI * (fraction + i / 3f))) : 0.2f;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1f - level), left + barWidth, getHeight(), paint);
        }
    }
}
