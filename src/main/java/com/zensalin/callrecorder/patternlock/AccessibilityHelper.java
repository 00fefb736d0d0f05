/*
 * Speaks text through accessibility services for a given view. On Jelly Bean and later it uses
 * View.announceForAccessibility. On older versions it builds and sends a
 * notification-state-changed event itself.
 */
package com.zensalin.callrecorder.patternlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

class AccessibilityHelper {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void announce(View view, CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.announceForAccessibility(text);
        else {
            Context context = view.getContext();
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.
                    getSystemService(Context.ACCESSIBILITY_SERVICE);
            // When accessibility is off, it returns before building any event.
            if (!accessibilityManager.isEnabled()) {

                return;
            }

            // Source, class name, package and enabled state come from the view, and the text is
            // appended to the event's text list.
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setSource(view);
            event.setClassName(view.getClass().getName());
            event.setPackageName(context.getPackageName());
            event.setEnabled(view.isEnabled());
            event.getText().add(text);
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }
}
