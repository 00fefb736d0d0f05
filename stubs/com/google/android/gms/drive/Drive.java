// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
