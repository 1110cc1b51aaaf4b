// Stand-in for com.google.android.gms.drive.MetadataBuffer (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive;

public interface MetadataBuffer
{
    int getCount();

    Metadata get(int index);

    void release();
}
