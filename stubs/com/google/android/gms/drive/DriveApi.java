// Stand-in for com.google.android.gms.drive.DriveApi (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveApi
{
    DriveFolder getRootFolder(GoogleApiClient client);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    interface MetadataBufferResult extends Result
    {
        MetadataBuffer getMetadataBuffer();
    }

    interface DriveContentsResult extends Result
    {
        DriveContents getDriveContents();
    }
}
