/*
 * Holds the updated calls in a public list field. The constructor stores the given list reference
 * directly.
 */
package com.zensalin.callrecorder.sync;

import com.zensalin.callrecorder.model.RecordedCall;

import java.util.List;

/**
 * What a Drive sync changed: the calls whose rows it updated.
 */
public class SyncResult {
    public List<RecordedCall> calls;

    public SyncResult(List<RecordedCall> calls) {
        this.calls = calls;
    }
}
