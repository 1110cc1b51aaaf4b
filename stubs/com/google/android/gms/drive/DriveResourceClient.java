// Stand-in for com.google.android.gms.drive.DriveResourceClient (Google Play services Drive, served
// by no registry): only the members the project calls. Every task fails, as no Drive service
// stands behind it.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveResourceClient
{
    public Task<DriveFolder> getRootFolder()
    {
        return unavailable();
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query)
    {
        return unavailable();
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet)
    {
        return unavailable();
    }

    public Task<DriveContents> createContents()
    {
        return unavailable();
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents)
    {
        return unavailable();
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode)
    {
        return unavailable();
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet)
    {
        return unavailable();
    }

    public Task<Void> discardContents(DriveContents contents)
    {
        return unavailable();
    }

    /**
     * Tasks.forException gives an already-failed task: success listeners never run, and failure
     * listeners get this exception at once, where the real client waits on Drive.
     */
    private static <T> Task<T> unavailable()
    {
        return Tasks.forException(new UnsupportedOperationException("Drive API not available"));
    }
}
