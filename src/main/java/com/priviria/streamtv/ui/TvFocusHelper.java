/*
 * Attaches focus feedback for D-pad navigation. A focused view grows to 105 percent over 120 ms
 * and rises to elevation 8, and it returns to normal size and zero elevation when focus leaves;
 * the border variants change only elevation. Each call replaces any focus listener already set on
 * the view, so the two-argument overloads keep another listener working by calling it after the
 * visual change.
 */
package com.priviria.streamtv.ui;

import android.view.View;

public final class TvFocusHelper {

    private TvFocusHelper() {}

    public static void attachFocusScale(final View view) {
        // A null view is ignored instead of failing.
        if (view == null) return;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start();
                    v.setElevation(8f);
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
                    v.setElevation(0f);
                }
            }
        });
    }

    /**
     * chainedListener may be null, and then this behaves like the one-argument form.
     */
    public static void attachFocusScale(final View view, final View.OnFocusChangeListener chainedListener) {
        if (view == null) return;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.animate().scaleX(1.05f).scaleY(1.05f).setDuration(120).start();
                    v.setElevation(8f);
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start();
                    v.setElevation(0f);
                }
                // Runs after the animation starts, so the chained listener sees the same focus
                // change that the visuals react to.
                if (chainedListener != null) {
                    chainedListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    /**
     * Changes elevation only, with no scaling.
     */
    public static void attachFocusBorder(final View view) {
        if (view == null) return;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setElevation(hasFocus ? 8f : 0f);
            }
        });
    }

    public static void attachFocusBorder(final View view, final View.OnFocusChangeListener chainedListener) {
        if (view == null) return;
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setElevation(hasFocus ? 8f : 0f);
                if (chainedListener != null) {
                    chainedListener.onFocusChange(v, hasFocus);
                }
            }
        });
    }
}
