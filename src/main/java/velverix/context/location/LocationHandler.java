/*
 * Receives platform location fixes and turns each accepted fix into a place label stored in the
 * local database. startLocationManager picks a provider and update interval from the enabled
 * providers. Each fix goes to a background task that drops repeats and fixes arriving within two
 * seconds of the last accepted one, then derives speed in km/h from that previous fix. At 20 km/h
 * or more the fix is labelled TRANSPORT; otherwise LocationClustering's polygon test labels it, or
 * the time of day does when no frequent locations are stored. The accepted fix becomes
 * lastLocation, which the background tasks read and write, and any provider enable, disable or
 * status change restarts the whole setup.
 */
package velverix.context.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

import velverix.activitysdk.Api;
import velverix.activitysdk.helperwrapper;
import velverix.context.database.DataSourceHandler;
import velverix.util.constants.EnumConstants;

import util.logger.Log;

public class LocationHandler implements LocationListener {

	private final Context mContext;

	/**
	 * The last accepted fix, used as the reference for duplicate filtering and speed; it stays
	 * null until the first fix is processed.
	 */
	private Location lastLocation = null;

	private LocationManager locationManager = null;

	/**
	 * Both flags are captured by initializeProviders and are not refreshed until the next
	 * re-setup.
	 */
	private boolean isGPSEnabled = false;

	private boolean isNetworkEnabled = false;

	/**
	 * Built only when GPS is enabled and set to null by stopLocationManager, so
	 * initializeProviders must run again before startLocationManager after a stop.
	 */
	Criteria criteria = null;

	private static final String TAG = "LocationManager";

	public LocationHandler(Context context) {

		mContext = context;

		locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		initializeProviders();
	}

	private void initializeProviders() {

		// getting GPS status
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// With neither provider enabled nothing is built, and startLocationManager then requests
		// no updates.
		if (!isGPSEnabled && !isNetworkEnabled)
			return;

		// criteria is only needed to pick the best provider when GPS is on
		if (isGPSEnabled) {
			criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setSpeedRequired(true);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
		}
	}

