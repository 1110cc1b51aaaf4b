// Stand-in for com.google.android.gms.drive.query.Query (Google Play services Drive, served by no
// registry): only the members the project calls. It keeps no filter, as nothing sends it.
package com.google.android.gms.drive.query;

public class Query
{
    public static class Builder
    {
        public Builder addFilter(Filter filter)
        {
            return this;
        }

        public Query build()
        {
            return new Query();
        }
    }
}
