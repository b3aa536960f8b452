/*
 * Extends ViewPager with swipe locking and page-turn effects. The adapter records each page view
 * by position. On every scroll step, onPageScrolled first resets all children to identity
 * transforms. It then looks up the pages at position and position + 1 and, if both are still
 * attached, transforms them by the offset for the current effect. setTransitionEffect and
 * setPagingEnabled only store state, which is read on the next scroll step or touch.
 */
package com.jt.ticker.newsfeeder.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.jt.ticker.newsfeeder.utils.OutlineContainer;

/**
 * The article pager. While a page is turned, the page on the left and the one on the right are
 * moved, rotated, scaled or faded by the scroll offset as the chosen TransitionEffect says. The
 * adapter registers each page with setObjectForPosition so that both can be found.
 */
public class JazzyViewPager extends ViewPager {

    /** The names are stored in the "jazzy" preference and read back with valueOf. */
    public enum TransitionEffect {
        /**
         * Because the names are read back with valueOf, renaming a constant makes an already
         * stored name fail to parse.
         */
        Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
        RotateUp, RotateDown, Accordion
    }

    /** Colour of the outline an OutlineContainer page draws while it is turned. */
    public static int outlineColor = Color.WHITE;

    /**
     * Standard applies no transform beyond the reset.
     */
    private TransitionEffect effect = TransitionEffect.Standard;
    private boolean pagingEnabled = true;
    /**
     * Maps a position to a page view. Entries can go stale until the next setObjectForPosition
     * prunes them, so reads go through pageAt.
     */
    private final SparseArray<View> pages = new SparseArray<>();

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    /** Off, the pager ignores swipes (a page shown in full screen, a text selection). */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /**
     * put overwrites any view already stored for this position.
     */
    public void setObjectForPosition(View page, int position) {
        // Pages the adapter has taken out of the pager are dropped.
        for (int i = pages.size() - 1; i >= 0; i--) {
            // Any parent other than this pager counts as removed, including a page moved into
            // another view.
            if (pages.valueAt(i).getParent() != this) {
                pages.removeAt(i);
            }
        }
        pages.put(position, page);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, the pager neither intercepts nor handles touches, so no drag ever
        // starts and children receive the events.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        // Every child is reset on each step, including pages that are not turning. A page that
        // leaves the left/right pair therefore keeps no transform.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            reset(child);
            if (child instanceof OutlineContainer) {
                // The outline shows while a page moves and fades once it has settled.
                if (offset == 0) {
                    ((OutlineContainer) child).start();
                } else {
                    ((OutlineContainer) child).setOutlineAlpha(1.0f);
                }
            }
        }
        View left = pageAt(position);
        View right = pageAt(position + 1);
        // offset is 0 when a page rests, so only the reset applies then. If either page is missing
        // from the map or detached, this step gets no effect.
        if (offset > 0 && left != null && right != null) {
            animatePages(left, right, offset, offsetPixels);
        }
        // ViewPager requires subclasses to call super here. It also dispatches the scroll to
        // page-change listeners.
        super.onPageScrolled(position, offset, offsetPixels);
    }

    private View pageAt(int position) {
        View page = pages.get(position);
        // The parent check stops the effects from touching a view that is still in the map but was
        // taken out of the pager.
        return page != null && page.getParent() == this ? page : null;
    }

    private static void reset(View page) {
        // Resets pivot to the centre and every transform to identity. Effects that need another
        // pivot set it again after this.
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        page.setTranslationX(0);
        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setAlpha(1);
    }

    /**
     * offset runs from 0 (left page in place) to 1 (right page in place); offsetPixels is the same
     * in pixels. A translationX of offsetPixels holds the left page still, one of
     * offsetPixels - width the right page.
     */
    private void animatePages(View left, View right, float offset, int offsetPixels) {
        int width = getWidth();
        int height = getHeight();
        // Standard leaves both pages as reset() left them.
        switch (effect) {
            case Tablet:
                // At offset 0.5 both pages are turned 15 degrees: the left by 30 × 0.5, the right
                // by -30 × 0.5.
                left.setRotationY(30 * offset);
                right.setRotationY(-30 * (1 - offset));
                break;
            case CubeIn:
            case CubeOut:
                // Both turn about their shared edge, outward (CubeOut) or inward (CubeIn).
                float angle = effect == TransitionEffect.CubeOut ? 90 : -90;
                // With CubeOut at offset 0.25, the left page turns 22.5 degrees and the right
                // -67.5.
                left.setPivotX(width);
                left.setRotationY(angle * offset);
                right.setPivotX(0);
                right.setRotationY(-angle * (1 - offset));
                break;
            case FlipHorizontal:
            case FlipVertical:
                // Both pages stay in place; the left one shows for the first half of the turn.
                float leftAngle = 180 * offset;
                // At offset 0.5 the left page is at 90 degrees and the right at -90, both edge-on,
                // which is where the alpha switch below happens.
                float rightAngle = -180 * (1 - offset);
                left.setTranslationX(offsetPixels);
                right.setTranslationX(offsetPixels - width);
                if (effect == TransitionEffect.FlipHorizontal) {
                    left.setRotationY(leftAngle);
                    right.setRotationY(rightAngle);
                } else {
                    left.setRotationX(leftAngle);
                    right.setRotationX(rightAngle);
                }
                // At exactly 0.5 the right page takes over, since 0.5 is not below 0.5.
                left.setAlpha(offset < 0.5f ? 1 : 0);
                right.setAlpha(offset < 0.5f ? 0 : 1);
                break;
            case Stack:
                // The right page waits under the left one and grows while the left one slides off.
                right.setTranslationX(offsetPixels - width);
                // The right page is half size at offset 0 and full size at offset 1.
                right.setScaleX(0.5f + 0.5f * offset);
                right.setScaleY(0.5f + 0.5f * offset);
                // Children draw in index order, so the last child is on top. bringToFront runs
                // only when the left page is not already last, which avoids a relayout on every
                // step.
                if (indexOfChild(left) != getChildCount() - 1) {
                    left.bringToFront();
                }
                break;
            case ZoomIn:
            case ZoomOut:
                // Scaled about their shared edge, so the pages stay side by side.
                left.setPivotX(width);
                right.setPivotX(0);
                // At offset 0.5, ZoomIn gives both pages scale 1.5 and ZoomOut gives both 0.75.
                // The alpha lines then cross-fade them.
                float leftScale = effect == TransitionEffect.ZoomIn ? 1 + offset : 1 - 0.5f * offset;
                float rightScale = effect == TransitionEffect.ZoomIn ? 2 - offset : 0.5f + 0.5f * offset;
                left.setScaleX(leftScale);
                left.setScaleY(leftScale);
                right.setScaleX(rightScale);
                right.setScaleY(rightScale);
                left.setAlpha(1 - offset);
                right.setAlpha(offset);
                break;
            case RotateUp:
            case RotateDown:
                // The pages swing about a point at their top (RotateUp) or bottom (RotateDown).
                float pivotY = effect == TransitionEffect.RotateDown ? height : 0;
                // RotateUp at offset 0.5 tilts the left page 7.5 degrees and the right page -7.5.
                float tilt = effect == TransitionEffect.RotateDown ? -15 : 15;
                left.setPivotY(pivotY);
                right.setPivotY(pivotY);
                left.setRotation(tilt * offset);
                right.setRotation(-tilt * (1 - offset));
                break;
            case Accordion:
                // The left page folds to its right edge while the right one unfolds from its left.
                left.setPivotX(width);
                // At offset 0.3 the left page is 70% wide and the right 30%, together filling the
                // pager.
                left.setScaleX(1 - offset);
                right.setPivotX(0);
                right.setScaleX(offset);
                break;
        }
    }
}
