/*
 * Abstract AnimatorUpdateListener with no members of its own, leaving onAnimationUpdate to
 * subclasses.
 */
package com.zensalin.callrecorder.patternlock;

import android.animation.ValueAnimator;

abstract class PatternAnimationListener implements ValueAnimator.AnimatorUpdateListener {
}
