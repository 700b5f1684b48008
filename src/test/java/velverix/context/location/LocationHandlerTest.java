/*
 * Feeds network-provider fixes through Robolectric's LocationManager shadow after Api.start. The
 * tests check which fixes the SDK keeps, the place type stored with each one in current_location,
 * and the local broadcasts it sends. The tests expect each kept fix to give a
 * location_changed_event and then a LOCATION vote. Place types are taken from the
 * frequent_location rows that addSquare writes as small squares.
 */
package velverix.context.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.context.database.DataSourceHandler;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest {

    /**
     * A fixed start time in epoch milliseconds keeps fix times reproducible; HOUR is one hour in
     * milliseconds.
     */
    private static final long T0 = 1_700_000_000_000L;
    private static final long HOUR = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private final List<String> events = new ArrayList<>();
    private DataSourceHandler db;
    /**
     * Elapsed-realtime clock stamped on the fixes; each delivered fix moves it on by one hour.
     */
    private long elapsedNanos = 0;

    @Before
    public void setUp() {
        // The network provider asks for no minimum distance, so a repeated position reaches the SDK.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        IntentFilter filter = new IntentFilter("location_changed_event");
        filter.addAction("votingmgr_start_voting");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each event as action=extra, using the extra name that belongs to that
                // action, so a single list shows the order of both kinds of event.
                events.add(intent.getAction() + "=" + intent.getStringExtra(intent.getAction().equals(
                        "location_changed_event") ? "location_changed_vals" : "votingmgr_voting_type"));
            }
        }, filter);
        db = DataSourceHandler.getInstance(app);
        Api.getInstance().start(app);
    }

    /** Delivers a fix through the LocationManager and waits for the SDK's AsyncTask to process it. */
    private void deliver(double latitude, double longitude, long time) throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        // Past the provider's own minimum interval, so only the SDK's rules decide.
        elapsedNanos += TimeUnit.HOURS.toNanos(1);
        fix.setElapsedRealtimeNanos(elapsedNanos);
        shadowOf(locationManager).simulateLocation(fix);
        // Runs the listener callback that was queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so when this empty task completes, the SDK's
        // task queued before it is done.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
        // Idles again so that work the task posts back to the main thread, such as local
        // broadcasts, is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> storedPlaceTypes() {
        List<String> types = new ArrayList<>();
        Cursor cursor = db.getReadableDatabase().query(DataSourceHandler.TABLE_CURRENT_LOCATION,
                new String[] { "location_type" }, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            types.add(cursor.getString(0));
        }
        cursor.close();
        return types;
    }

    private void addSquare(String type, double latitude, double longitude) {
        // Corners in ring order around the centre, each 0.001 degree off on both axes, so the
        // polygon is a square 0.002 degree on a side.
        double[][] corners = { { -1, -1 }, { -1, 1 }, { 1, 1 }, { 1, -1 } };
        for (double[] corner : corners) {
            ContentValues values = new ContentValues();
            values.put("location_type", type);
            values.put("latitude", "" + (latitude + corner[0] * 0.001));
            values.put("longitude", "" + (longitude + corner[1] * 0.001));
            db.getWritableDatabase().insert(DataSourceHandler.TABLE_FREQUENT_LOCATION, null, values);
        }
    }

    @Test
    public void keptFixesAreStoredWithAPlaceTypeAndAnnounced() throws Exception {
        deliver(10.0, 10.0, T0);
        // About 0.0005 degree east of the first fix and an hour later, so it is neither a repeat
        // nor a fast move, and it is kept.
        deliver(10.0, 10.0005, T0 + HOUR);

        List<String> types = storedPlaceTypes();
        assertEquals(2, types.size());
        // No frequent locations exist in this test, so any of the three non-transport types is
        // accepted.
        assertTrue(types.toString(), List.of("HOME", "OFFICE", "OTHER").containsAll(types));
        // Both kept fixes are announced with the extra false and then a LOCATION vote.
        assertEquals(List.of("location_changed_event=false", "votingmgr_start_voting=LOCATION",
                "location_changed_event=false", "votingmgr_start_voting=LOCATION"), events);
    }

    @Test
    public void repeatedOrTooFastFixesAreSkippedAndAFastMoveIsTransport() throws Exception {
        deliver(10.0, 10.0, T0);
        deliver(10.0, 10.0, T0 + HOUR);
        // About 11 m north, only 2 s after the first fix's time: the test expects it to be skipped
        // as too fast.
        deliver(10.0001, 10.0, T0 + 2000);
        // About 1.1 km north a minute after the first fix, roughly 18 m/s, so it is kept as
        // TRANSPORT. Its location change, the third event, carries true.
        deliver(10.01, 10.0, T0 + 60_000);

        List<String> types = storedPlaceTypes();
        assertEquals(2, types.size());
        assertEquals("TRANSPORT", types.get(1));
        assertEquals("location_changed_event=true", events.get(2));
    }

    @Test
    public void frequentLocationsClassifyHomeOfficeAndOther() throws Exception {
        addSquare("HOME", 10.0, 10.0);
        addSquare("OFFICE", 10.01, 10.0);
        // Centre of the OFFICE square.
        deliver(10.01, 10.0, T0);
        // 0.01 degree north of the OFFICE centre, outside both squares, so the type is OTHER.
        deliver(10.02, 10.0, T0 + HOUR);
        // Centre of the HOME square.
        deliver(10.0, 10.0, T0 + 2 * HOUR);

        db.getWritableDatabase().delete(DataSourceHandler.TABLE_FREQUENT_LOCATION, "location_type = ?",
                new String[] { "OFFICE" });
        // Outside the HOME square, the only one left, so the type is OTHER.
        deliver(10.03, 10.0, T0 + 3 * HOUR);

        assertEquals(List.of("OFFICE", "OTHER", "HOME", "OTHER"), storedPlaceTypes());
    }
}
