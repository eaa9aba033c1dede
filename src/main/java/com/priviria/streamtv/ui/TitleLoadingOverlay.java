/*
 * Builds a full-screen overlay over the activity's content root, stacking a backdrop image, a
 * darkening gradient and a centered logo, and uses the logo's reveal as a loading indicator. show
 * loads the images and makes the overlay visible. setIndeterminate, setProgress, complete and hide
 * all cancel the one shared animator first, so only one animation drives the logo at a time.
 */
package com.priviria.streamtv.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class TitleLoadingOverlay {
    private final FrameLayout root;
    private final ImageView backdrop;
    private final LogoRevealView logo;
    /**
     * Shared by every reveal call; null until the first indeterminate or completion animation is
     * created.
     */
    private ObjectAnimator revealAnimator;

    public TitleLoadingOverlay(Activity activity) {
        FrameLayout host = activity.findViewById(android.R.id.content);
        root = new FrameLayout(activity);
        root.setVisibility(View.GONE);

        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, match());

        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xB8080E1E, 0xE8080E1E}));
        root.addView(scrim, match());

        logo = new LogoRevealView(activity);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        root.addView(logo, new FrameLayout.LayoutParams(dp(activity, 620), dp(activity, 250), Gravity.CENTER));
        host.addView(root, match());
    }

    public void show(String backdropUrl, String logoUrl, String fallbackTitle) {
        ImageLoader.getInstance().load(backdropUrl, backdrop, 0, 1280, 720);
        boolean hasLogo = logoUrl != null && !logoUrl.trim().isEmpty();
        logo.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        if (hasLogo) {
            ImageLoader.getInstance().loadLogo(logoUrl, logo, new ImageLoader.LoadCallback() {
                @Override public void onComplete(boolean success) {
                    // A logo that loaded restarts the slow reveal; a failed one is hidden, leaving
                    // only the backdrop.
                    if (success) setIndeterminate();
                    else logo.setVisibility(View.GONE);
                }
            });
        }
        root.setVisibility(View.VISIBLE);
    }

    public void setIndeterminate() {
        if (revealAnimator != null) revealAnimator.cancel();
        logo.setRevealFraction(0f);
        // The property name must match the logo view's setRevealFraction setter. The reveal creeps
        // to 90 percent over 15 seconds, so the indicator never looks finished before complete
        // runs.
        revealAnimator = ObjectAnimator.ofFloat(logo, "revealFraction", 0f, 0.90f);
        revealAnimator.setDuration(15000);
        revealAnimator.start();
    }

    public void setProgress(int percent) {
        if (revealAnimator != null) revealAnimator.cancel();
        // Clamps to 0..1, so 45 gives 0.45 and 150 gives 1.0.
        logo.setRevealFraction(Math.max(0f, Math.min(1f, percent / 100f)));
    }

    public void complete(final Runnable afterCompletion) {
        if (revealAnimator != null) revealAnimator.cancel();
        // Continues from wherever the indeterminate or progress reveal stopped and finishes in 180
        // ms.
        revealAnimator = ObjectAnimator.ofFloat(logo, "revealFraction", logo.getRevealFraction(), 1f);
        revealAnimator.setDuration(180);
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Cancelling this animator, as hide or any later reveal call does, also ends it,
                // so the callback runs then too.
                if (afterCompletion != null) afterCompletion.run();
            }
        });
        revealAnimator.start();
    }

    public void hide() {
        if (revealAnimator != null) revealAnimator.cancel();
        root.setVisibility(View.GONE);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private static int dp(Activity activity, int value) {
        // For example, 620 dp at density 2.0 becomes 1240 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
