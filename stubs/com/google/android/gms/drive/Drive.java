// Stand-in for com.google.android.gms.drive.Drive (Google Play services Drive, served by no
// registry): only the members the project calls. No Drive service stands behind it.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

public final class Drive
{
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>()
            {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener)
                {
                    throw new UnsupportedOperationException("Drive API not available");
                }
            },
            new Api.ClientKey<Api.Client>());

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi()
    {
        @Override
        public DriveFolder getRootFolder(GoogleApiClient client)
        {
            // Gives null in this stub, where Google Play services Drive returns the root folder of
            // the signed-in user's Drive.
            return null;
        }

        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client)
        {
            throw new UnsupportedOperationException("Drive API not available");
        }
    };

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account)
    {
        // Ignores both arguments here, unlike the library, which binds the client to them.
        return new DriveResourceClient();
    }
}
