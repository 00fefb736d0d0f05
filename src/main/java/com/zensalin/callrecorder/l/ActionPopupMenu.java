/*
 * Builds and shows a popup menu anchored to a view. The constructor inflates a horizontal or
 * vertical layout, addItem adds one clickable row per ActionItem, and show measures the content
 * and places the window on the side of the anchor with more room. It then points an arrow at the
 * anchor and picks an entry animation. A row click goes to the ActionListener and then closes the
 * menu, and the DismissListener hears only closings that no click caused, which is why
 * actionTriggered is shared by the click handler, show and onDismiss.
 */
package com.zensalin.callrecorder.l;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zensalin.automaticcallrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class ActionPopupMenu extends PopupBase implements
        PopupWindow.OnDismissListener {

    private View rootView;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private LayoutInflater inflater;
    private ViewGroup trackContainer;
    /**
     * This is the next insertion index in trackContainer and it counts separators as well as rows,
     * so three horizontal items end it at 5 while itemCount ends at 3.
     */
    private int childIndex;
    private int itemCount;
    /**
     * True once a row click has closed the menu; show resets it, and onDismiss reads it to skip
     * the DismissListener.
     */
    private boolean actionTriggered;
    private int orientation;
    /**
     * The constructor sets this to 5 and nothing in this class changes it, so applyAnimation takes
     * its position-based branch.
     */
    private int arrowPosition;
    private List<ActionItem> items = new ArrayList<ActionItem>();
    private ActionListener actionListener;
    private DismissListener dismissListener;
    private View anchor;
    private ScrollView scroller;
    /**
     * Measured once, on the first show, and reused after that, so rows added later do not change
     * the width used for placement.
     */
    private int menuWidth = 0;

    public ActionPopupMenu(Context context, int orientation) {
        super(context);
        this.orientation = orientation;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflateLayout(this.orientation == 0 ? R.layout.popup_horizontal
                : R.layout.popup_vertical);

        this.arrowPosition = 5;
        this.itemCount = 0;
    }

    /**
     * The arrow's left edge is estimated from the anchor centre and the up arrow's width. With
     * windowWidth 1080 the quarter is 270, so arrowLeft up to 270 picks the left style, 271 to 809
     * the center style, and 810 or more the right style.
     */
    private void applyAnimation(int windowWidth, int anchorCenterX, boolean isUp) {
        int arrowLeft = anchorCenterX - (arrowUp.getMeasuredWidth() / 2);

        switch (arrowPosition) {
            case 3:
                window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                return;
            case 1:
                window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                return;
            case 2:
                window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                return;
            case 4:
                window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                return;
            case 5:
                // choose the animation by where the arrow lies across the screen width
                if (arrowLeft <= windowWidth / 4) {
                    window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowLeft > windowWidth / 4 && arrowLeft < 3 * (windowWidth / 4)) {
                    window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    window.setAnimationStyle(isUp ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                return;
        }
    }

    /**
     * arrowDisplacement is measured from the popup's left edge, and subtracting half the arrow
     * width centres the arrow on it: a displacement of 100 with a 30-pixel arrow gives a margin of
     * 85. The other arrow is INVISIBLE, so it still keeps its space.
     */
    private void positionArrow(int direction, int arrowDisplacement) {
        ImageView shownArrow = (direction == R.id.arrow_up) ? arrowUp : arrowDown;
        ImageView hiddenArrow = (direction == R.id.arrow_up) ? arrowDown : arrowUp;
        int arrowWidth = arrowUp.getMeasuredWidth();
        shownArrow.setVisibility(ImageView.VISIBLE);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) shownArrow
                .getLayoutParams();
        param.leftMargin = arrowDisplacement - arrowWidth / 2;

        hiddenArrow.setVisibility(ImageView.INVISIBLE);
    }

    public void addItem(ActionItem action) {
        this.items.add(action);

        String title = action.getTitle();
        Drawable icon = action.getIcon();

        View container = (orientation == 0) ? inflater.inflate(
                R.layout.action_item_horizontal, null) : inflater.inflate(
                R.layout.action_item_vertical, null);

        ImageView img = container.findViewById(R.id.iv_icon);
        TextView text = container.findViewById(R.id.tv_title);
        // Because itemCount is captured before it is incremented, the reported position equals the
        // item's index in items, which is what getItem(position) expects.
        final int position = this.itemCount;
        final int actionId = action.getActionId();
        if (icon != null) {
            img.setImageDrawable(icon);

        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);

        } else {
            text.setVisibility(View.GONE);
        }

        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onActionClick(ActionPopupMenu.this, position,
                            actionId);
                }

                if (!getItem(position).isChecked()) {
                    // This is set before dismiss so that onDismiss, which runs while the window
                    // closes, sees the click and skips the DismissListener.
                    ActionPopupMenu.this.actionTriggered = true;
                    ActionPopupMenu.this.dismiss();
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        // Horizontal menus get a separator between neighbouring rows but never before the first
        // one, so n items add n-1 separators.
        if (orientation == 0 && itemCount != 0) {
            View sep = inflater.inflate(R.layout.horiz_separator, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            sep.setLayoutParams(params);
            sep.setPadding(5, 0, 5, 0);
            this.trackContainer.addView(sep, this.childIndex);

            ++this.childIndex;
        }

        this.trackContainer.addView(container, this.childIndex);

        ++this.itemCount;
        ++this.childIndex;
    }

    public ActionItem getItem(int index) {
        return this.items.get(index);
    }

    public void setActionListener(ActionListener cb) {
        this.actionListener = cb;
    }

    /**
     * onDismiss only runs once this has registered it with the window; a null listener is allowed
     * because onDismiss checks for it.
     */
    public void setDismissListener(DismissListener listener) {
        setOnDismissListener(this);

        dismissListener = listener;
    }

    public void setBackgroundColor(int color) {
        this.scroller.setBackgroundColor(color);
    }

    /**
     * childIndex and itemCount are not reset here, so rows should be added only after the layout
     * in use has been inflated.
     */
    public void inflateLayout(int layoutId) {
        this.rootView = inflater.inflate(layoutId, null);
        this.trackContainer = this.rootView
                .findViewById(R.id.tracks);

        this.arrowDown = this.rootView
                .findViewById(R.id.arrow_down);
        this.arrowUp = this.rootView.findViewById(R.id.arrow_up);
        this.scroller = this.rootView.findViewById(R.id.scroller);
        this.rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(this.rootView);
    }

    /**
     * displayPopup must run first to install the content and window flags, and the arrow and
     * animation are set before showAtLocation so they apply to this showing.
     */
    public void show(View anchor) {
        this.anchor = anchor;
        displayPopup();

        this.actionTriggered = false;

        int xPos, yPos, arrowPos;

        int[] location = new int[2];

        this.anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + this.anchor.getWidth(), location[1] + this.anchor.getHeight());

        this.rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootHeight = this.rootView.getMeasuredHeight();

        if (menuWidth == 0) {
            menuWidth = this.rootView.getMeasuredWidth();
        }

        DisplayMetrics metrics = new DisplayMetrics();

        this.windowManager.getDefaultDisplay().getMetrics(metrics);

        int winWidth = metrics.widthPixels;
        int winHeight = metrics.heightPixels;

        // Example: screen 1080, anchor left 900, width 100 and menu 400. Since 900+400 exceeds
        // 1080, x is 900-(400-100)=600, clamped at 0, and the arrow sits 950-600=350 pixels in.
        if ((anchorRect.left + menuWidth) > winWidth) {
            xPos = anchorRect.left - (menuWidth - this.anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;

            arrowPos = anchorRect.centerX() - xPos;

        } else {
            // A menu narrower than its anchor starts at the anchor's left edge; a wider anchor
            // gets the menu centred on it instead.
            if (this.anchor.getWidth() > menuWidth) {
                xPos = anchorRect.centerX() - (menuWidth / 2);
                arrowPos = anchorRect.centerX() - xPos;

            } else {
                xPos = anchorRect.left;

                arrowPos = anchorRect.centerX() - xPos;
            }
        }

        int dyTop = anchorRect.top;
        int dyBottom = winHeight - anchorRect.bottom;

        // Ties go below the anchor. With height 1920 and an anchor from 1500 to 1600 there are
        // 1500 pixels above and 320 below, so a 600-pixel menu goes at y 900.
        boolean onTop = dyTop > dyBottom;

        if (onTop) {
            // When the menu is too tall for the space above, it is pinned near the top and the
            // scroller is capped so it scrolls; the changed height stays for later show calls.
            if (rootHeight > dyTop) {
                yPos = 15;
                ViewGroup.LayoutParams l = this.scroller.getLayoutParams();
                l.height = dyTop - this.anchor.getHeight();

            } else {
                yPos = anchorRect.top - rootHeight;
            }

        } else {
            yPos = anchorRect.bottom;

            if (rootHeight > dyBottom) {
                ViewGroup.LayoutParams l = this.scroller.getLayoutParams();
                l.height = dyBottom;
            }
        }

        // A menu above the anchor shows the down arrow, and one below shows the up arrow.
        positionArrow(
                (onTop) ? R.id.arrow_down : R.id.arrow_up,
                arrowPos);

        applyAnimation(winWidth, anchorRect.centerX(), onTop);

        this.window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    @Override
    public void onDismiss() {
        // This fires for closings that no row click caused, such as an outside touch or a direct
        // dismiss call.
        if (!this.actionTriggered && this.dismissListener != null) {
            this.dismissListener.onDismiss();
        }
    }

    public interface DismissListener {
        public abstract void onDismiss();
    }

    public interface ActionListener {
        public abstract void onActionClick(ActionPopupMenu source, int position,
                                           int actionId);
    }
}
