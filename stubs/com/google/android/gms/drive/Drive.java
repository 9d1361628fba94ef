// Stand-in for com.google.android.gms.drive.Drive (Google Drive API for Android): the app-folder
// scope that Play Games saved games need at sign-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
