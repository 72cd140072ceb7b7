/*
 * Waits for a single location fix and returns it to the caller as an activity result. onCreate
 * starts listening on whichever of the GPS and network providers report as enabled. The first fix
 * from either one stops all updates and puts latitude and longitude, as strings, into the result
 * with the caller's URL and title. When a URL was given, the coordinates are also filled into it.
 * If neither provider is enabled, only an error message is shown and no result is set. onDestroy
 * stops listening so the listener is removed if the user leaves without a fix.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;
import com.synovan.walgo.utils.StringUtils;

public class GpsActivity extends ManagedDialogsActivity {

	/**
	 * Result extra key for longitude, used exactly as it stands; callers must read the value
	 * through this constant rather than a typed literal.
	 */
	public static final String LONGITUDE = "LONGTITUDE";
	public static final String LATITUDE = "LATITUDE";
	public static final String URL = "URL";
	public static final String TITLE = "TITLE";
	public static final String ORIGINAL_URL = "ORIGINAL_URL";
	
	private static final String LOGTAG = "GpsActivity";
	
	/**
	 * Non-null only while updates are registered; stopListening sets it back to null so a second
	 * call does nothing.
	 */
	LocationListener locationListener;
    
    private void newLocationReceived(Location loc) {
    	Log.d(LOGTAG, "location: lat=" + loc.getLatitude() +
    			" long=" + loc.getLongitude() + " provider=" + loc.getProvider() + " acc=" + loc.getAccuracy());
    	
    	//stop listening
    	stopListening();
    	
    	String url = getIntent().getStringExtra(URL);
    	String title = getIntent().getStringExtra(TITLE);
    	    	
    	Intent data = new Intent();
    	data.putExtra(LONGITUDE, Double.toString(loc.getLongitude()));
    	data.putExtra(LATITUDE, Double.toString(loc.getLatitude()));
    	data.putExtra(ORIGINAL_URL, url);
    	data.putExtra(TITLE, title);    	
    	
    	// Placeholders are replaced in upper and lower case. For example, with a fix at 52.5,
    	// 13.4, a URL holding "...latitude..." and "...LONGITUDE..." gets "52.5" and "13.4" in
    	// those places, while the untouched URL is still returned under ORIGINAL_URL.
    	if(StringUtils.hasLength(url)){
    		url = url.replace("..." + LATITUDE + "...", Double.toString(loc.getLatitude()));
    		url = url.replace("...LONGITUDE...", Double.toString(loc.getLongitude()));
    		
    		url = url.replace(("..." + LATITUDE + "...").toLowerCase(), Double.toString(loc.getLatitude()));
    		url = url.replace("...LONGITUDE...".toLowerCase(), Double.toString(loc.getLongitude()));
    		
    		Log.d(LOGTAG, "Resulting URL. url=" + url);
    		
    		// Set only when the input URL has length; otherwise the result carries no URL extra,
    		// only ORIGINAL_URL.
    		data.putExtra(URL, url);    		
    	}
    	   
    	super.finish(Activity.RESULT_OK, data);
    	
    }
    
    private void setProgressIndicator(boolean inProgress){
    	View pBar = findViewById(R.id.progressIndicator);
    	if(inProgress){
    		pBar.setVisibility(View.VISIBLE);    		
    	}else{
    		pBar.setVisibility(View.GONE);    		    				
    	}
    }
    
    private void displayError(){
		findViewById(R.id.title).setVisibility(View.GONE);
		setProgressIndicator(false);
		View err = findViewById(R.id.error_message);
		err.setVisibility(View.VISIBLE);
    }
    
    private LocationManager getLocationManager(){
    	return (LocationManager) getSystemService(Activity.LOCATION_SERVICE);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.gps_view);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	startListening();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	//we do not want the options
    	return false;
    }

    private void startListening(){
		LocationManager mgr = getLocationManager();
		
    	boolean gps_enabled = false;
    	boolean network_enabled = false;

    	// Each provider check is wrapped on its own, so an exception from one is logged and
    	// counted as disabled without skipping the check of the other.
    	try {
			gps_enabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			Log.e(LOGTAG, "is gps provider enabled failed", e);
		}

    	try {
    		network_enabled = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	} catch (Exception e) {
			Log.e(LOGTAG, "is network provider enabled failed", e);
		}
    	
    	Log.d(LOGTAG, "gps_provider=" + gps_enabled + " network provider=" + network_enabled);
    	
    	if(!gps_enabled && !network_enabled) {
    		//no provider available: hide title and show error message.
    		displayError();
    	}
    	else{
    		locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                  // Called when a new location is found.
                  newLocationReceived(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                	Log.d(LOGTAG, "status changed. provider=" + provider + " status=" + status);
                }

                public void onProviderEnabled(String provider) {
                	Log.d(LOGTAG, "provider enabled. provider=" + provider);
                }

                public void onProviderDisabled(String provider) {
                	Log.d(LOGTAG, "provider disbaled. provider=" + provider);
                }
              };

    		// Both providers share one listener with zero minimum time and distance, so whichever
    		// reports first triggers newLocationReceived and ends listening on both.
    		if(gps_enabled){
    			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    		}
    		if(network_enabled){
    			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    		}
    	}    	
    }
    
    private void stopListening(){
    	if(locationListener != null){
    		LocationManager mgr = getLocationManager();
    		mgr.removeUpdates(locationListener);
    		locationListener = null;
    	}
    }

    @Override
    protected void onDestroy() {
    	stopListening();
    	
    	super.onDestroy();    	
    }
}
