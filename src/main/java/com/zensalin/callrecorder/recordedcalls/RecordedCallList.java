/*
 * Holds a public, mutable list of RecordedCall objects with no behavior of its own; the field
 * stays null until assigned.
 */
package com.zensalin.callrecorder.recordedcalls;

import com.zensalin.callrecorder.model.RecordedCall;

import java.util.List;

public class RecordedCallList {
    public List<RecordedCall> recordedCalls;
}
