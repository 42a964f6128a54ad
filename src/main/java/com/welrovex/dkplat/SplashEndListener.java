/*
 * Animator listener that removes the given SplashScreenView once the exit animation it is attached
 * to finishes, so the splash stays visible until then.
 */
package com.welrovex.dkplat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.window.SplashScreenView;

class SplashEndListener extends AnimatorListenerAdapter {
    final SplashScreenView splashView;

    SplashEndListener(PluginFirstRunActivity activity, SplashScreenView splashView) {
        this.splashView = splashView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        splashView.remove();
    }
}
