/*
 * A static entry point that builds a SupportAnimator with the same arguments as
 * ViewAnimationUtils.createCircularReveal.
 */
package com.app.flopyup.utils.reveal;

import android.view.View;

public class SupportViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int cx, int cy, float startRadius, float endRadius) {
        return new SupportAnimator(view, cx, cy, startRadius, endRadius);
    }
}
