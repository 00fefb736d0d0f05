/*
 * Application-wide holder for the state of the current call. It tracks whether a call is active
 * and whether it is being recorded or paused, along with the recording path, start time, contact
 * name, collected CountedEntry candidates and one pending IntentRequest. onCreate publishes the
 * instance for the static getters, refreshes permission states and, on a background task, adds the
 * current time to the front of the stored list of app start times. clearState resets all call
 * fields together but leaves pendingRequest until clearPendingRequest is called.
 */
package com.zensalin.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.android.billingclient.api.Purchase;
import com.zensalin.callrecorder.model.CountedEntry;
import com.zensalin.callrecorder.model.IntentRequest;
import com.zensalin.callrecorder.utils.CallRecordUtils;
import com.zensalin.callrecorder.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class CallRecorderApp extends MultiDexApplication {
    /**
     * Name candidates added through addCallInfo, read by resolveContactName and emptied by
     * clearState.
     */
    private List<CountedEntry> callInfos = new ArrayList<CountedEntry>();

    /**
     * instance is set in onCreate, so this getter and getInstance return null until onCreate has
     * run.
     */
    public static Context getAppContext() {
        return instance;
    }

    private static CallRecorderApp instance;

    public static CallRecorderApp getInstance() {
        return instance;
    }

    private String contactName;

    public long getCallStartTime() {
        return callStartTime;
    }

    private String recordingPath;
    /**
     * 0 means unset; resolveContactName measures each candidate's detectedAt against it.
     */
    private long callStartTime = 0;
    private boolean inCall = false;
    private boolean recording = false;
    private boolean recordingPaused = false;
    private IntentRequest pendingRequest;
    private void recordCallStartTime()
    {
        // Reads the stored times, inserts the current time at index 0 so the newest comes first,
        // and writes the list back off the main thread. Any Throwable is printed and ignored.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    List<Long> startTimes = CallRecordUtils.readAppStartTimes(CallRecorderApp.this);
                    startTimes.add(0,System.currentTimeMillis());
                    CallRecordUtils.writeAppStartTimes(CallRecorderApp.this,startTimes);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                return null;
            }
        };
        asyncTask.execute();
    }
    public void addCallInfo(CountedEntry countedEntry)
    {
        callInfos.add(countedEntry);
    }
    public void clearState()
    {
        // Resets every call field but not pendingRequest.
        recordingPath = null;
        recording = false;
        inCall = false;
        callStartTime = 0;
        contactName = null;
        recordingPaused = false;
        callInfos.clear();
    }

    public IntentRequest getPendingRequest() {
        return pendingRequest;
    }

    public String getContactName() {
        return contactName;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    /**
     * An explicit contact name wins. Otherwise it picks the entry with the highest count whose
     * detectedAt lies within 60 s of callStartTime; for example, start 100000 and detectedAt 130000
     * differ by 30000 and qualify. On equal counts the first entry is kept. With no match it
     * returns contactName unchanged.
     */
    public String resolveContactName()
    {
        if (!TextUtils.isEmpty(contactName))
            return contactName;
        // Reached only when contactName is null or empty, so with no matching entry that value is
        // returned as it is.
        String resolvedName = contactName;

        int size = callInfos.size();
        // Starting at 0 with a strictly-greater test means entries with a count of 0 or less are
        // never picked; the 60000 ms limit is also strict, so a gap of exactly 60 s does not
        // qualify.
        int maxCount = 0;

        for (int i=0;i<size;++i)
        {
            CountedEntry entry = callInfos.get(i);
            if (entry.count > maxCount && !TextUtils.isEmpty(entry.name)
                    && (Math.abs(entry.detectedAt - callStartTime) < 60000L))
            {
                maxCount = entry.count;
                resolvedName = entry.name;
            }
        }

        return resolvedName;
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isRecordingPaused() {
        return recordingPaused;
    }

    public void clearPendingRequest()
    {
        pendingRequest = null;
    }
    public void startPendingRequest(int requestCode,Intent intent)
    {
        // Replaces any request that was already pending.
        pendingRequest = new IntentRequest();
        pendingRequest.intent = intent;
        pendingRequest.requestCode = requestCode;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance already works in the calls that follow.
        instance = this;
        PermissionUtils.refreshPermissionStates();
        recordCallStartTime();
    }
    public void handlePurchase(Purchase purchase)
    {
    }
    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setRecordingPath(String recordingPath) {
        this.recordingPath = recordingPath;
    }

    public void setRecordingPaused(boolean recordingPaused) {
        this.recordingPaused = recordingPaused;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }
}
