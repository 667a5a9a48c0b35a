/*
 * Keeps one shared record of the device's position and its reverse-geocoded place name, using the
 * Android location service. init builds the single instance, which picks an enabled coarse,
 * low-power provider, seeds the last known fix and loads saved recent locations. updateLocation
 * then requests fresh fixes and reports one result code to a Callback; a ten-second timeout, loss
 * of the provider or the first fix ends the request through stopUpdates. Each successful result
 * starts a background geocode that fills the address fields. A static simulation mode can replace
 * the coordinates, and recent locations are counted per address, persisted through
 * EdoRecentLocationDAL and returned in frequency order.
 */
package com.sytevia.common;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.dal.EdoRecentLocationDAL;
import com.sytevia.webengine40.EdoWebdoEngine;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EdoLocationManager implements LocationListener {
	static final String tag = EdoLocationManager.class.getSimpleName();
	private LocationManager locationManager;

	private String provider = "";

	private static EdoLocationManager instance;
	private Context context;
	/**
	 * Holds one of the STATUS_ constants below; STATUS_DOING marks a request in flight and makes
	 * updateLocation refuse a new one.
	 */
	private int status = STATUS_NOT_DEF;

	public static final int STATUS_NOT_DEF = 0;
	public static final int STATUS_READY = 1;
	public static final int STATUS_DOING = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_FAILED = 4;

	private Location location;
	private String addressLine = null;
	private String locationName = null;
	private static boolean	simulating = false;
	private static EdoLocation simulatedLocation = new EdoLocation();
	
	/**
	 * Set once a result has been delivered, so each updateLocation request reports at most one
	 * code; updateLocation clears it.
	 */
	private boolean callbackNotified;
	private Callback callback;

	// Fails a pending update when no location arrived in time
	Runnable timeoutRunnable = new Runnable() {
		// Acts only while still STATUS_DOING; passing null goes through the failure branch of
		// onLocationChanged, which reports -1 and removes the listener, or reports 0 when
		// simulating.
		public void run() {
			if (status == STATUS_DOING){
				onLocationChanged((Location) null);
			}
		}
	};

	/**
	 * Receives 0 when a fix arrived, -1 when the request failed, and -2 when it was refused
	 * because one was already running or no provider is enabled.
	 */
	public interface Callback{
		public void callback(int status);
	}

	/**
	 * Seeds the position from the provider's last known fix so the getters have a value before any
	 * update; when no provider is enabled, location stays null and no geocode starts.
	 */
	private EdoLocationManager(Context context) {
		this.context = context;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		provider = findBestProvider();
		if (!TextUtils.isEmpty(provider)){
			location = locationManager.getLastKnownLocation(provider);
			if (location != null){
				startGeocodeTask();
			}
		}
	}

	/**
	 * Only the first call creates the instance; later calls are ignored, and getInstance returns
	 * null until this has run.
	 */
	public static void init(Context context){
		if (instance == null){
			instance = new EdoLocationManager(context);
			instance.loadRecentLocations();
		}
	}

	public static EdoLocationManager getInstance(){
		return instance;
	}

	/**
	 * With enabledOnly set to true, getBestProvider returns only a provider that is currently
	 * enabled, or null when none matches, which callers test with TextUtils.isEmpty.
	 */
	private String findBestProvider() {
		// Create a criteria object to retrieve provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// Get the name of the best provider
		String bestProvider = locationManager.getBestProvider(criteria, true);

		return bestProvider;
	}

	/**
	 * The timeout is posted before registering, so a provider that never answers still ends the
	 * request; updates are asked for at most every 2000 ms or 500 m of movement. With no provider
	 * nothing happens and status stays unchanged.
	 */
	public void startUpdateLocation() {
		if (!TextUtils.isEmpty(provider)){
			status = STATUS_DOING;
			AQUtility.postDelayed(timeoutRunnable, 10 * 1000); 
			locationManager.requestLocationUpdates(provider, 2000, 500, this);
		}
	}

	public void updateLocation(Callback cb) {
		callback = cb;
		callbackNotified = false;
		// Looked up again on each call because providers can be switched on or off between calls.
		provider = findBestProvider();

		if (status == STATUS_DOING || TextUtils.isEmpty(provider)){
			notifyCallback(-2);
			return;
		}

		provider = findBestProvider();
		if (TextUtils.isEmpty(provider)){
			status = STATUS_FAILED;
			notifyCallback(-1);
		} else {
			startUpdateLocation();
		}
	}

	/**
	 * Delivers only the first result after updateLocation resets the flag; a success (0) also
	 * starts geocoding of the new fix and pushes it to EdoWebdoEngine, even when no callback is
	 * set.
	 */
	private void notifyCallback(int result){
		if (!callbackNotified){
			if (callback != null){
				callback.callback(result);
			}

			if (result == 0){
				startGeocodeTask();
				EdoWebdoEngine.updateCurrentLocation();
			}
			callbackNotified = true;
		}
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Status goes back to READY rather than DONE or FAILED, so getStatus reads READY after any
	 * finished request and the next updateLocation can start; removing the timeout keeps it from
	 * firing later.
	 */
	private void stopUpdates(){
		status = STATUS_READY;
		AQUtility.getHandler().removeCallbacks(timeoutRunnable);
		locationManager.removeUpdates(instance);
	}

	/**
	 * While simulating, real fixes are ignored and success is reported for the coordinates
	 * simulateLocation already stored; a null argument comes from the timeout and counts as a
	 * failure.
	 */
	public void onLocationChanged(Location location) {
		if ( simulating ) {
			notifyCallback(0);
			stopUpdates();
			return;
		}
		
		if (location == null){
			status = STATUS_FAILED;
			notifyCallback(-1);
		} else {
			status = STATUS_DONE;
			this.location = location;
			notifyCallback(0);
		}

		stopUpdates();
	}

	public void onProviderDisabled(String arg0) {
		if (arg0.equals(provider)){
			status = STATUS_FAILED;
			notifyCallback(-1);

			stopUpdates();
		}
	}

	public void onProviderEnabled(String arg0) {
	}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		if (arg0.equals(provider)){
			// AVAILABLE is ignored; losing the provider in use ends the request the same way a
			// disabled provider does.
			if (arg1 == LocationProvider.OUT_OF_SERVICE || arg1 == LocationProvider.TEMPORARILY_UNAVAILABLE){
				status = STATUS_FAILED;
				notifyCallback(-1);

				stopUpdates();
			}
		}
	}


	public Location getLocation(){
		return location;
	}
	
	public String getLocationName() {
	    return locationName;
	}
	/**
	 * Joins latitude and longitude with a comma, e.g. 48.5 and 2.25 give "48.5,2.25"; returns null
	 * before any fix.
	 */
	public String getLatLng(){
		if (location != null){
			return location.getLatitude() + "," + location.getLongitude();
		}
		return null;
	}
	
	/**
	 * Copies the current fix into an EdoLocation with string coordinates and no address; returns
	 * null when there is no fix.
	 */
	public EdoLocation getEdoLoc(){
		EdoLocation loc = null;
		if ( location != null ) {
			loc = new EdoLocation();
			loc.latitude = String.valueOf( location.getLatitude() );
			loc.longitude = String.valueOf( location.getLongitude() );
			loc.address = null; 
		}
		return loc;
	}

	/**
	 * Blocking Geocoder lookup for at most one address, with each of its lines followed by a
	 * space; any error, including a null location, is printed and yields an empty array.
	 */
	public String[] getLocationName(Context context){
		List<Address> addresses;
		String[] result = new String[0];
		try {
			addresses = (new Geocoder(context)).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0){
				result = new String[addresses.size()];
				for (int i = 0; i < addresses.size(); i++) {
					Address addr = addresses.get(i);
					StringBuffer addressStr = new StringBuffer();
					for (int j = 0; j <= addr.getMaxAddressLineIndex(); j++){
						addressStr.append(addr.getAddressLine(j) + " ");
					}
					result[i] = addressStr.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Stores the first address line and builds locationName from sub-locality, city and state
	 * joined by ", ", skipping empty parts and a state equal to the city. For example, an empty
	 * sub-locality with city Lyon and state Rhône gives "Lyon, Rhône". Both fields keep their old
	 * values when nothing is found or the lookup throws.
	 */
	private void resolveAddress(Context context){
		List<Address> addresses;
		try {
			addresses = (new Geocoder(context)).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0){
				Address addr = addresses.get(0);
				
				addressLine = addr.getAddressLine(0);
				StringBuffer locationName = new StringBuffer();
				
				String level = addr.getSubLocality();
				String city = addr.getLocality();
				String state = addr.getAdminArea();
				
				if (!TextUtils.isEmpty(level))
					locationName.append(level);
				
				if (!TextUtils.isEmpty(city))
				{
					if (locationName.length() > 0)
						locationName.append(", ");
					locationName.append(city);
				}
				
				if (!TextUtils.isEmpty(state) && !state.equals(city))
				{
					if (locationName.length() > 0)
						locationName.append(", ");
					locationName.append(state);
				}
				
				this.locationName = locationName.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void startGeocodeTask(){
    	new UpdateLocationAsyncTask().execute();
	}

    public class UpdateLocationAsyncTask extends AsyncTask<Void, Integer, Integer>{
    	@Override
    	protected void onPreExecute() {}
    	@Override
    	protected Integer doInBackground(Void... params) {
    		// Runs off the main thread because Geocoder lookups block; returns -2 without
    		// geocoding when there is no position yet.
    		if (location != null){
    			resolveAddress(context);
    			return 0;
    		} else {
    			return -2;
    		}
    	}
    	@Override
    	protected void onPostExecute(Integer result) {
    		
    	}
    }	

	/**
	 * Plain holder used for the current position, the simulated position and recent locations.
	 * Coordinates are strings, frequency counts saves, and lastUpdate is in seconds since the
	 * epoch; toString gives e.g. "Home(1.5,2.5)".
	 */
	public static class EdoLocation {
		public String address;
		public String latitude, longitude;
		public int	  frequency;
		public long   lastUpdate;
		public String  type;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(address).append("(").append(latitude).append(",").append(longitude).append(")");
			return sb.toString();
		}
	}
	
	/**
	 * Turning simulation on needs the address, latitude and longitude keys; a missing key throws
	 * inside the swallowed try and leaves the simulation state as it was, because simulating is
	 * set only after all three are read. Turning it off only clears the flag, so the simulated
	 * coordinates stay in location until the next real fix.
	 */
	public static void simulateLocation(boolean onOff, HashMap<String, Object> location) {
		if ( onOff ) {
			if ( simulatedLocation == null) {
				simulatedLocation = new EdoLocation();
			}
			try {
				simulatedLocation.address = location.get("address").toString();
				simulatedLocation.latitude = location.get("latitude").toString();
				simulatedLocation.longitude = location.get("longitude").toString();
				simulating = onOff;
				
				// try to update Geo info
				if ( instance != null ) {
					if ( instance.location == null ) { // late initialization here
						instance.location = new Location(LocationManager.GPS_PROVIDER); 
					}
					try {
						// Unparsable coordinates keep the previous values, but the geocode below
						// still runs.
						instance.location.setLatitude( Double.parseDouble( simulatedLocation.latitude ));
						instance.location.setLongitude( Double.parseDouble( simulatedLocation.longitude ));
					}
					catch ( Exception e) {
					}
					instance.startGeocodeTask(); // resolve the address of the simulated location
				}
			}
			catch ( Exception e) {
			}
		} else {
			simulating = false;
		}
	}

	private HashMap<String, EdoLocation> recentLocations = new HashMap<String, EdoLocation>();
	/**
	 * Orders by ascending frequency, so the least used locations come first; equal counts compare
	 * as 0.
	 */
	public static class RecentLocationComparator implements Comparator<EdoLocation> {
		public int compare(EdoLocation obj1, EdoLocation obj2) {
			if ( obj1.frequency > obj2.frequency ){ 
				return 1;
			}
			else if ( obj1.frequency == obj2.frequency ) {
				return 0;
			}
			return -1;
		}
	};

	private void loadRecentLocations() {
		// Runs once from init; stored entries with the same address replace earlier ones in the
		// map.
		List<EdoLocation> locList = EdoRecentLocationDAL.getData();
		for ( EdoLocation loc : locList ) {
			recentLocations.put(loc.address, loc);
		}
	}

	/**
	 * Missing keys are printed and leave fields null, and an entry without an address is not
	 * saved. A known address only gets its frequency raised and its timestamp refreshed, keeping
	 * the coordinates it was first saved with; e.g. a second save gives frequency 2. A new address
	 * starts at 1.
	 */
	public void saveRecentLocation(HashMap<String, ?> location) {
		EdoLocation loc = new EdoLocation();
		try {
			loc.address = location.get("address").toString();
			loc.latitude = location.get("latitude").toString();
			loc.longitude = location.get("longitude").toString();
		}
		catch ( Exception e) {
			e.printStackTrace();
		}
		if ( !TextUtils.isEmpty(loc.address) ) {
			EdoLocation existingLoc = recentLocations.get(loc.address);
			if ( existingLoc != null ) {
				existingLoc.frequency++;
				existingLoc.lastUpdate = System.currentTimeMillis()/1000;
				EdoRecentLocationDAL.update(existingLoc);
			}
			else {
				loc.frequency = 1;
				loc.lastUpdate = System.currentTimeMillis()/1000;
				recentLocations.put(loc.address, loc);
				EdoRecentLocationDAL.update(loc);
			}
		}
	}
	
	public List<EdoLocation> getRecentLocation() {
		// Returns null rather than an empty list when nothing is stored; otherwise it builds a
		// fresh sorted list on each call.
		if ( recentLocations.isEmpty() ) {
			return null;
		}
		List<EdoLocation> list = new LinkedList<EdoLocation>();
		list.addAll( recentLocations.values() );
		Collections.sort(list, new RecentLocationComparator() );
		return list;
	}
}
