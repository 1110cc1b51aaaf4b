// Stand-in for com.google.android.gms.drive.Metadata (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

public interface Metadata
{
    DriveId getDriveId();

    boolean isFolder();

    boolean isTrashed();
}
