/*
 * An Animator that hands duration, start delay, running state, start and cancel to a wrapped
 * ObjectAnimator and refuses any custom interpolator. It also holds the current step and a weak
 * reference to a target object. When setStep gets a new step and the target is missing or has been
 * collected, the whole animation is cancelled.
 */
package com.dordanor.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.support.v4.media.session.b_2;

import java.lang.ref.WeakReference;

public class StepperAnimation extends Animator {
    private ObjectAnimator animator;
    private int step;
    private WeakReference target;

    @Override
    public void cancel() {
        this.animator.cancel();
        super.cancel();
    }

    @Override
    public long getDuration() {
        return this.animator.getDuration();
    }

    @Override
    public long getStartDelay() {
        return this.animator.getStartDelay();
    }

    @Override
    public boolean isRunning() {
        return this.animator.isRunning();
    }

    @Override
    public Animator setDuration(long duration) {
        // Returns the wrapped animator, not this instance, so chained calls act on it.
        return this.animator.setDuration(duration);
    }

    @Override
    public void setInterpolator(TimeInterpolator interpolator) {
        throw new IllegalStateException("Stepper animation cannot have a custom interpolator");
    }

    @Override
    public void setStartDelay(long delay) {
        this.animator.setStartDelay(delay);
    }

    public void setStep(int step) {
        // Setting the same step again does nothing.
        if (this.step != step) {
            this.step = step;
            WeakReference weakReference = this.target;
            // The step is stored before this check, so it stays updated even when the animation is
            // cancelled.
            if (weakReference == null || weakReference.get() == null) {
                cancel();
                return;
            }
            b_2.a(this.target.get());

            throw null;
        }
    }

    @Override
    public void start() {
        this.animator.start();
    }
}
