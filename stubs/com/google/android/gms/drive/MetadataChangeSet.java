// Stand-in for com.google.android.gms.drive.MetadataChangeSet (Google Play services Drive, served by
// no registry): only the members the project calls. It keeps no values, as nothing sends it.
package com.google.android.gms.drive;

import java.util.Date;

public final class MetadataChangeSet
{
    public static class Builder
    {
        public Builder setTitle(String title)
        {
            return this;
        }

        public Builder setMimeType(String mimeType)
        {
            return this;
        }

        public Builder setStarred(boolean starred)
        {
            return this;
        }

        public Builder setLastViewedByMeDate(Date date)
        {
            return this;
        }

        public MetadataChangeSet build()
        {
            return new MetadataChangeSet();
        }
    }
}
