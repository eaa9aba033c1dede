/*
 * Draws the logo twice: first the whole drawable faded to alpha 72 of 255, then an opaque copy
 * clipped to the left revealFraction of the width. Example: width 400 and fraction 0.25 show x 0
 * to 100 fully opaque over the faint full logo.
 */
package com.priviria.streamtv.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public final class LogoRevealView extends AppCompatImageView {
    private float revealFraction;

    public LogoRevealView(Context context) { super(context); }
    public LogoRevealView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Clamps the value to 0 to 1 and redraws, so it can be driven directly by an animator.
     */
    public void setRevealFraction(float value) { revealFraction = Math.max(0f, Math.min(1f, value)); invalidate(); }
    public float getRevealFraction() { return revealFraction; }

    @Override protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        int save = canvas.save();
        canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 72);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        canvas.save();
        canvas.clipRect(0, 0, getWidth() * revealFraction, getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
}
