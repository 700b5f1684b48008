package velverix.activitysdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import velverix.context.location.LocationHandler;

/**
 * The SDK's entry point: the app calls start once, and the SDK's parts send their local events
 * through it.
 */
public class Api {

    private static Api instance = null;

    private Context mContext = null;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /** Starts location tracking and the repeating alarm that syncs activity records. */
    public void start(Context context) {
        // Keeps the application context so the singleton never holds an Activity. This must run
        // before sendLocalEventMessage, which needs mContext.
        mContext = context.getApplicationContext();

        new LocationHandler(mContext).startLocationManager();

        // Same receiver and request code each time, so a repeated start replaces the earlier alarm
        // instead of adding a second one.
        PendingIntent syncIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(mContext, OnRepeatAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The first sync comes about fifteen minutes
        // after start, and the timing is inexact.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, syncIntent);
    }

    /** Sends an in-app broadcast with the given action and one string extra. */
    public void sendLocalEventMessage(String action, String extraName, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extraName, value);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
