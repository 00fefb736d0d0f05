// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filters {

    public static Filter eq(final SearchableField field, final Object value) {
        return new Filter() {
            @Override
            public boolean accepts(Metadata metadata) {
                return value.equals(field.valueOf(metadata));
            }
        };
    }

    public static Filter and(final Filter... filters) {
        return new Filter() {
            @Override
            public boolean accepts(Metadata metadata) {
                for (Filter filter : filters) {
                    if (!filter.accepts(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
