/*
 * Stores the pattern passed to savePattern through PatternStorage, with this activity as the
 * context.
 */
package com.zensalin.callrecorder.patternlock;

import com.zensalin.callrecorder.patternlock.storage.PatternStorage;

import java.util.List;

public class SetPatternActivity extends BaseSetPatternActivity {
    @Override
    protected void savePattern(List<PatternView.PatternCell> pattern) {
        PatternStorage.savePattern(pattern, this);
    }
}
