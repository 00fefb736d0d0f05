/*
 * Record for one popup menu entry, holding an id, a title and an optional icon, that
 * ActionPopupMenu reads when it builds a row; none of these fields has a setter.
 */
package com.zensalin.callrecorder.l;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private String title;
    private Drawable icon;

    private int actionId = -1;

    /**
     * Starts false and nothing here changes it, so ActionPopupMenu's click handler always closes
     * the menu after a row click.
     */
    private boolean checked;

    public ActionItem() {
        this(-1, null);
    }

    public ActionItem(int actionId, String title) {
        this(actionId, title, null);
    }

    public ActionItem(int actionId, String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
        this.actionId = actionId;
    }

    public int getActionId() {
        return this.actionId;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isChecked() {
        return this.checked;
    }
}
