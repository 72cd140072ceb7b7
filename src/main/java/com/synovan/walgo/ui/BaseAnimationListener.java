package com.synovan.walgo.ui;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, so subclasses override only the ones they need.
 */
public class BaseAnimationListener implements Animation.AnimationListener {

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