	public void startLocationManager() {
		Log.info(TAG, "start location manager process");

		// Times are milliseconds and distances meters: GPS updates come every 5 s once the device
		// has moved 250 m, network updates every 2 minutes with no distance threshold.
		long gpsTiming = 5000, nwTiming = 2 * 60 * 1000;
		int gpsDist = 250, nwDist = 0;
		String logSetting = "";

		if (locationManager != null) {

			if (isGPSEnabled) {

				// With enabledOnly true only enabled providers are candidates. If the
				// fine-accuracy criteria pick the network provider it gets the network settings,
				// any other choice gets the GPS settings, and no match falls back to GPS directly.
				String provider = locationManager.getBestProvider(criteria,
						true);

				if (provider != null) {

					if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {

						logSetting = " setting : nw:" + nwTiming + " : dist:"
								+ nwDist;

						locationManager.requestLocationUpdates(provider,
								nwTiming, nwDist, this);
					} else {
						logSetting = " setting : gps:" + gpsTiming + " : dist:"
								+ gpsDist;
						locationManager.requestLocationUpdates(provider,
								gpsTiming, gpsDist, this);
					}

				} else {

					logSetting = " setting : gps:" + gpsTiming + " : dist:"
							+ gpsDist;
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, gpsTiming, gpsDist,
							this);
				}

			} else if (isNetworkEnabled) {
				logSetting = " setting : nw:" + nwTiming + " : dist:" + nwDist;

				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, nwTiming, nwDist,
						this);
			}

		}

		Log.info(TAG, "using " + logSetting);

	}

	public void stopLocationManager() {

		Log.info(TAG, "stop location manager process");

		if (locationManager != null) {
			locationManager.removeUpdates(this);
			criteria = null;
		}
	}

	/**
	 * Labels the current moment by time of day. Weekends are HOME; on weekdays, strictly between
	 * 10:00 and 19:00 is OFFICE, after 21:00 or before 07:00 is HOME, and the gaps 07:00 to 10:00
	 * and 19:00 to 21:00 are OTHER. For example, Tuesday 20:15 falls in neither window and returns
	 * OTHER.
	 */
	private String doDayParting() {

		String appPlaceType = "";

		Calendar date1 = Calendar.getInstance();
		// Every boundary calendar and the current one below are given the same year, month and
		// day, so the comparisons depend only on the clock time.
		date1.set(0, 0, 0, 10, 0, 0);
		Date t1 = date1.getTime();

		Calendar date2 = Calendar.getInstance();
		date2.set(0, 0, 0, 19, 0, 0);
		Date t2 = date2.getTime();

		Calendar date3 = Calendar.getInstance();
		date3.set(0, 0, 0, 21, 0, 0);
		Date t3 = date3.getTime();

		Calendar date4 = Calendar.getInstance();
		date4.set(0, 0, 0, 7, 0, 0);
		Date t4 = date4.getTime();

		Calendar date = Calendar.getInstance();

		// The weekday is read before the date fields are overwritten, since the overwrite would
		// change it.
		int weekday = date.get(Calendar.DAY_OF_WEEK);

		date.set(0, 0, 0);
		Date t = date.getTime();

		if ((weekday == Calendar.SATURDAY) || (weekday == Calendar.SUNDAY)) {
			appPlaceType = EnumConstants.LocationEnum.LocationTypeString.HOME.toString();
		} else {

			if (t2.after(t) && t.after(t1)) {
				appPlaceType = EnumConstants.LocationEnum.LocationTypeString.OFFICE
						.toString();
			} else if (t.after(t3) || t.before(t4)) {
				appPlaceType = EnumConstants.LocationEnum.LocationTypeString.HOME.toString();
			} else {
				appPlaceType = EnumConstants.LocationEnum.LocationTypeString.OTHER.toString();
			}
		}
		return appPlaceType;
	}

	/**
	 * Each fix starts its own task, so the filtering, database reads and writes run off the
	 * calling thread.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// User location has changed

		// process the new location in background
		new processNewLocation().execute(location);
	}

	/**
	 * Filters, classifies and stores one fix. The whole body runs inside a catch-all, so a parse
	 * or database failure only prints the stack trace and leaves lastLocation unchanged.
	 */
	class processNewLocation extends AsyncTask<Location, Void, Void> {

		@Override
		protected Void doInBackground(Location... params) {

			if (params != null && params.length > 0) {
				Location locVal = params[0];

				if (locVal != null) {

					long timestamp_epoch = helperwrapper.helpers
							.getCurrentTimestamp_Epoch();

					try {

						long dateTimeStamp = helperwrapper.helpers
								.getCurrentDateEpoch();

						boolean isNewLocation = true;
						if (lastLocation != null) {

							// A fix at exactly the same coordinates is a repeat, and a moved fix
							// timestamped no more than 2000 ms after the last accepted one is
							// treated as too fast. Both are dropped without updating lastLocation,
							// so the next fix is still compared with the older one.
							if ((lastLocation.getLatitude() == locVal
									.getLatitude())
									&& (lastLocation.getLongitude() == locVal
											.getLongitude())) {
								Log.info(
										TAG,
										"found same location again : lastTime:"
												+ new Date(
														lastLocation
																.getTime())
														.toLocaleString());
								isNewLocation = false;
							} else if ((lastLocation.getTime() + 2000) >= locVal
									.getTime()) {
								Log.info(
										TAG,
										"found fast location change : lastTime:"
												+ new Date(
														lastLocation
																.getTime())
														.toLocaleString());
								isNewLocation = false;
							}
						}

						if (isNewLocation) {

							/* do calculations */
							float calculated_speed = inVehicleTracking(locVal,
									lastLocation);

							boolean inVehicleDetected = false;
							// For example, 500 m in 60 s is 8.33 m/s, which is 30 km/h, so that
							// fix counts as in a vehicle.
							if (calculated_speed >= 20) {
								inVehicleDetected = true;
							} else {
								inVehicleDetected = false;
							}

							// The detection result is broadcast as the string "true" or "false"
							// for every accepted fix, before any classification.
							Api.getInstance().sendLocalEventMessage(
									"location_changed_event",
									"location_changed_vals", ""
											+ inVehicleDetected);

							String placeType = "";
							String viaType = "";

							if (!inVehicleDetected) {
								// not in vehicle tracking by speed, so do
								// location calculations
								boolean needDayParting = false;
								LocationClustering locClustObj = new LocationClustering(
										mContext);

								// Polygon classification is used only when frequent locations
								// exist; otherwise the label comes from the time of day.
								if (locClustObj.isLocCacheMapAvailable()) {
									placeType = locClustObj
											.clusterCurrentLocation(
													locVal.getLatitude(),
													locVal.getLongitude());
									viaType = "pip";
								} else {
									needDayParting = true;
								}

								if (needDayParting) {
									placeType = doDayParting();
									viaType = "dayParting";
								}

								updateLocationInDb(placeType, locVal,
										dateTimeStamp, timestamp_epoch);

							} else { // in vehicle tracking by speed

								placeType = EnumConstants.LocationEnum.LocationTypeString.TRANSPORT
										.toString();
								viaType = "speed";

								updateLocationInDb(placeType, locVal,
										dateTimeStamp, timestamp_epoch);
							}

							if (lastLocation != null) {

								Log.info(TAG,
										"current Lat: "
												+ locVal.getLatitude()
												+ " , Long: "
												+ locVal.getLongitude()
												+ " , Network Speed: "
												+ locVal.getSpeed()
												+ " , Cal Speed: "
												+ calculated_speed
												+ " , dist: "
												+ locVal.distanceTo(lastLocation)
												+ " , distf: "
												+ distFrom(
														locVal.getLatitude(),
														locVal.getLongitude(),
														lastLocation.getLatitude(),
														lastLocation
																.getLongitude())
												+ " , InVehicleMet: "
												+ inVehicleDetected + " placeType : "
												+ placeType + " , via: "
												+ viaType);
							} else {

								Log.info(TAG,
										"current Lat: "
												+ locVal.getLatitude()
												+ " , Long: "
												+ locVal.getLongitude()
												+ " , Network Speed: "
												+ locVal.getSpeed()
												+ " , Cal Speed: "
												+ calculated_speed
												+ " , InVehicleMet: "
												+ inVehicleDetected + " placeType : "
												+ placeType + " , via: "
												+ viaType);
							}

							// Stored only after classification succeeds, so the next fix measures
							// speed against this one.
							lastLocation = locVal;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Records the fix with its place label, or an empty string if there is none, under the fixed
	 * source label "GPS" whichever provider produced it. It then asks the voting manager to start
	 * a LOCATION vote.
	 */
	private void updateLocationInDb(String placeType, Location locVal,
			long dateTimeStamp, long timestamp_epoch) {

		String currLoc = "";
		if ((placeType != null) && (placeType.length() > 0)) {
			currLoc = placeType;
		}

		/* Add the current GPS data into local db */
		DataSourceHandler db = DataSourceHandler.getInstance(mContext);

		db.addNewCurrentLocationData(dateTimeStamp,
				"" + locVal.getLatitude(), "" + locVal.getLongitude(),
				currLoc, "GPS", timestamp_epoch);

		Api.getInstance().sendLocalEventMessage(
				"votingmgr_start_voting",
				"votingmgr_voting_type",
				EnumConstants.VotingEnum.VotingTypeString.LOCATION.toString());

	}

	@Override
	public void onProviderDisabled(String provider) {
		// location provider / GPS was disabled

		// re set up all location system
		reSetupLocationSystem();
	}

	@Override
	public void onProviderEnabled(String provider) {

		// re set up all location system
		reSetupLocationSystem();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		// re set up all location system
		reSetupLocationSystem();
	}

	/**
	 * Order matters: stop removes updates and drops criteria, initializeProviders rereads the
	 * provider flags and rebuilds criteria, and only then can startLocationManager request updates
	 * again.
	 */
	private void reSetupLocationSystem() {
		stopLocationManager();
		initializeProviders();
		startLocationManager();
	}

	/**
	 * getSpeed takes the previous fix first, so the arguments are swapped here; the result is the
	 * km/h speed from tempLastLoc to locVal.
	 */
	public float inVehicleTracking(Location locVal, Location tempLastLoc) {

		return getSpeed(tempLastLoc, locVal);

	}

	/**
	 * Haversine great-circle distance on a 6371 km sphere, returned in meters; one degree of
	 * latitude gives about 111,195 m. It is used here only for logging next to
	 * Location.distanceTo.
	 */
	public static double distFrom(double lat1, double lng1, double lat2,
			double lng2) {
		double earthRadius = 6371; // in kilometers
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double rlat1 = Math.toRadians(lat1);
		double rlat2 = Math.toRadians(lat2);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLng / 2)
				* Math.sin(dLng / 2) * Math.cos(rlat1) * Math.cos(rlat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;

		double meterConversion = 1000;

		return dist * meterConversion;
	}

	private float getSpeed(Location lastLoc, Location currLoc) {

		// A missing fix on either side yields 0 rather than a speed.
		if (currLoc == null || lastLoc == null) {
			return 0;
		} else {
			float distance = currLoc.distanceTo(lastLoc);
			long timeDifference = currLoc.getTime() - lastLoc.getTime();

			/* Distance (m) * 1000 / TimeDifference (ms) = m/s */
			float speed = (distance * 1000) / timeDifference;
			return getFormattedSpeedInKMS(speed);
		}

	}

	/**
	 * Converts m/s to km/h, the same as multiplying by 3.6, so 10 m/s returns 36.
	 */
	public static float getFormattedSpeedInKMS(float speed_in_m_ps) {
		/*
		 * speed * 60(s) * 60(min) / 1000 (m)
		 */
		return (speed_in_m_ps * 60 * 60) / 1000;
	}
}
