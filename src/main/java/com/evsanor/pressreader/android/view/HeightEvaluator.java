package com.evsanor.pressreader.android.view;

import android.animation.TypeEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's height: each step of a ValueAnimator.ofObject(evaluator, from, to) gives the
 * view the height in between.
 */
public class HeightEvaluator implements TypeEvaluator<Integer> {
    private final View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        // The height is interpolated linearly: from 0 to 200 at fraction 0.25 gives 50.
        int height = (int) (startValue + (endValue - startValue) * fraction);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The view must already have layout params. Setting them on every frame makes the view lay
        // out again.
        params.height = height;
        view.setLayoutParams(params);
        return height;
    }
}
