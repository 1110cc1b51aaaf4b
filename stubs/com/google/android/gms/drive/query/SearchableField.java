// Stand-in for com.google.android.gms.drive.query.SearchableField (Google Play services Drive, served
// by no registry): only the members the project calls.
package com.google.android.gms.drive.query;

public class SearchableField<T>
{
    public static final SearchableField<String> TITLE = new SearchableField<>();

    public static final SearchableField<String> MIME_TYPE = new SearchableField<>();
}
