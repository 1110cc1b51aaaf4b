// Stand-in for GoogleAccountCredential of google-api-client-android, whose OAuth token comes from
// Google Play services (GoogleAuthUtil), which is not here: the account chosen in the account
// picker signs each request with the bearer token "<account name>", as the Drive replacement
// (stubs/servers/driveserver) accepts it. Only the members the project calls.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer
{
    private String _accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes)
    {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff)
    {
        return this;
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName)
    {
        _accountName = accountName;
        return this;
    }

    public final String getSelectedAccountName()
    {
        return _accountName;
    }

    public final Intent newChooseAccountIntent()
    {
        return AccountPicker.newChooseAccountIntent(null, null, new String[] {"com.google"}, true, null, null, null, null);
    }

    @Override
    public void initialize(HttpRequest request)
    {
        request.getHeaders().setAuthorization("Bearer " + _accountName);
    }
}
