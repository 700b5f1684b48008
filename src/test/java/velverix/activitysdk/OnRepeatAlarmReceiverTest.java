/*
 * Drives the sync path end to end. Two pending activity rows are inserted and Api.start schedules
 * the alarm; each test then fires that alarm and checks what reached the local SyncServer and
 * which rows stay unsynced. The tests expect an upload only on Wi-Fi and only when rows are
 * pending, and they expect a failed POST to leave the rows pending for the next alarm.
 */
package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import syncserver.SyncServer;
import velverix.context.database.DataSourceHandler;

@RunWith(RobolectricTestRunner.class)
public class OnRepeatAlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private DataSourceHandler db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        server = new SyncServer(0);
        // Points the upload at the local server; tearDown clears the property again.
        System.setProperty("velverix.sync.url", server.url());
        // This id becomes deviceid in the posted JSON.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        db = DataSourceHandler.getInstance(app);
        addActivity("walking", "12.5", 1000, "600");
        addActivity("running", "40", 2000, "300");
        Api.getInstance().start(app);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("velverix.sync.url");
    }

    private void addActivity(String type, String calories, long timestamp, String duration) {
        ContentValues values = new ContentValues();
        values.put("activity_type", type);
        values.put("calories", calories);
        values.put("timestamp", timestamp);
        values.put("duration", duration);
        db.getWritableDatabase().insert(DataSourceHandler.TABLE_ACTIVITY, null, values);
    }

    private void connectWifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Fires the alarm that start scheduled, then waits for the upload on AsyncTask's serial executor. */
    private void fireSyncAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the alarm receiver on the main looper; the upload it starts through AsyncTask runs
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task finishes, the
        // upload queued before it has finished too. The 10-second timeout keeps a stuck upload
        // from hanging the test.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void alarmUploadsUnsyncedRecordsOnWifiAndMarksThemSynced() throws Exception {
        connectWifi();
        fireSyncAlarm();

        // Exactly one POST is expected. It lists the records in _id order, gives every value,
        // timestamp included, as a JSON string, and leaves emailid and password empty.
        assertEquals(List.of("{\"deviceid\":\"device-7\", \"emailid\":\"\", \"password\":\"\", \"data\":["
                + "{\"actype\":\"walking\",\"calories\":\"12.5\",\"timestamp\":\"1000\",\"duration\":\"600\"},"
                + "{\"actype\":\"running\",\"calories\":\"40\",\"timestamp\":\"2000\",\"duration\":\"300\"}]}"),
                server.received);
        // After the successful upload, both rows are marked synced.
        assertTrue(db.getActivityDataNotSynched().isEmpty());
    }

    @Test
    public void failedUploadLeavesRecordsPendingForTheNextAlarm() throws Exception {
        connectWifi();
        // With the server stopped the POST cannot connect, and both rows must stay at synced = 0.
        server.stop();
        fireSyncAlarm();
        assertEquals(2, db.getActivityDataNotSynched().size());
    }

    @Test
    public void nothingIsPostedOffWifiOrWithNoUnsyncedRecords() throws Exception {
        // No network info has been set, so this alarm must not upload, and both rows stay pending.
        fireSyncAlarm();
        assertEquals(2, db.getActivityDataNotSynched().size());

        connectWifi();
        // Marks both rows synced, so the Wi-Fi alarm below finds nothing to send.
        db.updateSyncStatus(db.getActivityDataNotSynched());
        fireSyncAlarm();
        assertTrue(server.received.isEmpty());
    }
}
