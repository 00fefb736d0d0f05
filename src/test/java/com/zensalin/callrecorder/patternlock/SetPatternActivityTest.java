/*
 * Checks that SetPatternActivity saves a pattern only when it is drawn twice the same way and has
 * at least four dots. draw() turns dot indexes into touch events on the PatternView, and cells()
 * builds the matching cell list that PatternStorage compares against; StartGateTest reuses both.
 */
package com.zensalin.callrecorder.patternlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.patternlock.storage.PatternStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetPatternActivityTest {

    /** Draws through the given dots (row * 3 + column) with one finger. */
    static void draw(PatternView view, int... dots) {
        // Each dot sits in the centre of its third of the view. For dot 5 on a 300 by 300 view,
        // column 5 % 3 = 2 and row 5 / 3 = 1, so the touch lands at (250, 150).
        float cw = view.getWidth() / 3f;
        float ch = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = (dots[i] % 3 + 0.5f) * cw;
            float y = (dots[i] / 3 + 0.5f) * ch;
            // Every event shares one timestamp; a single DOWN starts the stroke, and the UP is
            // sent only after the last dot, so the whole list is one pattern.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    static List<PatternView.PatternCell> cells(int... dots) {
        List<PatternView.PatternCell> cells = new ArrayList<>();
        for (int dot : dots) {
            // Row comes first, the same row * 3 + column order that draw() uses, so cells(0, 3, 6,
            // 7) matches draw(view, 0, 3, 6, 7).
            cells.add(new PatternView.PatternCell(dot / 3, dot % 3));
        }
        return cells;
    }

    @Test
    public void aPatternDrawnTwiceAlikeIsSavedAndTwoThatDifferAreNot() {
        SetPatternActivity activity = Robolectric.buildActivity(SetPatternActivity.class).setup().get();
        PatternView view = activity.findViewById(R.id.pl_pattern);

        draw(view, 0, 1, 2, 5);
        // The second drawing differs only in its last dot, which is enough to keep anything from
        // being saved or the screen from closing.
        draw(view, 0, 1, 2, 4);
        assertFalse(PatternStorage.hasPattern(activity));
        assertFalse(activity.isFinishing());

        draw(view, 0, 3, 6, 7);
        draw(view, 0, 3, 6, 7);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertTrue(PatternStorage.matchesPattern(cells(0, 3, 6, 7), activity));
        // A list differing in one dot must not match, which shows the whole sequence is compared.
        assertFalse(PatternStorage.matchesPattern(cells(0, 3, 6, 8), activity));
    }

    @Test
    public void aPatternOfFewerThanFourDotsIsRefused() {
        SetPatternActivity activity = Robolectric.buildActivity(SetPatternActivity.class).setup().get();
        PatternView view = activity.findViewById(R.id.pl_pattern);
        // Three dots, even drawn twice alike, stay below the four-dot minimum.
        draw(view, 0, 1, 2);
        draw(view, 0, 1, 2);
        assertFalse(PatternStorage.hasPattern(activity));
    }
}
