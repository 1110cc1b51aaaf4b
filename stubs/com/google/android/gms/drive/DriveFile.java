// Stand-in for com.google.android.gms.drive.DriveFile (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource
{
    int MODE_WRITE_ONLY = 536870912;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

    interface DownloadProgressListener
    {
    }
}
