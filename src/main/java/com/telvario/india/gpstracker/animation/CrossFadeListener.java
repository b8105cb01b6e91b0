package com.telvario.india.gpstracker.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener of a cross-fade: subclasses swap the faded views when the animation ends.
 */
public abstract class CrossFadeListener extends AnimatorListenerAdapter {
    @Override
    public abstract void onAnimationEnd(Animator animation);
}
