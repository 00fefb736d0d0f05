// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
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
