// Stand-in for com.google.android.gms.drive.DriveResource (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Set;

public interface DriveResource
{
    DriveId getDriveId();

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    PendingResult<Status> untrash(GoogleApiClient client);

    PendingResult<Status> setParents(GoogleApiClient client, Set<DriveId> parentIds);

    interface MetadataResult extends Result
    {
        Metadata getMetadata();
    }
}
