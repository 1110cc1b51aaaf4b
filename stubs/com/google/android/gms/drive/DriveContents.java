// Stand-in for com.google.android.gms.drive.DriveContents (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.OutputStream;

public interface DriveContents
{
    OutputStream getOutputStream();

    PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet);

    void discard(GoogleApiClient client);
}
