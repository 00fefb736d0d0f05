// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

public class ExecutionOptions {
    public static final int CONFLICT_STRATEGY_OVERWRITE_REMOTE = 1;
    final boolean notifyOnCompletion;
    final String trackingTag;

    private ExecutionOptions(Builder builder) {
        notifyOnCompletion = builder.notifyOnCompletion;
        trackingTag = builder.trackingTag;
    }

    public static class Builder {
        private boolean notifyOnCompletion;
        private String trackingTag;

        public Builder setNotifyOnCompletion(boolean notify) {
            notifyOnCompletion = notify;
            return this;
        }

        public Builder setTrackingTag(String tag) {
            trackingTag = tag;
            return this;
        }

        /** The local copy is the only one, so it always wins. */
        public Builder setConflictStrategy(int strategy) {
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(this);
        }
    }
}
