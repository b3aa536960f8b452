/*
 * Swaps a floating button for a toolbar of actions using timed animations. onFinishInflate looks
 * up both children by id, so the layout must contain them before show or hide is called. show and
 * hide each build one list of animators: the toolbar's from FeedAnimations plus a scale of the
 * button. play then runs that list as a single AnimatorSet that replaces any set still running.
 * The expanded flag makes a repeated call to the same method do nothing.
 */
package com.jt.ticker.newsfeeder.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.utils.FeedAnimations;

import java.util.List;

/**
 * Floating action button that opens into a toolbar of actions. Its direct children are the button
 * (R.id.fabtoolbar_fab) and the toolbar (R.id.fabtoolbar_toolbar), whose children are the action
 * buttons. show() shrinks the button away and lets the actions fly out of it; hide() reverses it.
 */
public class FABToolbarLayout extends RelativeLayout {

    /**
     * Animation length in milliseconds. The button's scale takes half of it, 150 ms.
     */
    private static final int DURATION = 300;

    private View fab;
    private ViewGroup toolbar;
    /**
     * This flips when show or hide is called, not when its animation ends. So a hide during a
     * running show is accepted and reverses it.
     */
    private boolean expanded = false;
    /**
     * The set last started, kept so the next play can cancel it.
     */
    private AnimatorSet animation;

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        fab = findViewById(R.id.fabtoolbar_fab);
        toolbar = (ViewGroup) findViewById(R.id.fabtoolbar_toolbar);
        // Collapsed at first: only the button shows.
        toolbar.setVisibility(View.INVISIBLE);
    }

    public void show() {
        if (expanded) {
            return;
        }
        expanded = true;
        List<Animator> animators = FeedAnimations.createEnterAnimators(toolbar, fabCenterX(),
                fabCenterY(), 1.0f, DURATION, DURATION / 2);
        // The button shrinks from full size to nothing in 150 ms with no delay, at the same time
        // as the toolbar's enter animators start.
        animators.add(scaleFab(1.0f, 0.0f, 0));
        // The scale set was added last, so this listener goes on it and not on the toolbar's
        // animators.
        animators.get(animators.size() - 1).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // A button scaled to nothing would still take touches.
                fab.setVisibility(View.INVISIBLE);
            }
        });
        play(animators);
    }

    public void hide() {
        if (!expanded) {
            return;
        }
        expanded = false;
        List<Animator> animators = FeedAnimations.createExitAnimators(toolbar, fabCenterX(),
                fabCenterY(), 1.0f, DURATION, 0);
        // The button regrows only after a 300 ms delay, so its 150 ms scale ends 450 ms after hide
        // starts.
        animators.add(scaleFab(0.0f, 1.0f, DURATION));
        // show left the button invisible at scale 0. It must be visible again for the growing
        // scale to be seen.
        animators.get(animators.size() - 1).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                fab.setVisibility(View.VISIBLE);
            }
        });
        play(animators);
    }

    /** The centre of the button in the toolbar's coordinates, which FeedAnimations works in. */
    private int fabCenterX() {
        // Example: button left 600, width 112 and toolbar left 40 give 600 + 56 - 40 = 616.
        return fab.getLeft() + fab.getWidth() / 2 - toolbar.getLeft();
    }

    private int fabCenterY() {
        return fab.getTop() + fab.getHeight() / 2 - toolbar.getTop();
    }

    private Animator scaleFab(float from, float to, int delay) {
        // scaleX and scaleY run together about the button's pivot, which is its centre unless set
        // otherwise.
        AnimatorSet scale = new AnimatorSet();
        scale.playTogether(ObjectAnimator.ofFloat(fab, "scaleX", from, to),
                ObjectAnimator.ofFloat(fab, "scaleY", from, to));
        scale.setDuration(DURATION / 2);
        scale.setStartDelay(delay);
        return scale;
    }

    private void play(List<Animator> animators) {
        // A show() or hide() still running is ended first, so the last call decides the state.
        if (animation != null) {
            animation.cancel();
        }
        animation = new AnimatorSet();
        animation.playTogether(animators);
        animation.start();
    }
}
