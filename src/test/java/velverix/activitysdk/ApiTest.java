/*
 * Checks that Api.start, run once under Robolectric, registers a location listener and schedules
 * the repeating sync alarm aimed at OnRepeatAlarmReceiver.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void startRequestsLocationUpdatesAndSchedulesTheSyncAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        Api.getInstance().start(app);

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Robolectric's LocationManager shadow records each listener passed to
        // requestLocationUpdates, so a non-empty list shows that location tracking started.
        assertFalse(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm's PendingIntent is read back through its shadow so that the receiver class
        // named in its saved Intent can be compared.
        assertEquals(OnRepeatAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
