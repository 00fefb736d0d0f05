// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/** A field that queries can filter on; each reads its value from a file's metadata. */
public abstract class SearchableField {
    public static final SearchableField TITLE = new SearchableField() {
        @Override
        Object valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };
    public static final SearchableField MIME_TYPE = new SearchableField() {
        @Override
        Object valueOf(Metadata metadata) {
            return metadata.getMimeType();
        }
    };
    public static final SearchableField TRASHED = new SearchableField() {
        @Override
        Object valueOf(Metadata metadata) {
            return metadata.isTrashed();
        }
    };

    abstract Object valueOf(Metadata metadata);
}
