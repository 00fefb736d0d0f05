// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean accepts(Metadata metadata);
}
