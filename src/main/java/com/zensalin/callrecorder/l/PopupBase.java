/*
 * Wraps a PopupWindow for subclasses. The constructor creates the window with an outside-touch
 * interceptor, and setContentView stores and installs the view. displayPopup throws until a
 * content view is set, then configures size, background and touch flags before the subclass shows
 * the window.
 */
package com.zensalin.callrecorder.l;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupBase {

    protected WindowManager windowManager;
    protected PopupWindow window;
    protected View contentView;
    protected Drawable background = null;

    public PopupBase(Context context) {
        window = new PopupWindow(context);

        // Outside touches close the window and are consumed, while all other events pass on to
        // normal handling.
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();

                    return true;
                }

                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void dismiss() {

        window.dismiss();
    }

    /**
     * This is a hook for subclasses that displayPopup calls before it configures the window; it
     * does nothing here.
     */
    protected void prepare() {
    }

    protected void displayPopup() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        prepare();

        // Nothing in this class assigns background, so unless a subclass sets it an empty
        // BitmapDrawable is used and the window always gets a non-null background.
        if (background == null) {
            window.setBackgroundDrawable(new BitmapDrawable());

        } else {

            window.setBackgroundDrawable(background);
        }

        window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setContentView(contentView);
    }

    public void setContentView(View root) {
        contentView = root;

        window.setContentView(contentView);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }
}
