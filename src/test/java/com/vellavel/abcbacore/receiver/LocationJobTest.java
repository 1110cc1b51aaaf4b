/*
 * Fills a new operation's location from the device's last known location under Robolectric, with
 * two shadows. One shadow is a job scheduler that records each work intent it is given. The other
 * is a geocoder that answers from a static list of addresses. The test sets a GPS location and a
 * matching address, then taps the location button and answers the permission request. It hands the
 * recorded intent to SrvFetchAddress and idles the main looper, so the result posted back reaches
 * the field and the edited operation.
 */
package com.vellavel.abcbacore.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.vellavel.abcbacore.ActNewOperation;
import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.AppRunner;
import com.vellavel.abcbacore.JobSetup;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The location of a new operation filled from the device's last location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationJobTest.WorkKeepingJobScheduler.class, LocationJobTest.KnownPlacesGeocoder.class})
public class LocationJobTest
{
    /** The button asks for the permission; once granted, the last location goes through SrvFetchAddress into the field. */
    @Test
    public void locationButtonFillsTheCityAndCountryOfTheLastLocation()
    {
        Account account = JobSetup.newAccount("Ann", "Bob");
        ActNewOperation editor = JobSetup.newOperation(account);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.76);
        here.setLongitude(4.84);
        // The shadow LocationManager returns this as the last GPS location.
        shadowOf(editor.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.FRANCE);
        address.setLatitude(45.76);
        // The geocoder matches coordinates exactly, so the address uses the very values of the
        // location.
        address.setLongitude(4.84);
        address.setLocality("Lyon");
        address.setCountryName("France");
        KnownPlacesGeocoder.PLACES.add(address);

        AppRunner.tap(editor.findViewById(R.id.buttonDisplayMode));
        AppRunner.tap(editor.findViewById(R.id.buttonFindLocation));
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer a permission request itself, so the result is delivered by
        // hand after the permission is granted.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The job scheduler of the system starts the service with the queued work.
        WorkKeepingJobScheduler scheduler = Shadow.extract(editor.getSystemService(JobScheduler.class));
        // create() runs the service's onCreate before it is given the first recorded work item.
        Robolectric.buildService(SrvFetchAddress.class).create().get().onHandleWork(scheduler._work.get(0));
        // Runs what the service posted to the main thread, which fills the field.
        shadowOf(Looper.getMainLooper()).idle();

        // The field shows the locality and the country name joined by ", ".
        assertEquals("Lyon, France", ((EditText)editor.findViewById(R.id.editLocation)).getText().toString());
        assertEquals("Lyon, France", ((AppAbcba)editor.getApplication()).getOperationEditor().getOperation().getLocation());
    }

    /** Robolectric's job scheduler, keeping the work it is given so that a test can hand it to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        /**
         * Package-private so that the test can read it after Shadow.extract.
         */
        final List<Intent> _work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work)
        {
            // The intent is kept before delegating, so the job is still scheduled as usual.
            _work.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /** A geocoder knowing the addresses of a few places, in place of the geocoding service of a device. */
    @Implements(Geocoder.class)
    public static class KnownPlacesGeocoder
    {
        /**
         * Static because Robolectric creates the shadow instances itself; the test fills this list
         * beforehand.
         */
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES)
                if (place.getLatitude() == latitude && place.getLongitude() == longitude && found.size() < maxResults)
                    found.add(place);
            return found;
        }
    }
}
