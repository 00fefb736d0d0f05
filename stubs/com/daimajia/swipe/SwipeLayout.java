// Stand-in for AndroidSwipeLayout (not served by Maven Central): only what the app calls.
// A row that a swipe opens to show the view under it (its bottom view) and that closes again.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode {
        LayDown, PullOut
    }

    public enum DragEdge {
        Left, Right, Top, Bottom
    }

    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge dragEdge = DragEdge.Right;
    private View bottomView;
    private boolean open;
    private float downX;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(ShowMode showMode) {
        // Stored but never read; the library draws LayDown and PullOut differently.
        this.showMode = showMode;
    }

    /** The view a drag from this edge shows; it stays hidden while the row is closed. */
    public void addDrag(DragEdge edge, View bottomView) {
        // Each call replaces the last; the library keeps a bottom view per edge.
        this.dragEdge = edge;
        this.bottomView = bottomView;
        if (bottomView != null) {
            bottomView.setVisibility(open ? VISIBLE : INVISIBLE);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    /** Shows or hides the bottom view, and slides the row's surface (its top child) aside. */
    private void setOpen(boolean open) {
        this.open = open;
        if (bottomView != null) {
            bottomView.setVisibility(open ? VISIBLE : INVISIBLE);
            View surface = getChildAt(getChildCount() - 1);
            if (surface != bottomView) {
                int shift = open ? bottomView.getWidth() : 0;
                // The surface jumps at once, sideways even for Top and Bottom; the library
                // animates along the drag axis.
                surface.setTranslationX(dragEdge == DragEdge.Right ? -shift : shift);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > getWidth() / 8f;
    }

    /** A swipe away from the drag edge by a quarter of the width opens the row; back closes it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float towardsOpen = dragEdge == DragEdge.Right ? -dx : dx;
            if (towardsOpen > getWidth() / 4f) {
                open();
            } else if (-towardsOpen > getWidth() / 4f) {
                close();
            }
        }
        return true;
    }
}
