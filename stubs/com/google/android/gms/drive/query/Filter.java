// Stand-in for com.google.android.gms.drive.query.Filter (Google Play services Drive, served by no
// registry): the type Filters.eq gives to Query.Builder.addFilter.
package com.google.android.gms.drive.query;

public class Filter
{
}
