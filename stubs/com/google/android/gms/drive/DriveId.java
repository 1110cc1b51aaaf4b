// Stand-in for com.google.android.gms.drive.DriveId (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

public interface DriveId
{
    DriveFile asDriveFile();

    DriveFolder asDriveFolder();
}
