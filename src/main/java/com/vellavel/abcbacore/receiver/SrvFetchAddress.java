/*
 * Turns a Location into a street address on a JobIntentService background thread and hands the
 * result back through a ResultReceiver. startIntentService packs the receiver and location into an
 * intent and queues it; onHandleWork asks Geocoder for one address and calls
 * deliverResultToReceiver only when one is found. The _receiver field is set for each work item
 * before delivery uses it.
 */
package com.vellavel.abcbacore.receiver;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SrvFetchAddress extends JobIntentService {
    public final static int FAILURE_RESULT = 1;
    /**
     * Extra keys carry this prefix, so the sender and onHandleWork must use these same constants.
     */
    public final static String LOCATION_DATA_EXTRA = "com.vellavel.abcba.LOCATION_DATA_EXTRA";
    public final static String PACKAGE_NAME = "com.vellavel.abcba";
    public final static String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public final static String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public final static int SUCCESS_RESULT = 0;
    /**
     * Unique job ID for this service.
     */
    private static final int JOB_ID = 1001;

    /**
     * Holds the receiver of the work item being handled; it is reassigned at the start of each
     * onHandleWork.
     */
    protected ResultReceiver _receiver;

    public SrvFetchAddress() {
        super();
    }

    // Convenience method for enqueuing work in to this service.
    public static void startIntentService(Activity context, ResultReceiver receiver, Location location) {
        Intent intent = new Intent();
        intent.putExtra(RECEIVER, receiver);
        intent.putExtra(LOCATION_DATA_EXTRA, location);
        // Runs onHandleWork later on a background thread, not in the caller.
        enqueueWork(context, SrvFetchAddress.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        _receiver = intent.getParcelableExtra(RECEIVER);

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;

        try {
            // Geocoder runs synchronously here, which this background thread allows.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException | IllegalArgumentException ioException) {
            // Nothing is delivered when the geocoder fails
        }

        // Only deliver when an address was found
        if (addresses != null && addresses.size() != 0) {
            Address address = addresses.get(0);
            deliverResultToReceiver(SUCCESS_RESULT, address);
        }
    }

    private void deliverResultToReceiver(int resultCode, Address address) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT_DATA_KEY, address);
        // The address travels as a Parcelable in the bundle under RESULT_DATA_KEY, so the
        // receiving side reads it back with that key.
        _receiver.send(resultCode, bundle);
    }
}
