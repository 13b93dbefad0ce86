/*
 * Wraps one Animator built at construction according to the running API level, and forwards
 * interpolator, duration, start and listener calls to it. The interpolator and duration are also
 * remembered, so reverse can build a fresh animator with the radii swapped and the same settings.
 * Objects are made through SupportViewAnimationUtils, because the constructor is package-private.
 */
package com.app.flopyup.utils.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * A circular reveal: ViewAnimationUtils on API 21 and up; below that a fade with the radius
 * as a fraction of the larger radius stands in.
 */
public class SupportAnimator {

    /**
     * Callers implement all four callbacks; addListener adapts them to the platform Animator
     * listener.
     */
    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private final View view;
    private final int cx, cy;
    private final float startRadius, endRadius;
    private final Animator animator;
    private TimeInterpolator interpolator;
    /**
     * -1 marks a duration that was never set, so reverse leaves the new animator at its default
     * instead of copying a value.
     */
    private long duration = -1;

    /**
     * TargetApi only silences the lint check on the Lollipop-only call; the runtime SDK check
     * below decides which animator is built.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    SupportAnimator(View view, int cx, int cy, float startRadius, float endRadius) {
        this.view = view;
        this.cx = cx;
        this.cy = cy;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, endRadius);
        } else {
            // Alpha runs from startRadius/max to endRadius/max, so radii 0 to 200 fade from 0 to 1
            // and radii 200 to 0 fade out. When both radii are 0, the view stays fully opaque
            // instead of dividing by zero.
            float max = Math.max(startRadius, endRadius);
            animator = ObjectAnimator.ofFloat(view, View.ALPHA,
                    max == 0 ? 1 : startRadius / max, max == 0 ? 1 : endRadius / max);
        }
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    public void addListener(final AnimatorListener listener) {
        // Each call adds another adapter, and earlier listeners stay attached.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onAnimationRepeat();
            }
        });
    }

    /** The same reveal run backwards, with this one's interpolator and duration. */
    public SupportAnimator reverse() {
        // Builds a new animator instead of reversing this one, so this object's animator is left
        // untouched.
        SupportAnimator reverse = new SupportAnimator(view, cx, cy, endRadius, startRadius);
        if (interpolator != null) {
            reverse.setInterpolator(interpolator);
        }
        // A duration of 0 is copied; only the unset value -1 is skipped.
        if (duration >= 0) {
            reverse.setDuration(duration);
        }
        return reverse;
    }
}
