// Stand-in for com.google.android.gms.drive.DriveFolder (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveFolder extends DriveResource
{
    String MIME_TYPE = "application/vnd.google-apps.folder";

    PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query);

    PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet);

    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents);

    interface DriveFolderResult extends Result
    {
        DriveFolder getDriveFolder();
    }

    interface DriveFileResult extends Result
    {
        DriveFile getDriveFile();
    }
}
