package com.galvanor.geoservices.checkin;

import android.content.Context;
import android.location.Location;

import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All location, time and speed state is static, so every subclass instance reads and writes the
 * same current and last location, lookup time and speeds.
 */
public abstract class LocationTimeBase implements IDeferredCheckinLocationHandler{
	protected static int mnTotalLocationCall = 0;
	public static final String TAG = "LocationTimeBase";
	
	protected static Location mCurrentLocation = null;  
	protected static long mUpdatedTime = 0;

	protected static Location mLastLocation = null;
	protected static long mLastLookupime =0;
	protected static float mCurrentSpeed = (float) 0.0;
	protected static float mLastSpeed =(float) 0.0;
	protected static boolean mbInitialized = false;
	protected static List<ISimpleCallback> mTestCallbackList  = new ArrayList<ISimpleCallback>();
	protected static boolean mbTestEnabled = false;
	protected static boolean mbTestLocationChanged = false;
	public final static String CURRENT_SPEED = "mCurrentSpeed";
	public final static String LAST_SPEED = "mLastSpeed";
	public final static String CURRENT_LOCATION = "mCurrentLocation";
	public final static String LAST_LOCATION = "mLastLocation";
	public final static String LAST_LOOKUPTIME = "mLastLookupime";
	protected WPLocationManager mWPLocMgr = null;
	public final static String TEST_PROVIDER = "WPLocationListener_Test_Provider";
	
	// The mCurrentLocation variable will be updated every time after a successful location call occurs
	public static Location getCurrentLocation(Context c){
		// The Context is not used. This returns the last location stored here, or null before any
		// has been set.
		return ( mCurrentLocation);
	}
	
	/**
	 * A null location is ignored and leaves both locations and the update time unchanged.
	 */
	public static void setCurrentLocation(Location curLoc){
		if(curLoc!= null){
			mUpdatedTime = System.currentTimeMillis();
			if(mLastLocation != null){
				WPLog.d(TAG, "LAST location, Latitude=" + mLastLocation.getLatitude() 
						+ ", Longitude=" + mLastLocation.getLongitude());
			}
			// The old current location must move into last before it is overwritten, or the
			// previous fix is lost.
			mLastLocation = mCurrentLocation;
			mCurrentLocation = curLoc;
			WPLog.d(TAG, "Setting new CURRENT location, Latitude=" + mCurrentLocation.getLatitude() 
					+ ", Longitude=" + mCurrentLocation.getLongitude());
			WPLog.d(TAG, "Current location updated at time: " + (new Date(mUpdatedTime)) );
		}
	}

	public static long getUpdatedTimeForCurrentLocation(){
		return  mUpdatedTime;
	}

	
	/**
	 * Both locations must be non-null. The result is in meters.
	 */
	public static float calculateDistance(Location locA, Location locB){
		return  calculateDistance( 
								locA.getLatitude(),
								locA.getLongitude(),
								locB.getLatitude(),
								locB.getLongitude());
	}
	
