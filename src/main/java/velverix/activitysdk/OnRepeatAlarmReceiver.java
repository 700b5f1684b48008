/*
 * On each alarm broadcast, when Wi-Fi is connected, reads the activity records not yet synced from
 * the local data source, builds a JSON-shaped payload by hand and posts it as form data on a
 * background task. onReceive fills the shared postData, db and _data fields before it starts
 * UploadSyncDataTask, which reads those fields and writes response and responseValue. A 2xx reply
 * marks the sent records as synced; any other outcome leaves them pending for a later broadcast.
 */
package velverix.activitysdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import velverix.context.database.DBFunc;
import velverix.context.database.DataSourceHandler;

public class OnRepeatAlarmReceiver extends BroadcastReceiver {

    /**
     * Runs the upload off the main thread; it reads the outer postData field, stores its result
     * in the outer response and responseValue fields, and marks the outer _data records synced
     * once the server has accepted them.
     */
    private class UploadSyncDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // The urls argument is never read; the endpoint is the velverix.sync.url system
            // property, by default the SDK's sync server.
            HttpPost httpPost = new HttpPost(System.getProperty("velverix.sync.url", "https://api.example/api/v1/syncdata"));
            StringEntity s = null;
            try {
                // The body is the whole postData string, which already starts with "data=", so the
                // server sees one form field named data.
                s = new StringEntity(postData);
                s.setContentEncoding("UTF-8");
                s.setContentType("application/x-www-form-urlencoded");
            } catch (UnsupportedEncodingException ex) {
                // If the entity can't be built, s stays null and the else branch returns an empty
                // responseValue without any network call.
                ex.printStackTrace();
            }
            if (s != null) {
                httpPost.setEntity(s);
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                HttpClient httpclient = new DefaultHttpClient();
                try {
                    // Protocol and I/O failures are swallowed, so response keeps its previous
                    // value and no exception reaches the task.
                    response = httpclient.execute(httpPost);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
                // Code to get the contents of returned HTTPResponse
                if (response != null) {
                    try {
                        // The body is read before the status is checked, so responseValue holds
                        // the server's reply even for error codes.
                        responseValue = inputStreamToString(response.getEntity().getContent()).toString();
                        // After a failed upload the records stay pending for a later alarm.
                        if (response.getStatusLine().getStatusCode() / 100 == 2) {
                            db.updateSyncStatus(_data);
                        }
                    } catch (IllegalStateException e) {
                    } catch (IOException e) {
                    }
                }
                // The client is shut down after each attempt, whatever the outcome, since every
                // run creates a new client.
                httpclient.getConnectionManager().shutdown();
            } else {
                responseValue = "";
            }
            return responseValue;
        }

        /**
         * Joins lines without their terminators, so a multi-line reply comes back as one
         * continuous string.
         */
        private StringBuilder inputStreamToString(InputStream is) throws IOException {
            String line = "";
            StringBuilder total = new StringBuilder();
            // Wrap a BufferedReader around the InputStream
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            // Read response until the end
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
            rd.close();
            // Return full string
            return total;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    public void onReceive(Context context, Intent intent) {

        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only a Wi-Fi connection triggers a sync; on any other network the broadcast does
        // nothing.
        if (mWifi.isConnected()) {
            db = DataSourceHandler.getInstance(context);
            _data = db.getActivityDataNotSynched();

            // An empty pending list sends no request, which also keeps the trailing-comma trim
            // below from running on an empty array.
            if (_data.size() > 0) {
                StringBuilder _sbjson = new StringBuilder();
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The email and password fields are sent blank; the device is identified only by
                // its Android ID.
                _sbjson.append("data={\"deviceid\":\"" + androidId + "\", \"emailid\":\"\", \"password\":\"\", \"data\":[");

                // Each record becomes one object with actype, calories, timestamp and duration,
                // all written as quoted strings.
                for (DBFunc dbFunc : _data) {

                    _sbjson.append("{");
                    _sbjson.append("\"");
                    _sbjson.append("actype");
                    _sbjson.append("\"");
                    _sbjson.append(":");
                    _sbjson.append("\"");
                    _sbjson.append(dbFunc.getActivityType());
                    _sbjson.append("\"");
                    _sbjson.append(",");

                    _sbjson.append("\"");
                    _sbjson.append("calories");
                    _sbjson.append("\"");
                    _sbjson.append(":");
                    _sbjson.append("\"");
                    _sbjson.append(new String(dbFunc.getCalories()));
                    _sbjson.append("\"");
                    _sbjson.append(",");

                    _sbjson.append("\"");
                    _sbjson.append("timestamp");
                    _sbjson.append("\"");
                    _sbjson.append(":");
                    _sbjson.append("\"");
                    _sbjson.append(String.valueOf(dbFunc.getTimestamp()));
                    _sbjson.append("\"");
                    _sbjson.append(",");

                    _sbjson.append("\"");
                    _sbjson.append("duration");
                    _sbjson.append("\"");
                    _sbjson.append(":");
                    _sbjson.append("\"");
                    _sbjson.append(new String(dbFunc.getDuration()));
                    _sbjson.append("\"");

                    _sbjson.append("},");
                }

                // Cuts from the last comma to the end, removing the separator after the final
                // object, so "...},{...}," becomes "...},{...}".
                _sbjson.replace(_sbjson.lastIndexOf(","), _sbjson.length(), "");
                _sbjson.trimToSize();

                // Closes the data array and the outer object opened in the prefix.
                _sbjson.append("]}");
                postData = _sbjson.toString();


                // The string argument is ignored; the task relies on postData, db and _data having
                // been set above before this call.
                new UploadSyncDataTask().execute("");

            }

        }

    }

    /**
     * Instance state shared between onReceive and the background task; each broadcast overwrites
     * postData and _data before starting a new upload.
     */
    String postData;
    DataSourceHandler db;
    ArrayList<DBFunc> _data;
    HttpResponse response;
    String responseValue;

    public void httpResponseCallback(String response) {

    }
}
