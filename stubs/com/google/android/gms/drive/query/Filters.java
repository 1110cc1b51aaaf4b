// Stand-in for com.google.android.gms.drive.query.Filters (Google Play services Drive, served by no
// registry): only the members the project calls.
package com.google.android.gms.drive.query;

public class Filters
{
    public static <T> Filter eq(SearchableField<T> field, T value)
    {
        return new Filter();
    }
}
