/*
 * Turns geofence transition intents from the Google Play services location client into local
 * broadcasts inside the app. onReceive stores the delivering Context in a field and passes intents
 * without an error flag to onHandleIntent, which reads the transition type and the request ids of
 * the triggering fences. Enter becomes a "custom_place_enter_event" broadcast and exit a
 * "custom_place_exit_event" broadcast, with the id under "geofence_for_gid_event". Any other
 * transition sends nothing.
 */
package velverix.context.places;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.List;

public class CustomGeoFenceListener extends BroadcastReceiver
{
    /**
     * Set at the start of each onReceive, before onHandleIntent runs, because onHandleIntent gets
     * the LocalBroadcastManager from it.
     */
    private Context mContext = null;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
            mContext = context;

            // An intent flagged with an error is dropped here, and no broadcast goes out for it.
            if (!LocationClient.hasError(intent))
            {
                onHandleIntent(intent);
            }
    }

    private void onHandleIntent(final Intent intent)
    {
        final int errorCode;
        if (LocationClient.hasError(intent))
        {
            errorCode = LocationClient.getErrorCode(intent);
        }
        else
        {
            final int geofenceTransition = LocationClient.getGeofenceTransition(intent);

            // Only enter and exit go on. Any other transition value falls to the empty else branch
            // and is ignored.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                final List<Geofence> triggerList =
                        LocationClient.getTriggeringGeofences(intent);

                // Ids are copied in list order. With fences "a" and "b" triggering, the array
                // holds {"a", "b"}, and the broadcasts go out in that order.
                final String[] triggerIds = new String[triggerList.size()];

                for (int i = 0; i < triggerIds.length; i++)
                {
                    triggerIds[i] = triggerList.get(i).getRequestId();
                }
                Intent responseIntent = null;
                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                {
                    responseIntent = new Intent("custom_place_enter_event");
                }
                else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                {
                    responseIntent = new Intent("custom_place_exit_event");
                }
                // Each request id is passed on in its own broadcast, so receivers see one id per
                // broadcast even when several fences fired together.
                for (String triggerId : triggerIds)
                {
                    // The same key is rewritten on the shared intent for every id. Sending new
                    // Intent(responseIntent) gives each broadcast its own copy, so the next
                    // overwrite cannot change one already sent.
                    responseIntent.putExtra("geofence_for_gid_event", triggerId);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(responseIntent));
                }
            }
            else
            {
                // An invalid transition was reported
            }
        }
    }

}
