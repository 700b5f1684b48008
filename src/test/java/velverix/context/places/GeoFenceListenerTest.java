/*
 * Checks the two geofence receivers under Robolectric. Each one takes a transition Intent and
 * re-sends it as local broadcasts, one for each triggering geofence, with its own enter and exit
 * actions. An Intent carrying an error code, or a transition other than enter or exit, must
 * produce no broadcast.
 */
package velverix.context.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoFenceListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // One filter takes all four actions, so a receiver that sends the wrong action still lands
        // in received and then fails the action check.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "custom_place_enter_event", "custom_place_exit_event",
                "geofence_enter_event", "geofence_exit_event" }) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The host's part: Play services' transition intent, sent to the manifest's receiver. */
    private void deliver(Class<?> listener, int transition, boolean withError) {
        // The explicit component sends the Intent straight to the listener class; the two request
        // ids make two triggering geofences.
        Intent intent = new Intent(app, listener).putExtra(LocationClient.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(LocationClient.EXTRA_REQUEST_IDS, new ArrayList<>(List.of("fence-1", "fence-2")));
        if (withError) {
            // The stub LocationClient treats the mere presence of this extra as an error, whatever
            // its value.
            intent.putExtra(LocationClient.EXTRA_ERROR_CODE, 1000);
        }
        app.sendBroadcast(intent);
        // Runs the listener and the local broadcasts it sends, both of which are dispatched on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvent(String action) {
        // Expects one broadcast for each geofence, in request-id order, each naming its id in
        // geofence_for_gid_event.
        assertEquals(2, received.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(action, received.get(i).getAction());
            assertEquals("fence-" + (i + 1), received.get(i).getStringExtra("geofence_for_gid_event"));
        }
        // Cleared so that the next delivery in the same test is checked on its own.
        received.clear();
    }

    @Test
    public void customListenerRebroadcastsEnterAndExit() {
        deliver(CustomGeoFenceListener.class, Geofence.GEOFENCE_TRANSITION_ENTER, false);
        assertEvent("custom_place_enter_event");
        deliver(CustomGeoFenceListener.class, Geofence.GEOFENCE_TRANSITION_EXIT, false);
        assertEvent("custom_place_exit_event");
    }

    @Test
    public void nativeListenerRebroadcastsEnterAndExit() {
        deliver(NativeGeoFenceListener.class, Geofence.GEOFENCE_TRANSITION_ENTER, false);
        assertEvent("geofence_enter_event");
        deliver(NativeGeoFenceListener.class, Geofence.GEOFENCE_TRANSITION_EXIT, false);
        assertEvent("geofence_exit_event");
    }

    @Test
    public void errorsAndOtherTransitionsGiveNothing() {
        for (Class<?> listener : List.of(CustomGeoFenceListener.class, NativeGeoFenceListener.class)) {
            deliver(listener, Geofence.GEOFENCE_TRANSITION_ENTER, true);
            // 4 is neither ENTER (1) nor EXIT (2) as the stub defines them.
            deliver(listener, 4, false);
        }
        // Neither listener may send anything in either case.
        assertTrue(received.isEmpty());
    }
}