	public static float calculateDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude){
		// Location.distanceBetween writes the distance into results[0] and bearings into later
		// slots. Only index 0 is read.
		float[ ] results = new float[20];
		Location.distanceBetween(startLatitude, startLongitude, 
								endLatitude, endLongitude, 
								results);
		float fDistance = results[0];
		WPLog.d(TAG, "Executing calculateDistance 2 locations"
				+", Latitude_A =" + startLatitude
				+", Longitude_A=" + startLongitude
				+", Latitude_B=" + endLatitude
				+", Longitude_B=" + endLongitude 
				+" with distance="+fDistance);
		return fDistance;
	}
	
	
	@Override
	public synchronized boolean handleLocationChange(Location newLoc) {
		WPLog.d(TAG, "Executing handleLocationChange");
		WPLog.d(TAG, "Getting current location, Latitude=" + newLoc.getLatitude() 
				+ ", Longitude=" + newLoc.getLongitude());
		if(mLastLocation != null){
			WPLog.d(TAG, "Getting last location, Latitude=" + mLastLocation.getLatitude() 
					+ ", Longitude=" + mLastLocation.getLongitude());
		}
		// This reports whether any pending check-in matched. updateApproach uses that to leave the
		// timer interval unchanged.
		boolean bFoundCheckin = false;
		//the current method will be for specific subclass  
		DeferredCheckinManager dcManager = DeferredCheckinManager.getDCManager();
		try{
			// for testing only
			ArrayList<DeferredCheckin> dcAll =dcManager.getDataStore().getAllPendingCheckinList();
			for(DeferredCheckin dc: dcAll){
				WPLog.d(TAG, "DC Object: " +dc.toContentValues().toString());
			}
			
			//cover two scenarios here: it could only satisfy location constrain or it could only satisfy time constrain
			ArrayList<DeferredCheckin> dcList = dcManager.getDataStore().getCheckinListByLocationAndTime(
																			newLoc.getLatitude(), 
																			newLoc.getLongitude(), 
																			null);
			for(DeferredCheckin dc: dcList){
				bFoundCheckin = true;
				WPLog.d(TAG, "Handle checkin for: " +dc.toContentValues().toString());
				dcManager.doCheckin(dc);
			}
		}
		catch (Throwable e) {
			// Any failure, including from the data store, is logged and swallowed. Check-ins done
			// before the failure still count in the return value.
			WPLog.e(TAG, "Exception occured: \n" +e.toString());
		}
		
		return bFoundCheckin;
	}
	@Override
	public void setUpApproach() {
		WPLog.d(TAG, "Executing setUpApproach");
		setLastParameters(null);
	}
	

	@Override
	public synchronized void updateApproach(
			boolean bFoundCheckin, Location curLoc 
			) {
		WPLog.d(TAG, "Executing updateApproach");
		// On the first call there is nothing to compare against, so only the baseline location and
		// lookup time are recorded, as both the last and the current location.
		if(mCurrentLocation == null){
			setLastParameters(curLoc);
			mLastLocation = curLoc;
		}else{//compare current location and last location, current time and last time
			if(!bFoundCheckin){// no change to time interval if found checkin
				//But if there was a check-in it means we're close to the expected location, so we want to 
				// keep the frequency of the timer fairly high.				
				//delay for testing purpose
				if(isTestEnabled()){
					helpTestWaitForLocationChange();
				}
				//expected : tend to decrease the strength and frequency of the timer
				
				float fDistance =  calculateDistance(mCurrentLocation, curLoc);		
				// Speed is meters per second since the last lookup. For example, 50 m over 10000
				// ms gives 5 m/s.
				long timeDiffMS = System.currentTimeMillis() - mLastLookupime;
				float fTimeDiffS = (float) timeDiffMS / 1000; 
				// This avoids dividing by zero when two lookups land within the same millisecond.
				if (fTimeDiffS != 0){
					mCurrentSpeed = fDistance/ fTimeDiffS;
				}else{
					mCurrentSpeed = 0;
				}
					
				
				//adjust time interval according to current speed
				//If r (i.e.current speed)is big,which means our frequency (which is controlled by time interval)is low,
				// so we want to increase our frequence(decrease time interval)
				if ((mCurrentSpeed >=mLastSpeed) && mCurrentSpeed > (float) 0.1){//0.1 to be paramerterize
					long timeInterval = ((CheckinTimeUtil.getTimeInterval())/2);
					if(timeInterval <= CheckinTimeUtil.getMinTimeInterval()){
						timeInterval = CheckinTimeUtil.getMinTimeInterval();
					}
					CheckinTimeUtil.setTimeInterval(timeInterval);
				}else{
					long timeInterval = ((CheckinTimeUtil.getTimeInterval())*2);
					if(timeInterval >= CheckinTimeUtil.getMaxTimeInterval()){
						timeInterval = CheckinTimeUtil.getMaxTimeInterval();
					}	
					CheckinTimeUtil.setTimeInterval(timeInterval);
				}
				// for test log
				Map<String,Object> updateMap = new HashMap<String, Object>();
				updateMap.put(LocationTimeBase.CURRENT_SPEED, mCurrentSpeed);
				updateMap.put(LocationTimeBase.LAST_SPEED, mLastSpeed);
				updateMap.put(LocationTimeBase.CURRENT_LOCATION, mCurrentLocation);
				updateMap.put(LocationTimeBase.LAST_LOCATION, mLastLocation);
				updateMap.put(LocationTimeBase.LAST_LOOKUPTIME, mLastLookupime);
				WPLog.d(TAG, LocationTimeBase.CURRENT_SPEED+"="+mCurrentSpeed
						+", "+LocationTimeBase.LAST_SPEED +"="+mLastSpeed
						+", "+LocationTimeBase.CURRENT_LOCATION +"="+mCurrentLocation.getLatitude()+"&"+mCurrentLocation.getLongitude()
						+", "+ LocationTimeBase.LAST_LOCATION +"="+mLastLocation.getLatitude()+"&"+mLastLocation.getLongitude()
						+", "+ LocationTimeBase.LAST_LOOKUPTIME +"="+mLastLookupime
						+"TimeInterval="+CheckinTimeUtil.getTimeInterval());
				//currentspeed must be larger than 0.1, then maybe its speed can be expected to be around a number
				//for test
				for(ISimpleCallback callback: mTestCallbackList){
					callback.handleNotification(updateMap);
				}
				//update current location, last location, currenttime, last time, currentspeed, lastspeed
				setLastParameters(curLoc);
			}
		}
	}
	
	/**
	 * The lookup time is always refreshed. With null, last and current both become the stored
	 * location, so the next speed is measured from here. mLastSpeed takes the most recently
	 * computed speed.
	 */
	protected void setLastParameters(Location curLoc){
		mLastLookupime = System.currentTimeMillis();
		if(curLoc!= null){
			mLastLocation = mCurrentLocation;
			mCurrentLocation = curLoc;
			mLastSpeed = getCurrentSpeed();
		}else{
			mCurrentLocation = getCurrentLocation(DeferredCheckinManager.getDCManager().getContext());
			mLastLocation = mCurrentLocation;
			mLastSpeed = getCurrentSpeed();
		}
	}
	
	// the time is measure in milliseconds
	public static boolean isTimeCloseEnough(	   long tA, long tB){
		// The difference is absolute, so argument order does not matter.
		long delta = Math.abs(tA - tB);
		return (delta <= CheckinTimeUtil.getTimeMarginOfError());
	}
	
	public static boolean isLocationAlmostSame(	   Location locA, Location locB){
		float delta = calculateDistance(locA, locB);
		return (delta <= CheckinTimeUtil.getDistanceMarginOfError()); 
	}

	// determine if the persional's current location is within a certain range of the checkin location
	// if it is, there is no point to try to maintain the accuracy any more
	public static boolean isLocationWithinRange(	   Location locA, Location locB){
		float delta = calculateDistance(locA, locB);
		return (delta <= CheckinTimeUtil.getCheckinRadius()); 
	}
	
	// calculate the current speed without changing the time interval
	// this can be used by other applications 
	public static float calculateCurrentSpeed(){
		// This still overwrites the shared mCurrentSpeed, which setLastParameters later copies
		// into mLastSpeed.
		float fDistance =  calculateDistance(mLastLocation, mCurrentLocation);		
		long timeDiffMS = System.currentTimeMillis() - mLastLookupime;
		float fTimeDiffS = (float) timeDiffMS / 1000; 
		if (fTimeDiffS != 0){
			mCurrentSpeed = fDistance/ fTimeDiffS;
		}else{
			mCurrentSpeed = 0;
		}
		return mCurrentSpeed;
	}
	
	public static void setCurrentSpeed(float speed){
		mCurrentSpeed=speed;
	}
	public static float getCurrentSpeed(){
		return mCurrentSpeed;
	}
	
	public void addTestCallback(ISimpleCallback callback){
		// The list is static and nothing here removes entries, so callbacks accumulate across
		// instances.
		mTestCallbackList.add(callback);
	}
	// Testing related 
	public static void setTestEnabled(boolean bEnabled){
		mbTestEnabled = bEnabled;
	}
	public static boolean isTestEnabled(){
		return (mbTestEnabled);
	}
	
	public static void setTestLocationChanged(boolean bMoved){
		mbTestLocationChanged = bMoved;
	}
	public static boolean isTestLocationChanged(){
		return (mbTestLocationChanged);
	}
	/**
	 * This polls every 100 ms until the test flag is set or about twice the current interval has
	 * passed, then clears the flag. When called from updateApproach it blocks while holding the
	 * instance lock.
	 */
	protected void helpTestWaitForLocationChange(){
		if(isTestEnabled()){
			long nMaxTime = CheckinTimeUtil.getTimeInterval() * 2;
			long nTotalSleepTime = 0;
			long nTimeInterval = 100;
			// loop until location is moved or until TIMEOUT
			while((!mbTestLocationChanged) && (nTotalSleepTime <= nMaxTime))
			{
				try {
					Thread.sleep(nTimeInterval);
					nTotalSleepTime += nTimeInterval;
				}catch (Throwable ex) {
					// An interrupted sleep is not added to the total, so the loop keeps waiting.
					WPLog.d(TAG, "Exception occured: " +ex.toString());
				}
			}
			// reset flag 
			mbTestLocationChanged = false;
		}
	}
	
}
