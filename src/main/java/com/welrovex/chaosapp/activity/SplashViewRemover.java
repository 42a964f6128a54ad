/*
 * Takes a SplashScreenView off screen once an animation finishes: an instance is attached as an
 * animator listener, and onAnimationEnd removes the view it holds.
 */
package com.welrovex.chaosapp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.window.SplashScreenView;

class SplashViewRemover extends AnimatorListenerAdapter {

    final SplashScreenView splashView;

    SplashViewRemover(SplashActivity splashActivity, SplashScreenView splashView) {
        this.splashView = splashView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.splashView.remove();
    }
}
