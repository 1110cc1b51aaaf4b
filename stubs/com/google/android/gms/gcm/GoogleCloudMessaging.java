// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM, served by
// no registry): only the members the project calls. register() asks no server: it gives a new id
// made from the package name, the sender ids and a random part, one per install as GCM gives.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private Context _context;

    private GoogleCloudMessaging(Context context)
    {
        _context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException
    {
        return _context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
