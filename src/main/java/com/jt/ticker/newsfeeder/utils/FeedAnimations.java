/*
 * Builds matching sets of property animators that fly a container's children toward or away from
 * one point while the container fades in or out. Both methods measure, for each child, the
 * distance from the child's centre to the point (mapLocationX, mapLocationY), scale it by
 * scaleRatio, and animate translationX and translationY between that offset and zero. Each
 * returned list holds two animators per child plus one alpha animator on the root, all with the
 * same duration and start delay, so the caller is expected to start them together.
 */
package com.jt.ticker.newsfeeder.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FeedAnimations {

    /**
     * Children start displaced toward the point and slide back to their laid-out positions. For
     * example, mapLocationX 500 and a child with left 100 and width 200 gives a centre of 200 and
     * a delta of 300. With scaleRatio 0.5 the child starts at translationX 150 and ends at 0.
     */
    public static List<Animator> createEnterAnimators(ViewGroup rootView, int mapLocationX, int mapLocationY, float scaleRatio, int duration, final int delay) {
        List<Animator> animatorList = new ArrayList<Animator>();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            // getLeft, getTop, getWidth and getHeight are only meaningful after layout; before
            // that they are 0, and the delta becomes the raw map coordinate.
            int deltaXDistance = mapLocationX - (view.getLeft() + view.getWidth() / 2);
            int deltaYDistance = mapLocationY - (view.getTop() + view.getHeight() / 2);
            ObjectAnimator transXAnim = ObjectAnimator.ofFloat(view, "translationX", (deltaXDistance) * scaleRatio, 0);
            ObjectAnimator transYAnim = ObjectAnimator.ofFloat(view, "translationY", (deltaYDistance) * scaleRatio, 0);
            transXAnim.setDuration(duration);
            transXAnim.setStartDelay(delay);
            transYAnim.setDuration(duration);
            transYAnim.setStartDelay(delay);
            animatorList.add(transXAnim);
            animatorList.add(transYAnim);
        }
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rootView, "alpha", 0.0f, 1.0f);
        // The root is made VISIBLE only when the fade actually starts, after the start delay. This
        // lets it stay hidden during the delay, for example after an earlier exit left it
        // INVISIBLE.
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                rootView.setVisibility(View.VISIBLE);
            }
        });
        alphaAnim.setDuration(duration);
        alphaAnim.setStartDelay(delay);
        animatorList.add(alphaAnim);
        return animatorList;
    }

    /**
     * Mirror of createEnterAnimators: children move from their own positions out to the scaled
     * offset toward the point.
     */
    public static List<Animator> createExitAnimators(ViewGroup rootView, int mapLocationX, int mapLocationY, float scaleRatio, int duration, final int delay) {
        List<Animator> animatorList = new ArrayList<Animator>();
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            int deltaXDistance = mapLocationX - (view.getLeft() + view.getWidth() / 2);
            int deltaYDistance = mapLocationY - (view.getTop() + view.getHeight() / 2);
            ObjectAnimator transXAnim = ObjectAnimator.ofFloat(view, "translationX", 0, (deltaXDistance) * scaleRatio);
            ObjectAnimator transYAnim = ObjectAnimator.ofFloat(view, "translationY", 0, (deltaYDistance) * scaleRatio);
            transXAnim.setDuration(duration);
            transXAnim.setStartDelay(delay);
            transYAnim.setDuration(duration);
            transYAnim.setStartDelay(delay);
            animatorList.add(transXAnim);
            animatorList.add(transYAnim);
        }
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rootView, "alpha", 1.0f, 0.0f);
        // INVISIBLE, not GONE, is set once the fade ends, so the container keeps its layout space.
        // The children's offsets stay as the child positions that a later enter animation reads.
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rootView.setVisibility(View.INVISIBLE);
            }
        });
        alphaAnim.setDuration(duration);
        alphaAnim.setStartDelay(delay);
        animatorList.add(alphaAnim);
        return animatorList;
    }

}
