/*
 * Receives geofence transitions from the Google Play services location client and relays them
 * through LocalBroadcastManager as "geofence_enter_event" or "geofence_exit_event" broadcasts.
 * onReceive saves the Context and forwards intents without an error flag to onHandleIntent. That
 * method collects the request ids of every triggering fence and sends one broadcast per id under
 * "geofence_for_gid_event". Transitions other than enter and exit produce no broadcast.
 */
package velverix.context.places;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.List;

public class NativeGeoFenceListener extends BroadcastReceiver
{
    /**
     * Written by onReceive before onHandleIntent runs. The broadcast step needs it to reach the
     * LocalBroadcastManager.
     */
    private Context mContext = null;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
            mContext = context;

            // An intent that carries an error is dropped here, so no event is broadcast for it.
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

            // Other transition values skip the whole block, so listeners only ever get enter or
            // exit actions.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                final List<Geofence> triggerList =
                        LocationClient.getTriggeringGeofences(intent);

                // The array is sized from the triggering list. An empty list gives a zero-length
                // array, and then the loop below sends nothing.
                final String[] triggerIds = new String[triggerList.size()];

                for (int i = 0; i < triggerIds.length; i++)
                {
                    triggerIds[i] = triggerList.get(i).getRequestId();
                }
                Intent responseIntent = null;
                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
                {
                    responseIntent = new Intent("geofence_enter_event");
                }
                else if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
                {
                    responseIntent = new Intent("geofence_exit_event");
                }
                // Each triggering request id is sent in its own broadcast when several fences
                // fired at once.
                for (String triggerId : triggerIds)
                {
                    // Each id overwrites the previous one on the shared intent. Sending a fresh
                    // copy keeps the id in every broadcast already dispatched intact.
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
