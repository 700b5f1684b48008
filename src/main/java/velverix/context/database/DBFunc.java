/*
 * A plain holder filled by DataSourceHandler's queries, each of which sets only its own fields, so
 * an activity row leaves the location fields null and a location row leaves id and timestamp at 0.
 */
package velverix.context.database;

/**
 * One row read from DataSourceHandler: an activity record or a frequent location.
 */
public class DBFunc {

	long id;
	String activityType;
	String calories;
	long timestamp;
	String duration;
	String locationType;
	String locationLat;
	String locationLong;

	public String getActivityType() {
		return activityType;
	}

	public String getCalories() {
		return calories;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getDuration() {
		return duration;
	}

	public String getLocationType() {
		return locationType;
	}

	public String getLocationLat() {
		return locationLat;
	}

	public String getLocationLong() {
		return locationLong;
	}
}
