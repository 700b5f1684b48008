/*
 * Classifies a coordinate as home, office or other by treating the stored frequent-location points
 * of each type as polygon vertices and testing whether the coordinate lies inside. Every query
 * rereads the frequent-location rows from the database, so results follow its current contents.
 * Home is tested before office, so a point inside both polygons is reported as home.
 */
package velverix.context.location;

import android.content.Context;

import com.sromku.polygon.Point;
import com.sromku.polygon.Polygon;

import java.util.ArrayList;

import velverix.context.database.DBFunc;
import velverix.context.database.DataSourceHandler;
import velverix.util.constants.EnumConstants;

public class LocationClustering {

	private Context mContext = null;
	
	/**
	 * Holds one stored vertex as floats; the database strings are parsed into it, so any precision
	 * beyond float is dropped.
	 */
	class LocCacheMap {
		float latitude = 0;
		float longitude = 0;
		
		public float getLatitude() {
			return latitude;
		}
		public void setLatitude(float latitude) {
			this.latitude = latitude;
		}
		public float getLongitude() {
			return longitude;
		}
		public void setLongitude(float longitude) {
			this.longitude = longitude;
		}
		
	}
	
	public LocationClustering (Context context) {
		mContext = context;
	}
	
	/* return if any frequent location data exists in DB */
	public boolean isLocCacheMapAvailable () {
		boolean check = false;
		
		DataSourceHandler dbObj = DataSourceHandler.getInstance(mContext);
		ArrayList<DBFunc>array = dbObj.getFrequentLocationData();
		
		if (null != array && array.size() > 0) {
			check = true;
		} else {
			check = false;
		}
		
		if (null != array) {
			array.clear();
		}
		return check;
	}
	
	/**
	 * Falls through to OTHER when neither the HOME polygon nor the OFFICE polygon contains the
	 * point.
	 */
	public String clusterCurrentLocation (double latitude, double longitude) {
		String home = EnumConstants.LocationEnum.LocationTypeString.HOME.toString();
		String office = EnumConstants.LocationEnum.LocationTypeString.OFFICE.toString();
		String other = EnumConstants.LocationEnum.LocationTypeString.OTHER.toString();
		
		/* fetch all data points with the "HOME" */
		ArrayList<LocCacheMap> arrListHome = getLocCacheMap(home);
	
		/* do for HOME */
		boolean isHome = doPointInPolygonTest(latitude, longitude, arrListHome);
		if (isHome) {
			return home;
		}
		
		/* do for OFFICE */
		ArrayList<LocCacheMap> arrListOffice = getLocCacheMap(office);
		
		boolean isOffice= doPointInPolygonTest(latitude, longitude, arrListOffice);
		if (isOffice) {
			return office;
		}
		
		return other;
	}	
	
	/**
	 * Keeps the rows whose type matches locType ignoring case, in database order, which becomes
	 * the vertex order of the polygon; a lat or long string that is not a number makes
	 * Float.parseFloat throw.
	 */
	public ArrayList<LocCacheMap> getLocCacheMap(String locType) {
		ArrayList<LocCacheMap> locCacheMap = new ArrayList<LocCacheMap>();
		
		DataSourceHandler dbObj = DataSourceHandler.getInstance(mContext);
		ArrayList<DBFunc>array = dbObj.getFrequentLocationData();

		for (DBFunc obj : array) {
			if (obj.getLocationType().equalsIgnoreCase(locType)) {
				LocCacheMap locObj = new LocCacheMap();
				locObj.setLatitude(Float.parseFloat(obj.getLocationLat()));				
				locObj.setLongitude(Float.parseFloat(obj.getLocationLong()));				
				locCacheMap.add(locObj);				
			}
		}
		return locCacheMap;
	}
	
	
	/**
	 * Latitude is used as x and longitude as y for both the vertices and the tested point, and the
	 * query point is narrowed to float to match the vertex precision.
	 */
	public boolean doPointInPolygonTest(double latitude, double longitude, ArrayList<LocCacheMap> polygon) {
		Polygon.Builder polygonBuilder = new Polygon.Builder();
		
		for (int i = 0; i < polygon.size(); i++) {
			polygonBuilder.addVertex(new Point(polygon.get(i).getLatitude(), 
												 polygon.get(i).getLongitude()));
		}
		
		Polygon rootPolygon = polygonBuilder.build();
		
		return rootPolygon.contains(new Point((float)latitude, (float)longitude));
	}
	
}
