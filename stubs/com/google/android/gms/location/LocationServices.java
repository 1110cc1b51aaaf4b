// Stand-in for com.google.android.gms.location.LocationServices (Google Play services location):
// the served class only talks to the Play services app of a phone, which is not here. Only the
// members the project calls: API, whose client connects at once, and FusedLocationApi, whose last
// location is the one Android's LocationManager last had from its providers.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class LocationServices
{
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>()
            {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener)
                {
                    return new LocationClient(looper);
                }
            },
            new Api.ClientKey<Api.Client>());

    public static final FusedLocation FusedLocationApi = new FusedLocation();

    public static class FusedLocation
    {
        public Location getLastLocation(GoogleApiClient client)
        {
            LocationManager manager = (LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is read, so this gives null when only a network fix is cached,
            // whereas the fused provider of Play services also draws on network sources.
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    private static class LocationClient implements Api.Client
    {
        private final Handler _handler;
        private boolean _connected;

        LocationClient(Looper looper)
        {
            _handler = new Handler(looper);
        }

        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks)
        {
            _connected = true;
            // Success is always reported without binding any service, unlike the real client,
            // which can report failures such as missing Play services; posting delivers it on the
            // looper after connect returns.
            _handler.post(() -> callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS)));
        }

        public void disconnect() { _connected = false; }
        public boolean isConnected() { return _connected; }
        public boolean isConnecting() { return false; }
        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {}
        public boolean requiresSignIn() { return false; }
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {}
        public boolean requiresAccount() { return false; }
        public boolean requiresGooglePlayServices() { return false; }
        public boolean providesSignIn() { return false; }
        public Intent getSignInIntent() { return null; }
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
        public IBinder getServiceBrokerBinder() { return null; }
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
        public String getEndpointPackageName() { return "com.google.android.gms"; }
        public int getMinApkVersion() { return 0; }
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
